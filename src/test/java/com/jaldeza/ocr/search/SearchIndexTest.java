/*
 * Checks that text written by OCRJob reaches the ApplicationTree index under the application
 * owning the file, directly or through its event, and that status labels from ClassifBridge
 * survive that reindexing. Each query uses a fresh EntityManager because hits closes the thread's
 * manager.
 */
package com.jaldeza.ocr.search;

import static com.jaldeza.ocr.OcrTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.jaldeza.ocr.dao.ApplicationTree;
import com.jaldeza.system.db.JPA;

import java.nio.charset.StandardCharsets;

import org.hibernate.search.jpa.FullTextEntityManager;
import org.hibernate.search.jpa.Search;
import org.hibernate.search.query.dsl.QueryBuilder;
import org.junit.jupiter.api.Test;

/**
 * Application 1 holds two files directly and has status 5, labelled "Приета"; application 2 holds
 * a file through its event 10 and has status 7, which has no label.
 */
public class SearchIndexTest {

	private static int hits(String field, String word) {
		FullTextEntityManager em = Search.getFullTextEntityManager(JPA.getUtil().getEntityManager());
		try {
			QueryBuilder qb = em.getSearchFactory().buildQueryBuilder().forEntity(ApplicationTree.class).get();
			// ignoreFieldBridge matches the plain word against the bridged status field;
			// getResultSize counts applications, not files.
			return em.createFullTextQuery(qb.keyword().onField(field).ignoreFieldBridge().matching(word).createQuery(), ApplicationTree.class).getResultSize();
		} finally {
			JPA.getUtil().closeConnection();
		}
	}

	private static void attach(String column, long owner, String name, String text) {
		long id = insertFile(name, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		// column picks the owner, id_application or id_event, and is joined into the SQL text
		// rather than bound.
		sql("update files set " + column + " = ? where id = ?", owner, id);
	}

	@Test
	public void ocrJobReindexesTheApplicationsThatHoldTheFile() throws Exception {
		clean();
		sql("insert into classif_item (code_classif, code, lang, tekst, date_from) values (1, 5, 1, 'Приета', '2000-01-01')");
		sql("insert into application (id, status) values (1, 5), (2, 7)");
		sql("insert into event (id, id_application) values (10, 2)");
		attach("id_application", 1, "first.txt", "Молба за разрешение");
		attach("id_application", 1, "second.txt", "Приложена скица");
		attach("id_event", 10, "third.txt", "Протокол от огледа");
		// Baseline mass index: the files have no text rows yet, so contentText has no hits.
		Search.getFullTextEntityManager(JPA.getUtil().getEntityManager()).createIndexer(ApplicationTree.class).startAndWait();
		JPA.getUtil().closeConnection();
		assertEquals(0, hits("attachments.texts.contentText", "разрешение"));
		assertEquals(1, hits("status", "приета"));
		// Status 7 has no label, so application 2 is found under the word null.
		assertEquals(1, hits("status", "null"));

		runJob("ocr_jobs.xml", "OCRJob", null);

		assertEquals(1, hits("attachments.texts.contentText", "разрешение"));
		assertEquals(1, hits("attachments.texts.contentText", "скица"));
		// The event's file is found under the events path only, not as a direct attachment.
		assertEquals(1, hits("events.attachments.texts.contentText", "огледа"));
		assertEquals(0, hits("attachments.texts.contentText", "огледа"));
		// Labels are unchanged after the job's reindexing.
		assertEquals(1, hits("status", "приета"));
		assertEquals(1, hits("status", "null"));
	}
}
