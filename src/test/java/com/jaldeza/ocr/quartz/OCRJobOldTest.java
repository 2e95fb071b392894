/*
 * Runs OCRJobOld from ocr_jobs_old.xml on files in the database and checks the text rows it
 * leaves: status 1 with text for images and scanned PDFs, status 2 with an error for files it
 * cannot handle, and no temporary files afterwards.
 */
package com.jaldeza.ocr.quartz;

import static com.jaldeza.ocr.OcrTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class OCRJobOldTest {

	@Test
	public void ocrsImagesAndScannedPdfsWithTheTesseractCommand() throws Exception {
		clean();
		long png = insertFile("old-scan.png", "image/png", image("png"));
		long scanned = insertFile("old-scan.pdf", null, pdf(image("png")));
		long docx = insertFile("old.docx", null, getClass().getResourceAsStream("/template.docx").readAllBytes());
		// A name with a parent step; it must be rejected before anything is written.
		long outside = insertFile("../old-scan.png", "image/png", image("png"));
		long broken = insertFile("old-scan-broken.png", "image/png", new byte[] { 1, 2, 3 });
		long jpx = insertFile("old-scan-jpx.pdf", null, pdf(getClass().getResourceAsStream("/scan.jp2").readAllBytes()));

		runJob("ocr_jobs_old.xml", "OCRJobOld", null);

		for (long id : new long[] { png, scanned }) {
			assertEquals(1, texts(id).get(0)[0]);
			assertTrue(((String) texts(id).get(0)[1]).contains("общинския съвет"), (String) texts(id).get(0)[1]);
		}
		assertEquals(2, texts(docx).get(0)[0]);
		assertTrue(((String) texts(docx).get(0)[2]).startsWith("Възникна грешка в метода 'processAsDoc'"));
		assertEquals("Невалидно име на файл: ../old-scan.png ", texts(outside).get(0)[2]);
		assertEquals("Възникна грешка в метода 'extractText' java.lang.Exception: Командата за OCR завърши с код 1", texts(broken).get(0)[2]);
		assertEquals("Във файла old-scan-jpx.pdf няма изображение за OCR! ", texts(jpx).get(0)[2]);
		// From /tmp the rejected name would resolve to /old-scan.png, so that file must not exist.
		assertFalse(new File("/old-scan.png").exists());
		// Every old-scan temp file, failed ones included, is gone after the run.
		assertArrayEquals(new String[0], new File("/tmp").list((dir, name) -> name.startsWith("old-scan")));
	}

	@Test
	@Timeout(value = 5, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	public void idleRunAndNoisyCommandEndNormally() throws Exception {
		clean();
		// An empty files table still gives a run that ends without an exception.
		assertNull(runJob("ocr_jobs_old.xml", "OCRJobOld", null)[1]);

		long png = insertFile("old-noisy.png", "image/png", image("png"));
		String noisy = "sh " + new File(getClass().getResource("/noisy-tesseract.sh").toURI()).getPath();

		// ocr_cmd is replaced by the script for this run; the run must end and the text must still
		// be read, within the five-minute timeout.
		assertNull(runJob("ocr_jobs_old.xml", "OCRJobOld", null, "ocr_cmd", noisy)[1]);
		assertTrue(((String) texts(png).get(0)[1]).contains("общинския съвет"));
	}
}
