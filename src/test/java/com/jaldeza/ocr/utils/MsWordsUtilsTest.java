/*
 * Exercises MsWordsUtils on a .docx and a .doc template. Each setter takes a list whose first half
 * names bookmarks and second half gives their values, which some setters reshape, and results are
 * read back with getBookmarks.
 */
package com.jaldeza.ocr.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.aspose.words.Document;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The templates hold bookmarks b1 to b6 with the text "стойност1" to "стойност6".
 */
public class MsWordsUtilsTest {

	private final MsWordsUtils utils = new MsWordsUtils();

	private static byte[] template(String name) throws Exception {
		return MsWordsUtilsTest.class.getResourceAsStream("/" + name).readAllBytes();
	}

	private static ArrayList<String> list(String... values) {
		// Mutable, since a test calls addAll, which a fixed-size Arrays.asList rejects.
		return new ArrayList<>(Arrays.asList(values));
	}

	@ParameterizedTest
	@ValueSource(strings = { "template.docx", "template.doc" })
	public void positionalSettersFillTheirBookmarks(String name) throws Exception {
		byte[] template = template(name);
		assertEquals("стойност2", utils.getBookmarks(template).get("b2"));

		Map<String, String> read = utils.getBookmarks(utils.setBookmarkValueUtvardenDnevenRedSednice(template,
				list("b1", "b2", "b3", "b4", "b5", "b6", "v1", "v2", "v3", "v4", "v5", "v6")));
		// Names 0 to 5 pair with values 6 to 11.
		assertEquals(Map.of("b1", "v1", "b2", "v2", "b3", "v3", "b4", "v4", "b5", "v5", "b6", "v6"), withoutHidden(read));

		read = utils.getBookmarks(utils.setBookmarkValueZasedanieNs(template,
				list("x", "b1", "x", "x", "x", "x", "x", "x", "x", "b6", "", "v1", "", "", "", "", "", "", "", "v6")));
		// b1 at index 1 takes v1 at 11 and b6 at 9 takes v6 at 19; unknown names are skipped, so
		// b2 keeps its template text.
		assertEquals("v1", read.get("b1"));
		assertEquals("v6", read.get("b6"));
		assertEquals("стойност2", read.get("b2"));

		read = utils.getBookmarks(utils.setBookmarkValue(template, list("b1", "b2", "12", "01.02.2020")));
		assertEquals(" 12", read.get("b1"));
		assertEquals("01.02.2020", read.get("b2"));
		read = utils.getBookmarks(utils.setBookmarkValue(template, list("b1", "x", "12", "01.02.2020")));
		// Without b2, b1 gets space, number, slash, date, space.
		assertEquals(" 12/01.02.2020 ", read.get("b1"));

		read = utils.getBookmarks(utils.setBookmarkValueP(template, list("x", "b2", "b3", "12", "01.02.2020", "p")));
		assertEquals("01.02.2020", read.get("b2"));
		assertEquals(" p", read.get("b3"));

		// Each setter returns null when none of its names exists in the template.
		assertNull(utils.setBookmarkValueUtvardenDnevenRedSednice(template, list("x", "x", "x", "x", "x", "x", "", "", "", "", "", "")));
		assertNull(utils.setBookmarkValueZasedanieNs(template, list("x", "x", "x", "x", "x", "x", "x", "x", "x", "x", "", "", "", "", "", "", "", "", "", "")));
		assertNull(utils.setBookmarkValue(template, list("x", "x", "12", "01.02.2020")));
		assertNull(utils.setBookmarkValueP(template, list("x", "x", "x", "12", "01.02.2020", "p")));
	}

	// Word adds hidden bookmarks such as _GoBack; LibreOffice's .doc may too
	private static Map<String, String> withoutHidden(Map<String, String> bookmarks) {
		bookmarks.keySet().removeIf(k -> k.startsWith("_"));
		return bookmarks;
	}

	@Test
	public void protectsTheDocumentWrittenBySetBookmarkValue() throws Exception {
		byte[] saved = utils.setBookmarkValue(template("template.docx"), list("b1", "b2", "12", "01.02.2020"));
		XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(saved));
		// The saved .docx enforces read-only protection under the password the method sets.
		assertTrue(docx.isEnforcedReadonlyProtection());
		assertTrue(docx.validateProtectionPassword("admpass"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "template.docx", "template.doc" })
	public void programEditKomisiaCitesThePreviousSession(String name) throws Exception {
		ArrayList<String> params = list("x", "x", "x", "x", "x", "x", "x", "x", "b4", "b5", "x", "x");
		params.addAll(list("", "", "", "", "", "", "", "", "5", "зала 3", "", ""));
		// b4 at index 8 takes 5 at index 20 and its text cites session 4, the one before; b5 takes
		// the value at 21.
		Map<String, String> read = utils.getBookmarks(utils.setBookmarkValueProgramEditKomisia(template(name), params));
		assertTrue(read.get("b4").contains("записник 4 седнице Одбора."), read.get("b4"));
		assertEquals("зала 3", read.get("b5"));

		// With 1 there is no earlier session, so b4 is emptied; the whole text is read because an
		// emptied .doc bookmark may drop out of the list.
		params.set(20, "1");
		byte[] cleared = utils.setBookmarkValueProgramEditKomisia(template(name), params);
		assertTrue(new Document(new ByteArrayInputStream(cleared)).getText().contains("Поле 4:  край"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "template.docx", "template.doc" })
	public void customPropertyIsSetAndReadBack(String name, @TempDir Path dir) throws Exception {
		byte[] once = utils.setCustomProps(template(name), "номер", "1");
		// The second value replaces the first, and the save keeps the template's format.
		byte[] saved = utils.setCustomProps(once, "номер", "42");
		assertEquals("42", utils.getCustomProps(saved).get("номер"));
		assertEquals(new Document(new ByteArrayInputStream(saved)).getOriginalLoadFormat(),
				new Document(new ByteArrayInputStream(template(name))).getOriginalLoadFormat());

		Path file = Files.write(dir.resolve(name), saved);
		assertEquals("42", utils.getCustomProps(file.toString()).get("номер"));
	}

	@Test
	public void licenceIsRefused() throws Exception {
		Document doc = new Document(new ByteArrayInputStream(template("template.docx")));
		// The licence is refused before any bookmark changes, so b1 keeps its template text.
		Exception e = assertThrows(Exception.class, () -> utils.setBookmarks(doc, new HashMap<>(Map.of("b1", "v"))));
		assertTrue(e.getMessage().contains("licence"));
		assertEquals("стойност1", doc.getRange().getBookmarks().get("b1").getText());
	}
}
