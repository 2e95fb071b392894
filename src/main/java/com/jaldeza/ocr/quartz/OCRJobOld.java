/*
 * Quartz job that takes the file rows OCRDao reports as awaiting text, extracts text from each by
 * its type, and saves the text through the DAO. execute loads ten parameters from the JobDataMap
 * and stops when any is missing, then passes each row to process, which sends it to the PDF,
 * plain-text, Word/RTF or image handler. Image files and image-only PDFs are written into the
 * ocr_inp directory; the external command from ocr_cmd writes text into ocr_output, and that text
 * is read back, saved and its work files deleted. Each save runs in its own JPA transaction. A
 * failing row gets its error text saved and is kept in the exceptions map, and after the loop the
 * job fails with a message listing those rows.
 */
package com.jaldeza.ocr.quartz;

import com.aspose.words.Document;
import com.jaldeza.ocr.dao.OCRDao;
import com.jaldeza.ocr.dto.Files;
import com.jaldeza.ocr.utils.FileUtils;
import com.jaldeza.ocr.utils.MsWordsUtils;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.quartz.BaseJobResult;
import com.jaldeza.system.utils.SearchUtils;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Търси файлове за OCR, извлича текста им и го записва. При грешка записва съобщението за грешката.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class OCRJobOld implements Job {

	private final static Logger LOGGER = LoggerFactory.getLogger(OCRJobOld.class);

	/**
	 * Static, so one successful license call serves every later Word/RTF file handled by this
	 * class; it stays false after a failed call, so the next such file tries again.
	 */
	private static boolean isLicenced = false;

	/**
	 * Filled by getAllParams under ten fixed keys, with null for any key absent from the
	 * JobDataMap.
	 */
	private Map<String, String> params;
	
	/**
	 * Keyed by file id, so a repeated id replaces its earlier entry and the "unprocessed" count is
	 * a count of distinct ids.
	 */
	private Map<Long, Exception> exceptions;
	
	private OCRDao ocrDAO;
	
	/**
	 * Collects the text that execute places in the job result comment.
	 */
	private String comment;
	
	public OCRJobOld(){
		this.params = new HashMap<>();
		this.exceptions = new HashMap<>();
		this.ocrDAO = new OCRDao();
		this.comment = "";
	}

	/**
	 * Flow: read parameters, fetch rows, process each row, count results, then throw when any row
	 * failed so the run is reported as failed.
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		LOGGER.info("START - OCRJob - execute");
			
		BaseJobResult jobResult = new BaseJobResult();
		jobResult.setStatus(1);
        JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
        getAllParams(jobDataMap);
        // True when any of the ten keys was absent; this throw comes before the try block, so its
        // finally step does not run on this path.
        if(this.params.containsValue(null)){
        	LOGGER.warn("Липсва параметър за OCR!!!");
        	this.comment = this.comment + "Липсва параметър!!!";
			throw new JobExecutionException("Липсва параметър!!!");
        }
		try {
			List<Object[]> result = this.ocrDAO.findFilesForOCR(params.get("fileTable"), params.get("fileContent"), params.get("fileId"), params.get("fileTextTable"), params.get("fileTextFK"));
			// The DAO returns null when there is no file to process.
			if (result == null) {
				result = new ArrayList<>();
			}
			this.comment = this.comment + "Намерени са " + result.size() + " файла за OCR!  " + "\r\n";
			LOGGER.info("Намерени са " + result.size() + " файла за OCR!");
			int numberSuccess = 0;
			// A failing row does not stop the loop; only a failure while saving that row's error
			// ends the run early.
			for (Object[] row : result) {
				try {
					process(row);
					numberSuccess += 1;
				}
				catch (Exception e) {
					try {
						this.exceptions.put(SearchUtils.asLong(row[0]), e);
						JPA.getUtil().begin();
						// Example: message "bad" with cause IOException "x" gives "bad
						// java.io.IOException: x"; with neither a message nor a cause, null is
						// saved.
						String errorMsg = null; 
						if(e.getMessage() != null){
							errorMsg = e.getMessage() + " ";
						}
						if(e.getCause() != null){
							errorMsg = (errorMsg != null ? errorMsg : "") + e.getCause().toString();
						}
						// The failure path saves null text with status 2 and the error message;
						// the success paths pass 1 and no message.
						this.ocrDAO.saveExtractedText(null, SearchUtils.asLong(row[0]), 2, params.get("fileTextTable"), params.get("fileTextFK"), errorMsg);
						JPA.getUtil().commit();
					} catch (Exception e2) {
						// The transaction opened for the error record is rolled back, and the
						// rethrow reaches the outer catch, so any remaining rows are skipped.
						JPA.getUtil().rollback();
						throw e2;
					}
				}						
			}
			this.comment = this.comment + "Брой обработени файлове: " + numberSuccess + " " + "\r\n";
			this.comment = this.comment + "Брой необработени файлове: " + this.exceptions.size() + " " + "\r\n";
			LOGGER.info("Брой обработени файлове: " + numberSuccess);
			LOGGER.info("Брой необработени файлове: " + this.exceptions.size());
			// The result is attached before the failure check below, so the counts stay on the
			// context even when the run fails.
			jobResult.setComment(this.comment);
			context.setResult(jobResult);
			String messagesFromExceptions = "";
			if(this.exceptions.size() > 0){
				for (Map.Entry<Long, Exception> entry : exceptions.entrySet())
				{
					Exception e = entry.getValue();
					String errorMessage = "";
					if(e.getMessage() != null){
						errorMessage = e.getMessage() + " ";
					}
					if(e.getCause() != null){
						errorMessage = errorMessage + e.getCause().toString();
					}
					// Example line: "Id:42; Exception: bad java.io.IOException: x" followed by
					// CRLF.
					messagesFromExceptions = messagesFromExceptions + "Id:" + entry.getKey() + "; " + "Exception: " + errorMessage + "\r\n";
				}
				throw new Exception(messagesFromExceptions);
			}
		} catch (Exception e) {
			LOGGER.error("Възникна грешка при изпълнение нa OCR", e);
			JobExecutionException ex = new JobExecutionException(e);
			// Quartz is told not to run the job again at once; the rows that failed already have
			// their errors saved.
			ex.setRefireImmediately(false);
			throw ex;
		} finally {
			// Runs on success and on every failure raised inside the try block.
			JPA.getUtil().closeConnection();
			LOGGER.info("END - OCRJob - execute");
		}
	}

	/**
	 * A value that is present but not a String makes the cast throw a ClassCastException before
	 * the try block in execute.
	 */
	private void getAllParams(JobDataMap jobDataMap) {
        this.params.put("fileTable", jobDataMap.containsKey("fileTable") ? (String) jobDataMap.get("fileTable") : null);
        this.params.put("fileContent", jobDataMap.containsKey("fileContent") ? (String) jobDataMap.get("fileContent") : null);
        this.params.put("fileId", jobDataMap.containsKey("fileId") ? (String) jobDataMap.get("fileId") : null);
        this.params.put("fileTextTable", jobDataMap.containsKey("fileTextTable") ? (String) jobDataMap.get("fileTextTable") : null);
        this.params.put("fileTextFK", jobDataMap.containsKey("fileTextFK") ? (String) jobDataMap.get("fileTextFK") : null);
        this.params.put("fileTextContent", jobDataMap.containsKey("fileTextContent") ? (String) jobDataMap.get("fileTextContent") : null);
        this.params.put("ocr_inp", jobDataMap.containsKey("ocr_inp") ? (String) jobDataMap.get("ocr_inp") : null);
        this.params.put("ocr_output", jobDataMap.containsKey("ocr_output") ? (String) jobDataMap.get("ocr_output") : null);
        this.params.put("ocr_cmd", jobDataMap.containsKey("ocr_cmd") ? (String) jobDataMap.get("ocr_cmd") : null);
        this.params.put("ocr_lang", jobDataMap.containsKey("ocr_lang") ? (String) jobDataMap.get("ocr_lang") : null);
	}

	/**
	 * The checks run in a fixed order: PDF, plain text, Word/RTF, image. Content types must match
	 * exactly after trimming; the .pdf and .txt name checks and the doc/docx/rtf checks are
	 * case-sensitive, while the image extensions ignore case.
	 */
	private void process(Object[] row) throws Exception {
				
		/*
		0 - id
		1 - name
		2 - content type
		3 - file content
		 */
		Files file = new Files();
		file.setId(SearchUtils.asLong(row[0]));
		file.setName(SearchUtils.asString(row[1]));
		file.setContentType(SearchUtils.asString(row[2]));
		file.setFileContent((byte[]) row[3]);
		// Text after the last dot, or the whole name when there is none: "scan.PNG" gives "PNG",
		// "report" gives "report".
		String filetype = file.getName() == null ? null : file.getName().substring(file.getName().lastIndexOf('.')+1);
		
		if (file.getContentType() != null){
			file.setContentType(file.getContentType().trim());
		} 
		if (filetype != null){
			filetype = filetype.trim();
		}

		// "A.PDF" with no matching content type fails this test, and because "PDF" is in none of
		// the later lists it reaches the final else.
		if ("application/pdf".equals(file.getContentType()) || (file.getName() != null && file.getName().endsWith(".pdf"))) {
			processAsPdf(file);
		} else if ("text/plain".equals(file.getContentType()) || (file.getName() != null && file.getName().endsWith(".txt"))) {
			processAsText(file);
		} else if ("application/msword".equals(file.getContentType())  //doc
				|| "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(file.getContentType())  //docx
				|| "doc".equals(filetype)
				|| "docx".equals(filetype)
				|| "text/rtf".equals(file.getContentType())  //rtf
				|| "rtf".equals(filetype)
			){
			processAsDoc(file);
		} else if (filetype != null && ("jpg".equalsIgnoreCase(filetype) || "jpeg".equalsIgnoreCase(filetype) || "gif".equalsIgnoreCase(filetype) || "tiff".equalsIgnoreCase(filetype) || "tif".equalsIgnoreCase(filetype) || "bmp".equalsIgnoreCase(filetype) || "png".equalsIgnoreCase(filetype))) {
			processAsImage(file);
		} else {
			throw new Exception("Форматът на файла " + file.getName() + " не се поддържа за OCR!");
		}
	}
	
	/**
	 * The bytes are always decoded as UTF-8. A DbErrorException is rolled back and rethrown as it
	 * is; any other exception is wrapped without a rollback.
	 */
	private long processAsText(Files f) throws Exception {
		String text = null;
		long id = 0;
		try {
			byte[] bytes = f.getFileContent();
			text = new String(bytes, "utf-8");
			JPA.getUtil().begin();
			id = this.ocrDAO.saveExtractedText(text, f.getId(), 1, params.get("fileTextTable"), params.get("fileTextFK"), null);
			JPA.getUtil().commit();
		} catch (DbErrorException e) {
		    JPA.getUtil().rollback();
		    throw e;
		} catch (Exception e){
			throw new Exception("Възникна грешка в метода 'processAsText'", e);
		}

		return id;
	}
	
	private long processAsDoc(Files f) throws Exception {
		if (!isLicenced) {
			try {
				MsWordsUtils mws = new MsWordsUtils();
				mws.setLicense();
			} catch (Exception e) {
				throw new Exception("Възникна грешка в метода 'processAsDoc'", e);
			}
			isLicenced = true;
		}
		String text = null;
		long id = 0;
		try {
			// The document is loaded from memory, and getText returns the text of the whole
			// document.
			Document doc = new Document(new ByteArrayInputStream(f.getFileContent()));
			text = doc.getText();
			JPA.getUtil().begin();
			id = this.ocrDAO.saveExtractedText(text, f.getId(), 1, params.get("fileTextTable"), params.get("fileTextFK"), null);
			JPA.getUtil().commit();
		} catch (DbErrorException e) {
		    JPA.getUtil().rollback();
		    throw e;
		} catch (Exception e){
			throw new Exception("Възникна грешка в метода 'processAsDoc'", e);
		}
		return id;
	}

	private long processAsPdf(Files f) throws Exception {
		byte[] content = f.getFileContent();
		String sName = f.getName();
		// Called outside the try block, so a parse failure here is passed up without the rollback
		// below.
		String text = getPdfTxt(content);
		long id = 0;
		try {
			// Text that is empty or only whitespace after trimming sends the file down the image
			// path.
			if (text != null && !"".equals(text.trim())) { //text based pdf
				JPA.getUtil().begin();
				id = this.ocrDAO.saveExtractedText(text, f.getId(), 1, params.get("fileTextTable"), params.get("fileTextFK"), null);
				JPA.getUtil().commit();
			} else { //image only based pdf
				PdfReader pr = new PdfReader(content);
				// Walks every object number in the cross-reference table, not the pages, so images
				// are found in object order.
				int n = pr.getXrefSize();
				String imgFileName;
				// Only the first image stream that decodes to a BufferedImage is OCR'd, and the
				// break stops the loop after it. If no image decodes, the file fails.
				for (int i = 0; i < n; i++) {
					PdfObject po = pr.getPdfObject(i);
					if (po != null && po.isStream()) {
						PRStream pst = (PRStream) po;
						PdfObject type = pst.get(PdfName.SUBTYPE);
						if (type != null && type.toString().equals(PdfName.IMAGE.toString())) {
							PdfImageObject pio = new PdfImageObject(pst);
							BufferedImage bi = pio.getBufferedImage();
							if (bi != null) {
								// Example: "scan.pdf" with image object 12 gives "scan.pdf12.jpg",
								// and its text is read from "scan.pdf12.jpg.txt".
								imgFileName = sName + i + ".jpg"; 
								ImageIO.write(bi, "jpg", resolveInDir(params.get("ocr_inp"), imgFileName).toFile());
								extractText(imgFileName);
								text = getExtractedText(imgFileName);
								JPA.getUtil().begin();
								id = this.ocrDAO.saveExtractedText(text, f.getId(), 1, params.get("fileTextTable"), params.get("fileTextFK"), null);
								JPA.getUtil().commit();
								clearFiles(imgFileName);
								break;
							}
						}
					}
				}
				// id is still 0 here when no stream decoded to an image, because the save above
				// never ran.
				if (id == 0) {
					throw new Exception("Във файла " + sName + " няма изображение за OCR!");
				}
			}			
		} catch (Exception e) {
			// Any failure in this block, including one before begin, leads to a rollback and the
			// same exception is rethrown.
			JPA.getUtil().rollback();
			throw e;
		}
		return id;
	}

	/**
	 * Metadata and unused objects are removed from this in-memory reader before extraction. Pages
	 * are numbered from 1, so i + 1 is used. A two-page PDF with no text returns "\n\n", which
	 * processAsPdf treats as empty.
	 */
	private String getPdfTxt(byte[] content) throws Exception {
		try {
			PdfReader pr = new PdfReader(content);
			pr.getCatalog().remove(PdfName.METADATA);
			pr.removeUnusedObjects();
			String text = "";
			for (int i = 0; i < pr.getNumberOfPages(); i++) {
				text += PdfTextExtractor.getTextFromPage(pr, (i + 1)) + "\n";
			}
			return text;
		} catch (Exception e){
			throw new Exception("Възникна грешка в метода 'getPdfTxt'", e);
		}
	}

	/**
	 * The raw bytes are written under the file's own name. Only a DbErrorException triggers a
	 * rollback; other exceptions pass up unwrapped.
	 */
	private long processAsImage(Files f) throws Exception {
		byte[] byteContent = f.getFileContent();
		String sName = f.getName();

		String ocr_inp = params.get("ocr_inp");
		String text = null;
		long id = 0;
		try {
			Path path = resolveInDir(ocr_inp, sName);
			java.nio.file.Files.write(path, byteContent);
			extractText(sName);
			text = getExtractedText(sName);
			JPA.getUtil().begin();
			id = this.ocrDAO.saveExtractedText(text, f.getId(), 1, params.get("fileTextTable"), params.get("fileTextFK"), null);
			JPA.getUtil().commit();
			clearFiles(sName);
		} catch (DbErrorException e) {
		    JPA.getUtil().rollback();
		    throw e;
		} finally {
			// The work files go on failure too. After a clean run clearFiles has removed them.
			java.nio.file.Files.deleteIfExists(resolveInDir(ocr_inp, sName));
			java.nio.file.Files.deleteIfExists(resolveInDir(params.get("ocr_output"), sName + ".txt"));
		}
		
		return id;
	}
	
	/**
	 * The path read is the output argument passed to the command with ".txt" added, so the command
	 * is expected to add that suffix.
	 */
	private String getExtractedText(String fileName) throws Exception {
		String ocr_output = params.get("ocr_output");
		String sTxtFileName = resolveInDir(ocr_output, fileName + ".txt").toString();
		try {
			return FileUtils.readFile(sTxtFileName, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new Exception("Възникна грешка в метода 'getExtractedText'", e);
		}
	}
	
	/**
	 * Example: ocr_cmd "ocr -q", ocr_inp "/in", ocr_output "/out", name "a b.png", ocr_lang "-l
	 * eng" gives the arguments [ocr, -q, /in/a b.png, /out/a b.png, -l, eng].
	 */
	private void extractText(String sFileName) throws Exception {

		String ocr_cmd = params.get("ocr_cmd");
		String ocr_inp = params.get("ocr_inp");
		String ocr_output = params.get("ocr_output");
		String ocr_lang = params.get("ocr_lang");
		// Both calls only validate the name: they throw if it would leave its directory, and this
		// happens before any command is started.
		resolveInDir(ocr_inp, sFileName);
		resolveInDir(ocr_output, sFileName);
		
		// the file paths are passed as single arguments, so names with spaces are not split
		List<String> cmd = new ArrayList<>();
		StringTokenizer cmdTokens = new StringTokenizer(ocr_cmd);
		while (cmdTokens.hasMoreTokens()) {
			cmd.add(cmdTokens.nextToken());
		}
		cmd.add(ocr_inp + "/" + sFileName);
		cmd.add(ocr_output + "/" + sFileName);
		StringTokenizer langTokens = new StringTokenizer(ocr_lang);
		while (langTokens.hasMoreTokens()) {
			cmd.add(langTokens.nextToken());
		}
		String s = null;
		
		try {
			// Standard error is merged into standard output, which is read while the command runs,
			// so a full pipe cannot stop the command.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			System.out.println("Here is the standard output of the command:\n");
			while ((s = stdInput.readLine()) != null) {
				System.out.println(s);
			}
			System.out.println("Here is the standard error of the command (if any):\n");
			while ((s = stdError.readLine()) != null) {
				System.out.println(s);
			}
			// waitFor is called only after the output has been read to its end, and a non-zero
			// exit code fails the file.
			int exitCode = p.waitFor();
			if (exitCode != 0) {
				throw new Exception("Командата за OCR завърши с код " + exitCode);
			}
		} catch (Exception e){
			throw new Exception("Възникна грешка в метода 'extractText'", e);
		}
	}
	
	/**
	 * Files.delete throws when a file is missing, so this fails unless both the image and its .txt
	 * exist.
	 */
	private void clearFiles(String sName) throws Exception {
		String ocr_inp = params.get("ocr_inp");
		String ocr_output = params.get("ocr_output");
		Path imgPath = resolveInDir(ocr_inp, sName);
		Path txtPath = resolveInDir(ocr_output, sName + ".txt");
		try {
			java.nio.file.Files.delete(imgPath);
			java.nio.file.Files.delete(txtPath);
		} catch (IOException e){
			throw new Exception("Възникна грешка в метода 'clearFiles'", e);
		}
	}

	/**
	 * Both paths are made absolute and normalized, and the target must lie strictly inside base,
	 * compared by path components. With dir "/in": "../etc/x" resolves to "/etc/x" and is
	 * rejected, an empty name resolves to "/in" itself and is rejected, "a/b.png" is allowed, and
	 * "/in2/x" is not treated as inside "/in".
	 */
	private static Path resolveInDir(String dir, String fileName) throws Exception {
		Path base = Paths.get(dir + "/").toAbsolutePath().normalize();
		Path target = Paths.get(dir + "/" + fileName).toAbsolutePath().normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new Exception("Невалидно име на файл: " + fileName);
		}
		return target;
	}
	
}
