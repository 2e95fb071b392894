package com.jaldeza.ocr;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.jaldeza.system.db.JPA;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.quartz.JobExecutionContext;
import org.quartz.JobDetail;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * Test data in the program's database, and runs of its scheduler.
 */
public class OcrTestSupport {

	public static final String WORDS = "Решение на общинския съвет";

	public static void clean() {
		// One native statement. Text rows go before files, and files before the events and
		// applications they point to.
		sql("delete from files_text; delete from files; delete from event; delete from application; delete from classif_item");
	}

	/**
	 * Each call is its own committed transaction and then drops the thread's manager. Later reads
	 * therefore see the rows rather than a cached state. Parameters are positional from 1.
	 */
	public static void sql(String sql, Object... params) {
		JPA.getUtil().begin();
		javax.persistence.Query query = JPA.getUtil().getEntityManager().createNativeQuery(sql);
		for (int i = 0; i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		query.executeUpdate();
		JPA.getUtil().commit();
		JPA.getUtil().closeConnection();
	}

	public static long insertFile(String name, String contentType, byte[] content) {
		// The id is taken before the insert so it can be returned. The thread's manager used here
		// is closed inside sql.
		long id = ((Number) JPA.getUtil().getEntityManager().createNativeQuery("select nextval('seq_files')").getSingleResult()).longValue();
		sql("insert into files (id, filename, content_type, content) values (?, ?, ?, ?)", id, name, contentType, content);
		return id;
	}

	// status, content_text and error_text of the file's text rows
	@SuppressWarnings("unchecked")
	public static List<Object[]> texts(long fileId) {
		try {
			return JPA.getUtil().getEntityManager()
					.createNativeQuery("select status, content_text, error_text from files_text where id_files = ?")
					.setParameter(1, fileId).getResultList();
		} finally {
			// Closed so the next query does not reuse entities cached from this one.
			JPA.getUtil().closeConnection();
		}
	}

	/**
	 * Starts the program's scheduler with that job file, as OCRScheduler does, and returns the first
	 * run of the job by that name: its context and the exception it ended with, if any. An extra job,
	 * where given, is triggered at once beside those of the file. The key and value pairs of jobData
	 * replace those of the job's data for that run.
	 */
	public static Object[] runJob(String jobFile, String jobName, JobDetail extra, String... jobData) throws Exception {
		CompletableFuture<Object[]> run = new CompletableFuture<>();
		// System properties override quartz.properties, so this must be set before
		// getDefaultScheduler builds the scheduler.
		System.setProperty("org.quartz.plugin.jobInitializer.fileNames", jobFile);
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		try {
			scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
				@Override
				public String getName() {
					return "test";
				}

				@Override
				public void jobToBeExecuted(JobExecutionContext context) {
					// Other jobs of the file also run, but only the named one is changed and
					// awaited.
					if (context.getJobDetail().getKey().getName().equals(jobName)) {
						for (int i = 0; i < jobData.length; i += 2) {
							// jobData must come in pairs; an odd length throws
							// ArrayIndexOutOfBoundsException for the last key.
							context.getJobDetail().getJobDataMap().put(jobData[i], jobData[i + 1]);
						}
					}
				}

				@Override
				public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
					if (context.getJobDetail().getKey().getName().equals(jobName)) {
						// Only the first completion counts; later runs of the job do not change
						// the result.
						run.complete(new Object[] { context, e });
					}
				}
			});
			if (extra != null) {
				// A startNow trigger fires as soon as the scheduler starts.
				scheduler.scheduleJob(extra, TriggerBuilder.newTrigger().startNow().build());
			}
			scheduler.start();
			// After 10 minutes this throws TimeoutException instead of returning.
			return run.get(10, TimeUnit.MINUTES);
		} finally {
			// Waits for running jobs to end. The property is then cleared so the next run reads
			// only its own job file.
			scheduler.shutdown(true);
			System.clearProperty("org.quartz.plugin.jobInitializer.fileNames");
		}
	}

	public static byte[] image(String format) throws Exception {
		// Black 60-point text on white across a 1400 by 200 greyscale image.
		BufferedImage image = new BufferedImage(1400, 200, BufferedImage.TYPE_BYTE_GRAY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 60));
		g.drawString(WORDS, 40, 120);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// If the runtime has no writer for the format, ImageIO.write returns false and the array
		// stays empty.
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	// A PDF with the text layer when content is a String, or else with only the image of those bytes
	public static byte[] pdf(Object content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		if (content instanceof String) {
			document.add(new Paragraph((String) content));
		} else {
			// content must then be bytes of an image iText reads; anything else throws.
			Image scan = Image.getInstance((byte[]) content);
			// The aspect ratio is kept: a 1400 by 200 image becomes 500 by about 71.
			scan.scaleToFit(500, 100);
			document.add(scan);
		}
		document.close();
		return out.toByteArray();
	}
}
