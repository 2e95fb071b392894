/*
 * Stand-in for Aspose.Words' License, which no registry here serves. It refuses every licence.
 */
package com.aspose.words;

import java.io.InputStream;

public class License {

	public void setLicense(InputStream stream) throws Exception {
		// Always throws, unlike Aspose.Words with a valid licence.
		throw new Exception("Aspose.Words stand-in: no licence is accepted");
	}
}
