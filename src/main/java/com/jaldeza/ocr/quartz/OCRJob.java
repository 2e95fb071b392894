/*
 * Quartz job that extracts text from stored files and saves it, with table and column names taken
 * from the job data map. `execute` validates those parameters and loads the pending rows. It sends
 * each row to `process`, which picks an extractor by content type or name: UTF-8 text, Word/RTF
 * through Aspose, images through Tesseract, or PDF text with an OCR fallback. Each result is saved
 * with status 1, or the error with status 2, and then every application referencing that file is
 * re-indexed. `jobDataMap` is set by `execute` and read by `saveText` and `doRealOCR`, so those
 * only work after `execute` has started; failures are collected in `exceptions` and reported
 * together at the end.
 */
package com.jaldeza.ocr.quartz;

import com.aspose.words.Document;
import com.jaldeza.ocr.dao.ApplicationTree;
import com.jaldeza.ocr.dao.OCRDao;
import com.jaldeza.ocr.dto.Files;
import com.jaldeza.ocr.utils.FileUtils;
import com.jaldeza.ocr.utils.MsWordsUtils;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.exceptions.DbErrorException;
import com.jaldeza.system.quartz.BaseJobResult;
import com.jaldeza.system.utils.SearchUtils;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import net.sourceforge.tess4j.ITesseract;
import net.sourceforge.tess4j.Tesseract;

import org.apache.lucene.search.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;
import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not run two executions of this job detail at the same time, and changes to its job
 * data map are stored after each run.
 */
@DisallowConcurrentExecution
@PersistJobDataAfterExecution
public class OCRJob implements Job {

	private final static Logger LOGGER = LoggerFactory.getLogger(OCRJob.class);
	/**
	 * Static, so the Aspose licence is applied once per class loader rather than once per job
	 * instance.
	 */
	private static boolean isLicenced=false;

