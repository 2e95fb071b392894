package com.jaldeza.ocr.quartz;

import static com.jaldeza.ocr.OcrTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

public class OCRJobOldTest {

	@Test
	public void ocrsImagesAndScannedPdfsWithTheTesseractCommand() throws Exception {
		clean();
		long png = insertFile("old-scan.png", "image/png", image("png"));
		long scanned = insertFile("old-scan.pdf", null, pdf(null));
		long docx = insertFile("old.docx", null, getClass().getResourceAsStream("/template.docx").readAllBytes());
		long outside = insertFile("../old-scan.png", "image/png", image("png"));

		runJob("ocr_jobs_old.xml", "OCRJobOld", null);

		for (long id : new long[] { png, scanned }) {
			assertEquals(1, texts(id).get(0)[0]);
			assertTrue(((String) texts(id).get(0)[1]).contains("общинския съвет"), (String) texts(id).get(0)[1]);
		}
		assertEquals(2, texts(docx).get(0)[0]);
		assertTrue(((String) texts(docx).get(0)[2]).startsWith("Възникна грешка в метода 'processAsDoc'"));
		assertEquals("Невалидно име на файл: ../old-scan.png ", texts(outside).get(0)[2]);
		assertFalse(new File("/old-scan.png").exists());
		assertArrayEquals(new String[0], new File("/tmp").list((dir, name) -> name.startsWith("old-scan")));
	}
}
