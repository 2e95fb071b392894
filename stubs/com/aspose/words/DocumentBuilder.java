/*
 * Stand-in for Aspose.Words' DocumentBuilder, which no registry here serves. Nothing is written
 * through it, so it keeps no cursor to move.
 */
package com.aspose.words;

public class DocumentBuilder {

	public DocumentBuilder(Document document) {
	}

	/**
	 * Does nothing; Aspose.Words moves the cursor.
	 */
	public void moveToDocumentStart() {
	}
}