	/**
	 * Failed file id to its exception; a repeated id overwrites the earlier entry, so the
	 * unprocessed count is of distinct ids.
	 */
	private Map<Long, Exception> exceptions = new HashMap<>();
	private OCRDao ocrDAO = new OCRDao();
	/**
	 * Summary text built up during the run and handed to the job result.
	 */
	private String comment="";
	private JobDataMap jobDataMap;

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		LOGGER.info("START - OCRJob - execute");
		BaseJobResult jobResult = new BaseJobResult();
		// Status 1 is the default; it becomes 2 only when at least one file failed.
		jobResult.setStatus(1);
		jobDataMap = context.getJobDetail().getJobDataMap();
		// Runs before the try, so a missing parameter reaches Quartz as the check's own
		// JobExecutionException, not wrapped by the catch below.
		checkJobParams();
		try {
			 // Each row is read by `process` as id, name, content type and content bytes, in that
			 // order.
			 List<Object[]> filesForOCR = ocrDAO.findFilesForOCR(jobDataMap.getString("fileTable"), 
					 jobDataMap.getString("fileContent"), jobDataMap.getString("fileId"),
					 jobDataMap.getString("fileTextTable"), jobDataMap.getString("fileTextFK"));
			 // A null result takes the "no files" branch, while an empty list goes on with a count
			 // of 0.
			 if (filesForOCR!=null) {
				 comment+="Намерени са "+filesForOCR.size()+" файла за OCR!"+"  "+"\r\n";
				 LOGGER.info("Намерени са "+filesForOCR.size()+" файла за OCR!");
				 int numberSuccess=0;
					for (Object[] row : filesForOCR) {
						try {
							process(row);
							numberSuccess++;
						} catch (Exception e) {
							try {
								exceptions.put(SearchUtils.asLong(row[0]), e);
								// For message "X" with cause "Y" this gives "X Y"; with no message
								// it is only the cause text; with neither it stays null.
								String errorMsg = null;
	
								if(e.getMessage() != null){
									errorMsg = e.getMessage()+" ";
								}
								if (e.getCause() != null) {
									errorMsg = (errorMsg != null ? errorMsg : "") + e.getCause().toString();
								}
								// A DbErrorException can only come from `saveText` inside
								// `process`, so storing an error through the same path would
								// likely fail again; it is only logged.
								if(e instanceof DbErrorException){
									LOGGER.error(e.getMessage());
								} else {
									saveText(null, SearchUtils.asLong(row[0]), 2, errorMsg);
								}
							} catch (Exception e2) {
								// A failure while recording the error rolls back and escapes the
								// loop, ending the whole run through the outer catch.
								JPA.getUtil().rollback();
								throw e2;
							}
						}
						// Outside the per-file try, so it runs for failed files too, and an
						// indexing exception aborts the remaining files.
						indexApplication(SearchUtils.asLong(row[0]));
					}
					comment+="Брой обработени файлове: "+numberSuccess+" "+"\r\n";
					comment+="Брой необработени файлове: "+exceptions.size()+" "+"\r\n";
					LOGGER.info("Number of processed files: " + numberSuccess);
					LOGGER.info("Number of unprocessed files: " + exceptions.size());
					jobResult.setComment(comment);
					context.setResult(jobResult);
					String messagesFromExceptions="";
					// Builds one line per failed file, for example "Id:42; Exception: msg cause".
					// Throwing it makes the run fail even though the successful files were already
					// saved.
					if (exceptions.size() > 0) {
						for (Map.Entry<Long, Exception> entry : exceptions.entrySet()) {
							Exception e =entry.getValue();
							String errorMessage="";
							if(e.getMessage() != null){
								errorMessage = e.getMessage()+" ";
							}
							if (e.getCause() != null) {
								errorMessage=errorMessage+e.getCause().toString();
							}
							messagesFromExceptions+="Id:"+entry.getKey()+"; Exception: "+errorMessage+"\r\n";
						}
						// `jobResult` was already passed to the context, so this change is visible
						// there.
						jobResult.setStatus(2);
						throw new Exception(messagesFromExceptions);
					}
			 } else {
				 comment+="Няма намерени файлове за OCR!"+"\r\n";
				 LOGGER.info("Няма намерени файлове за OCR!"+"\r\n");
			 }
		} catch (Exception e) {
			LOGGER.error("Възникна грешка при изпълнение нa OCR", e);
			JobExecutionException ex = new JobExecutionException(e);
			// Quartz is told not to re-run the job at once after this failure.
			ex.setRefireImmediately(false);
			throw ex;
		} finally {
			// Closes the connection on success and failure alike, once the try block was entered.
			JPA.getUtil().closeConnection();
			LOGGER.info("END - OCRJob - execute");
		}
	}
	
	public void indexApplication(Long fileId) {
		Transaction tx = null;
		try {
			EntityManager entityManager = JPA.getUtil().getEntityManager();
			// Applications loaded for an earlier file of this run still hold that file's texts as
			// they were then, so they are read again.
			entityManager.clear();
			FullTextSession fullTextSession = Search.getFullTextSession(entityManager.unwrap(Session.class));
			tx = fullTextSession.beginTransaction();
			
			FullTextEntityManager fullTextEntityManager =
			        org.hibernate.search.jpa.Search.getFullTextEntityManager( entityManager );
	
			// get the query builder
			QueryBuilder qb = fullTextEntityManager.getSearchFactory()
					.buildQueryBuilder().forEntity( ApplicationTree.class ).get();
	
			// applications that have the file attached directly or to one of their events
			Query query = qb
					.bool().should(qb.keyword().onField("attachments.fileId").matching(fileId).createQuery())
					.should(qb.keyword().onField("events.attachments.fileId").matching(fileId).createQuery()).createQuery();
	
			// Hits are applications whose attachments, or whose events' attachments, carry this
			// file id.
			@SuppressWarnings("unchecked")
			List<ApplicationTree> files = fullTextSession.createFullTextQuery( query, ApplicationTree.class )
					.list();
	
			// re-index each matching application
			for ( ApplicationTree app : files ) {
				
				fullTextSession.index( app );
			}
		} finally {
            // The finally commits whenever the transaction is still active, so the index updates
            // are applied even if querying or indexing threw; any exception still propagates to
            // the caller.
            if ( tx != null && tx.getStatus() == TransactionStatus.ACTIVE) {
                tx.commit();
            }
        }
	}
	
	private void process(Object[] row) throws Exception {
		Files file = new Files();
		file.setId(SearchUtils.asLong(row[0]));
		file.setName(SearchUtils.asString(row[1]));
		file.setContentType(SearchUtils.asString(row[2]));
		file.setFileContent((byte[])row[3]);
		// The extension is the text after the last dot: "scan.v2.PNG" gives "PNG", and a name with
		// no dot gives the whole name because lastIndexOf returns -1.
		if (file.getName()!=null)
			file.setFileExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
		
		file.setContentType(SearchUtils.trimToNULL(file.getContentType()));
		file.setName(SearchUtils.trimToNULL(file.getName()));
		

		String extractedText=null;
		// PDF is tested first: either the PDF content type or a name ending in ".pdf" routes to
		// `processAsPdf`. The ".pdf", ".txt", "doc", "docx" and "rtf" tests are case-sensitive,
		// while the image extension tests ignore case.
		if(!"application/pdf".equals(file.getContentType()) && (file.getName() == null || !file.getName().endsWith(".pdf"))) {
        	if ("text/plain".equals(file.getContentType()) || (file.getName() != null && file.getName().endsWith(".txt")) ) {
        		extractedText = processAsText(file);
        	}else if ("application/msword".equals(file.getContentType()) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(file.getContentType())
        			|| "doc".equals(file.getFileExtension()) || "docx".equals(file.getFileExtension())
        			|| "text/rtf".equals(file.getContentType()) || "rtf".equals(file.getFileExtension())) {
            	extractedText = processAsDoc(file);
        	}else if(file.getFileExtension()!=null && ("jpg".equalsIgnoreCase(file.getFileExtension()) || "jpeg".equalsIgnoreCase(file.getFileExtension()) || "gif".equalsIgnoreCase(file.getFileExtension()) ||
        			"tiff".equalsIgnoreCase(file.getFileExtension()) || "tif".equalsIgnoreCase(file.getFileExtension()) || "bmp".equalsIgnoreCase(file.getFileExtension()) || "png".equalsIgnoreCase(file.getFileExtension()))) {
            	extractedText = doRealOCR(file);
            } else {
            	// Unsupported files throw, which `execute` records with status 2.
            	throw new Exception("Форматът на файла "+file.getName()+" не се поддържа за OCR!");
            }
        } else {
            extractedText = processAsPdf(file);
        }
		// Status 1 marks a successful extraction; `execute` uses 2 for an extraction error.
		saveText(extractedText,file.getId(),1,null);
	}
	
	/**
	 * Any failure, including in begin or commit, becomes a DbErrorException. On the error path,
	 * `execute` relies on that type and performs the rollback.
	 */
	private void saveText(String extractedText, Long id, int status, String errorMessage) throws DbErrorException {
		try {
			JPA.getUtil().begin();
			ocrDAO.saveExtractedText(extractedText,id,status, jobDataMap.getString("fileTextTable"), jobDataMap.getString("fileTextFK"), errorMessage);
			JPA.getUtil().commit();
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка в метода 'saveText'", e);
		}
	}

	
	private String processAsText(Files f) throws Exception {
		byte[] bytes = f.getFileContent();
        String text=null;
        try {
        	// Content is always decoded as UTF-8 whatever its real encoding; null content fails
        	// here and is wrapped.
        	text = new String(bytes, "utf-8");
        } catch (Exception e) {
        	throw new Exception("Възникна грешка в метода 'processAsText'",e);
        }
        return text;
    }
	
	private String processAsDoc(Files f) throws Exception {
		String text=null;
        try {
        	// The flag is set only after `setLicense` returns, so a failed licence attempt is
        	// retried with the next document.
        	if (!isLicenced) {
        		MsWordsUtils licence=new MsWordsUtils();
        		licence.setLicense();
        		isLicenced=true;
        	}
        	// Aspose detects the format from the stream, which is why doc, docx and rtf share this
        	// path.
        	Document doc = new Document(new ByteArrayInputStream(f.getFileContent()));
        	text = doc.getText();
        } catch (Exception e) {
        	throw new Exception("Възникна грешка в метода 'processAsDoc'", e);
        }
        return text;
	}
	
    private String processAsPdf(Files f) throws Exception {
        String text = getPdfTxt(f.getFileContent());
        // A PDF with no text layer, such as a scan, yields only newlines. For example, three empty
        // pages give "\n\n\n", which trims to empty and triggers OCR.
        if (text == null || "".equals(text.trim())) {
        	text = doRealOCR(f);
        }
        return text;
    }
    
    private String getPdfTxt(byte[] content) throws Exception {
        try {
            PdfReader pr = new PdfReader(content);
            // The XMP metadata entry and objects no longer referenced are dropped before
            // extraction.
            pr.getCatalog().remove(PdfName.METADATA);
            pr.removeUnusedObjects();
            String text = "";
            for (int i = 0; i < pr.getNumberOfPages(); i++) {
                // iText numbers pages from 1, hence i + 1; each page's text is followed by a
                // newline.
                text += PdfTextExtractor.getTextFromPage(pr, i + 1) + "\n";
            }
            return text;
        } catch (Exception e) {
        	throw new Exception("Възникна грешка в метода 'getPdfTxt'", e);
        } 
    }
    
    public String doRealOCR(Files f) throws Exception {
		String text=null;
        String tessdata = jobDataMap.getString("ocr_tessdataPath");
        String lang = jobDataMap.getString("ocr_lang");
        File file = null;
        try {
        	// A new Tesseract instance is configured per call from the job's data path and
        	// language parameters.
        	ITesseract instance = new Tesseract();
            instance.setDatapath(tessdata);
            instance.setLanguage(lang);
            // The temp file keeps the source extension as its suffix and is filled with the stored
            // bytes before OCR reads it.
            file = File.createTempFile("temp-ocr", "."+f.getFileExtension());
            FileUtils.writeBytesToFile(file.getAbsolutePath(),f.getFileContent());
            text = instance.doOCR(file);
        } catch (Throwable e) {
            throw new Exception("Възникна грешка в метода 'doRealOCR'", e);
        } finally {
            // The file is deleted whether OCR succeeds or not.
            if (file != null) {
                file.delete();
            }
        }
        return text;
    }
    
    /**
     * Parameters are checked in a fixed order, and the first null or empty one appends to the
     * comment and throws, so later ones are not examined.
     */
    private void checkJobParams() throws JobExecutionException {
    	if(jobDataMap.getString("fileTable") == null || jobDataMap.getString("fileTable").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileTable");
			comment+="Липсва параметър fileTable!!!";
			throw new JobExecutionException("Липсва параметър fileTable!!!");
		}
    	if(jobDataMap.getString("fileContent") == null || jobDataMap.getString("fileContent").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileContent");
			comment+="Липсва параметър fileContent!!!";
			throw new JobExecutionException("Липсва параметър fileContent!!!");
		}
    	if(jobDataMap.getString("fileId") == null || jobDataMap.getString("fileId").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileId");
			comment+="Липсва параметър fileId!!!";
			throw new JobExecutionException("Липсва параметър fileId!!!");
		}
    	if(jobDataMap.getString("fileTextTable") == null || jobDataMap.getString("fileTextTable").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileTextTable");
			comment+="Липсва параметър fileTextTable!!!";
			throw new JobExecutionException("Липсва параметър fileTextTable!!!");
		}
    	if(jobDataMap.getString("fileTextFK") == null || jobDataMap.getString("fileTextFK").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileTextFK");
			comment+="Липсва параметър fileTextFK!!!";
			throw new JobExecutionException("Липсва параметър fileTextFK!!!");
		}
    	if(jobDataMap.getString("fileTextContent") == null || jobDataMap.getString("fileTextContent").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!fileTextContent");
			comment+="Липсва параметър fileTextContent!!!";
			throw new JobExecutionException("Липсва параметър fileTextContent!!!");
		}
    	if(jobDataMap.getString("ocr_tessdataPath") == null || jobDataMap.getString("ocr_tessdataPath").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!ocr_tessdataPath");
			comment+="Липсва параметър ocr_tessdataPath!!!";
			throw new JobExecutionException("Липсва параметър ocr_tessdataPath!!!");
		}
    	if(jobDataMap.getString("ocr_lang") == null || jobDataMap.getString("ocr_lang").isEmpty()) {
			LOGGER.warn("Missing param for OCR: !!!ocr_lang");
			comment+="Липсва параметър ocr_lang!!!";
			throw new JobExecutionException("Липсва параметър ocr_lang!!!");
		}
    }
}
