/*
 * Runs OCRJob from ocr_jobs.xml on an emptied database and checks, per file, the status, text and
 * error stored in files_text, plus the summary in the job's BaseJobResult and the exception the
 * run ends with. Status 1 means the text was stored, status 2 that the file failed and only its
 * error was kept.
 */
package com.jaldeza.ocr.quartz;

import static com.jaldeza.ocr.OcrTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jaldeza.system.quartz.BaseJobResult;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class OCRJobTest {

	@BeforeEach
	public void setUp() {
		clean();
	}

	@Test
	public void extractsTextAndPdfAndRecordsUnsupportedFiles() throws Exception {
		long txt = insertFile("plain.txt", "text/plain", "Текстов файл".getBytes(StandardCharsets.UTF_8));
		long pdf = insertFile("invoice.pdf", null, pdf("Invoice number 42"));
		long xyz = insertFile("notes.xyz", null, new byte[] { 1, 2 });

		Object[] run = runJob("ocr_jobs.xml", "OCRJob", null);

		assertEquals("Текстов файл", texts(txt).get(0)[1]);
		assertEquals(1, texts(txt).get(0)[0]);
		assertTrue(((String) texts(pdf).get(0)[1]).contains("Invoice number 42"));
		Object[] failed = texts(xyz).get(0);
		assertEquals(2, failed[0]);
		assertNull(failed[1]);
		// The stored message ends with a space, so the exact match needs it.
		assertEquals("Форматът на файла notes.xyz не се поддържа за OCR! ", failed[2]);
		String comment = ((BaseJobResult) ((JobExecutionContext) run[0]).getResult()).getComment();
		// Three files found, two done and one not, matching the files inserted above.
		assertTrue(comment.contains("Намерени са 3 файла за OCR!"));
		assertTrue(comment.contains("Брой обработени файлове: 2"));
		assertTrue(comment.contains("Брой необработени файлове: 1"));
		// One failed file makes the run end with a JobExecutionException that names its id and
		// error, though the others were done.
		assertTrue(((JobExecutionException) run[1]).getMessage().contains("Id:" + xyz + "; Exception: Форматът"));
	}

	@Test
	public void jobDataWithoutParameterStopsRun() throws Exception {
		// Every parameter but ocr_lang; runJob triggers this job at once and waits for the run
		// named partial.
		JobDetail job = JobBuilder.newJob(OCRJob.class).withIdentity("partial").usingJobData("fileTable", "files")
				.usingJobData("fileContent", "content").usingJobData("fileId", "id").usingJobData("fileTextTable", "files_text")
				.usingJobData("fileTextFK", "id_files").usingJobData("fileTextContent", "content_text")
				.usingJobData("ocr_tessdataPath", "/usr/share/tesseract-ocr/5/tessdata").build();

		Object[] run = runJob("ocr_jobs.xml", "partial", job);

		assertEquals("Липсва параметър ocr_lang!!!", ((JobExecutionException) run[1]).getMessage());
	}

	@Test
	public void extractsWordTextBehindTheLicenceFlag() throws Exception {
		long docx = insertFile("template.docx", null, getClass().getResourceAsStream("/template.docx").readAllBytes());
		long rtf = insertFile("letter.rtf", "text/rtf", "{\\rtf1\\ansi Letter from the council\\par}".getBytes(StandardCharsets.US_ASCII));
		// isLicenced is a private static flag, so reflection sets it; the finally restores false
		// for the tests that follow.
		Field licenced = OCRJob.class.getDeclaredField("isLicenced");
		licenced.setAccessible(true);
		licenced.set(null, true);
		try {
			runJob("ocr_jobs.xml", "OCRJob", null);
		} finally {
			licenced.set(null, false);
		}

		// The docx text is read with the bookmark's template text between the label and the end
		// word.
		assertTrue(((String) texts(docx).get(0)[1]).contains("Поле 4: стойност4 край"));
		assertTrue(((String) texts(rtf).get(0)[1]).contains("Letter from the council"));
		assertEquals(1, texts(rtf).get(0)[0]);
	}

	@Test
	public void refusedLicenceFailsWordFile() throws Exception {
		long docx = insertFile("template.docx", null, getClass().getResourceAsStream("/template.docx").readAllBytes());

		runJob("ocr_jobs.xml", "OCRJob", null);

		Object[] failed = texts(docx).get(0);
		assertEquals(2, failed[0]);
		// With the flag false, the Word library's licence refusal becomes the file's error.
		assertEquals("Възникна грешка в метода 'processAsDoc' java.lang.Exception: Aspose.Words stand-in: no licence is accepted", failed[2]);
	}

	@Test
	public void ocrsImagesAndScannedPdfs() throws Exception {
		long png = insertFile("scan.png", "image/png", image("png"));
		// No content type and an upper-case extension, yet the TIFF is still recognised and read.
		long tiff = insertFile("scan.TIFF", null, image("tiff"));
		long scanned = insertFile("scan.pdf", "application/pdf", pdf(image("png")));

		Object[] run = runJob("ocr_jobs.xml", "OCRJob", null);

		assertNull(run[1]);
		for (long id : new long[] { png, tiff, scanned }) {
			List<Object[]> rows = texts(id);
			assertEquals(1, rows.get(0)[0]);
			assertTrue(((String) rows.get(0)[1]).contains("общинския съвет"), (String) rows.get(0)[1]);
		}
	}
}
