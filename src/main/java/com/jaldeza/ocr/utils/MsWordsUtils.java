/*
 * Reads and fills Word bookmarks and custom document properties with the Aspose.Words API. Most
 * methods load a document from a byte array, change it and save it back to bytes. The fixed-layout
 * setters take a list whose first entries are bookmark names and whose later entries are the
 * matching texts. They write only the bookmarks that exist and return null when none did.
 * setBookmarks and setBookmarksReturnDoc instead fill each bookmark named in a map, and call
 * setLicense first.
 */
package com.jaldeza.ocr.utils;

import com.aspose.words.Bookmark;
import com.aspose.words.BookmarkCollection;
import com.aspose.words.CustomDocumentProperties;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.DocumentProperty;
import com.aspose.words.License;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides utility methods that help get information from a MS Word
 * document (called 'bookmarks' in MS Word terms).
 * 
 * It also provides methods for reading and setting values to bookmarks.
 * 
 * Adding / reading custom properties is possible and convenient for reading
 * / writing small amounts of information to a document.
 * 
 */
public class MsWordsUtils {

	static final Logger LOGGER = LoggerFactory.getLogger(MsWordsUtils.class);

	// get information about bookmarks
	public HashMap<String, String> getBookmarks(byte[] document) throws Exception {
		
		Document docFromDB = null;
		HashMap<String, String> tmpBookmarks = new HashMap<String, String>();
		InputStream stream = new ByteArrayInputStream(document);
		docFromDB = new Document(stream);
		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();

		// Every bookmark in the whole document range is copied as name to current text, so a
		// document with none gives an empty map, not null.
		BookmarkCollection bookmarks = docFromDB.getRange().getBookmarks();
		Iterator<Bookmark> iterator = bookmarks.iterator();
		while (iterator.hasNext()) {
			Bookmark bookmark = iterator.next();
			tmpBookmarks.put(bookmark.getName(), bookmark.getText());
		}
		return tmpBookmarks;
	}

	/**
	 * paramS holds six bookmark names at indexes 0 to 5 and their texts at 6 to 11, so the text
	 * for the name at index i is at i + 6. If only the name at index 3 is found, for example, just
	 * paramS.get(9) is read. All six names are always read, so the list needs at least six
	 * entries, plus one for each bookmark that exists.
	 */
	public byte[] setBookmarkValueUtvardenDnevenRedSednice(byte[] baiStream, ArrayList<String> paramS) throws Exception {
		byte[] barray = null;
		Document docFromDB = null;
		Bookmark nomSednicu = null;
		Bookmark nomZasedanie = null;
		Bookmark yearSession = null;
		Bookmark dateSession = null;
		Bookmark timeSession = null;
		Bookmark dnevenRed = null;
		int ind = 0;
		InputStream stream = new ByteArrayInputStream(baiStream);
		docFromDB = new Document(stream);
		// The load format is kept so the document can be saved back in the same format.
		int origForm = docFromDB.getOriginalLoadFormat();

		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		nomSednicu = docFromDB.getRange().getBookmarks().get(paramS.get(0));
		nomZasedanie = docFromDB.getRange().getBookmarks().get(paramS.get(1));
		yearSession = docFromDB.getRange().getBookmarks().get(paramS.get(2));
		dateSession = docFromDB.getRange().getBookmarks().get(paramS.get(3));
		timeSession = docFromDB.getRange().getBookmarks().get(paramS.get(4));
		dnevenRed = docFromDB.getRange().getBookmarks().get(paramS.get(5));
		
		
		// ind records whether any bookmark was written, which decides between saving and returning
		// null.
		if(nomSednicu!=null) {
			nomSednicu.setText(paramS.get(6));
			ind=1;
		}
		if(nomZasedanie!=null) {
			nomZasedanie.setText(paramS.get(7));
			ind=1;
		}
		if(yearSession!=null) {
			yearSession.setText(paramS.get(8));
			ind=1;
		}
		if(dateSession!=null) {
			dateSession.setText(paramS.get(9));
			ind=1;
		}
		if(timeSession!=null) {
			timeSession.setText(paramS.get(10));
			ind=1;
		}
		if(dnevenRed!=null) {
			dnevenRed.setText(paramS.get(11));
			ind=1;
		}


		if (ind == 1) {

			ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
			// Only load formats 10 and 20 are saved; for any other the stream stays empty and an
			// empty array comes back rather than null.
			if (origForm == 10) {
				docFromDB.save(dstStream, 10);
			} else if (origForm == 20) {
				docFromDB.save(dstStream, 20);
			}
			barray = dstStream.toByteArray();
		}

		// Null here means none of the named bookmarks was found in the document.
		return barray;
	}

	/**
	 * Same scheme with ten names at indexes 0 to 9 and their texts at 10 to 19, so the text for
	 * name i is at i + 10.
	 */
	public byte[] setBookmarkValueZasedanieNs(byte[] baiStream,
			ArrayList<String> paramS) throws Exception {
		byte[] barray = null;
		Document docFromDB = null;
		Bookmark bookmarkRN = null;
		Bookmark bookmarkDate = null;
		Bookmark bookmarkNumZas = null;
		Bookmark bookmarkNumSession = null;
		Bookmark bookmarkYearsession = null;
		Bookmark bookmarkDateSession = null;
		Bookmark bookmarkTimeSession = null;
		Bookmark bookmarkDnevenRed = null;
		Bookmark bookmarkPlaceSession = null;
		Bookmark bookmarkPredsedat = null;
		int ind = 0;
		InputStream stream = new ByteArrayInputStream(baiStream);
		docFromDB = new Document(stream);
		int origForm = docFromDB.getOriginalLoadFormat();

		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		bookmarkRN = docFromDB.getRange().getBookmarks().get(paramS.get(0));
		bookmarkDate = docFromDB.getRange().getBookmarks().get(paramS.get(1));
		bookmarkNumZas = docFromDB.getRange().getBookmarks().get(paramS.get(2));
		bookmarkNumSession = docFromDB.getRange().getBookmarks().get(paramS.get(3));
		bookmarkYearsession = docFromDB.getRange().getBookmarks().get(paramS.get(4));
		bookmarkDateSession = docFromDB.getRange().getBookmarks().get(paramS.get(5));
		bookmarkTimeSession = docFromDB.getRange().getBookmarks().get(paramS.get(6));
		bookmarkDnevenRed = docFromDB.getRange().getBookmarks().get(paramS.get(7));
		bookmarkPlaceSession = docFromDB.getRange().getBookmarks().get(paramS.get(8));
		bookmarkPredsedat = docFromDB.getRange().getBookmarks().get(paramS.get(9));
		
		
		if(bookmarkRN!=null) {
			bookmarkRN.setText(paramS.get(10));
			ind=1;
		}
		if(bookmarkDate!=null) {
			bookmarkDate.setText(paramS.get(11));
			ind=1;
		}
		if(bookmarkNumZas!=null) {
			bookmarkNumZas.setText(paramS.get(12));
			ind=1;
		}
		if(bookmarkNumSession!=null) {
			bookmarkNumSession.setText(paramS.get(13));
			ind=1;
		}
		if(bookmarkYearsession!=null) {
			bookmarkYearsession.setText(paramS.get(14));
			ind=1;
		}
		if(bookmarkDateSession!=null) {
			bookmarkDateSession.setText(paramS.get(15));
			ind=1;
		}
		if(bookmarkTimeSession!=null) {
			bookmarkTimeSession.setText(paramS.get(16));
			ind=1;
		}
		if(bookmarkDnevenRed!=null) {
			bookmarkDnevenRed.setText(paramS.get(17));
			ind=1;
		}
		if(bookmarkPlaceSession!=null){
			bookmarkPlaceSession.setText(paramS.get(18));
			ind=1;
		}
		if(bookmarkPredsedat!=null){
			bookmarkPredsedat.setText(paramS.get(19));
			ind=1;
		}
		
		if (ind == 1) {

			ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
			if (origForm == 10) {
				docFromDB.save(dstStream, 10);
			} else if (origForm == 20) {
				docFromDB.save(dstStream, 20);
			}
			barray = dstStream.toByteArray();
		}

		return barray;

	}

	/**
	 * paramS holds names [0] and [1] and values [2] and [3]. When bookmark [1] exists it gets [3],
	 * and bookmark [0], if present, gets a space plus [2]. When only bookmark [0] exists it takes
	 * both values: [2] = "123" and [3] = "45" give " 123/45 ".
	 */
	public byte[] setBookmarkValue(byte[] baiStream, ArrayList<String> paramS)
			throws Exception {
		byte[] barray = null;
		Document docFromDB = null;
		Bookmark bookmarkRN = null;
		Bookmark bookmarkD = null;
		int ind = 0;
		InputStream stream = new ByteArrayInputStream(baiStream);
		docFromDB = new Document(stream);
		int origForm = docFromDB.getOriginalLoadFormat();

		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		bookmarkRN = docFromDB.getRange().getBookmarks().get(paramS.get(0));
		bookmarkD = docFromDB.getRange().getBookmarks().get(paramS.get(1));
		if (bookmarkD != null) {
			bookmarkD.setText(paramS.get(3));
			ind = 1;
			if (bookmarkRN != null) {
				bookmarkRN.setText(" " + paramS.get(2));
				ind = 1;
			}
		} else if (bookmarkRN != null) {
			bookmarkRN
					.setText(" " + paramS.get(2) + "/" + paramS.get(3) + " ");
			ind = 1;

		}

		if (ind == 1) {

			ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
			// Protection is applied only when something was written, and before saving, so the
			// returned bytes carry it.
			docFromDB.protect(3, "admpass");

			if (origForm == 10) {
				docFromDB.save(dstStream, 10);
			} else if (origForm == 20) {
				docFromDB.save(dstStream, 20);
			}
			barray = dstStream.toByteArray();
		}

		return barray;
	}

	/**
	 * Like setBookmarkValue with every value index moved up by one: names at 0 to 2, values at 3
	 * to 5. Bookmark [2] is handled apart from the other two, and when present it gets a space
	 * plus [5].
	 */
	public byte[] setBookmarkValueP(byte[] baiStream, ArrayList<String> paramS)
			throws Exception {
		byte[] barray = null;
		Document docFromDB = null;
		Bookmark bookmarkRN = null;
		Bookmark bookmarkD = null;
		Bookmark bookmarkP = null;
		int ind = 0;
		InputStream stream = new ByteArrayInputStream(baiStream);
		docFromDB = new Document(stream);
		int origForm = docFromDB.getOriginalLoadFormat();

		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		bookmarkRN = docFromDB.getRange().getBookmarks().get(paramS.get(0));
		bookmarkD = docFromDB.getRange().getBookmarks().get(paramS.get(1));
		bookmarkP = docFromDB.getRange().getBookmarks().get(paramS.get(2));
		if (bookmarkD != null) {
			bookmarkD.setText(paramS.get(4));
			ind = 1;
			if (bookmarkRN != null) {
				bookmarkRN.setText(" " + paramS.get(3));
				ind = 1;
			}
		} else if (bookmarkRN != null) {
			bookmarkRN
					.setText(" " + paramS.get(3) + "/" + paramS.get(4) + " ");
			ind = 1;

		}
		if (bookmarkP != null) {
			bookmarkP.setText(" " + paramS.get(5));
			ind = 1;
		}

		if (ind == 1) {

			ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
			docFromDB.protect(3, "admpass");
			if (origForm == 10) {
				docFromDB.save(dstStream, 10);
			} else if (origForm == 20) {
				docFromDB.save(dstStream, 20);
			}
			barray = dstStream.toByteArray();
		}

		return barray;
	}

	/**
	 * Fills each bookmark whose name is a key with a non-null value, and other bookmarks keep
	 * their text. It saves in format 10 whatever format was loaded, and it returns bytes even when
	 * nothing changed. The caller's Document is changed in place.
	 */
	public byte[] setBookmarks(Document docFromDB, HashMap<String,String> hashBooks) throws Exception {
		setLicense();
		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		BookmarkCollection bmc = docFromDB.getRange().getBookmarks();
		for (Bookmark bookmark:bmc) {
			if(hashBooks.containsKey(bookmark.getName()) && hashBooks.get(bookmark.getName())!=null)
		        bookmark.setText(hashBooks.get(bookmark.getName()));
		}
		ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
		docFromDB.save(dstStream, 10);

		return dstStream.toByteArray();
	}
	
	/**
	 * Fills bookmarks the same way as setBookmarks, but returns the same Document object unsaved,
	 * so the caller can keep editing it or save it in any format.
	 */
	public Document setBookmarksReturnDoc(Document docFromDB, HashMap<String,String> hashBooks) throws Exception {
		setLicense();
		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		BookmarkCollection bmc = docFromDB.getRange().getBookmarks();
		for (Bookmark bookmark:bmc) {
			if(hashBooks.containsKey(bookmark.getName()) && hashBooks.get(bookmark.getName())!=null)
		        bookmark.setText(hashBooks.get(bookmark.getName()));
		}
		return docFromDB;
	}
	/**
	 * Twelve names at indexes 0 to 11 and texts at 12 to 23, so the text for name i is at i + 12.
	 * The exception is bookmark [8], whose text is built from paramS.get(20) instead of copied.
	 */
	public byte[] setBookmarkValueProgramEditKomisia(byte[] baiStream,
			ArrayList<String> paramS) throws Exception {
		byte[] barray = null;
		Document docFromDB = null;
		Bookmark comissionName = null;
		Bookmark bookmarkRN = null;
		Bookmark bookmarkD = null;
		Bookmark bookmarkNomSednicu = null;
		Bookmark bookmarkComission = null;
		Bookmark bookmarkDateSession = null;
		Bookmark bookmarkTimeSession = null;
		Bookmark bookmarkDnevenRed = null;
		Bookmark bookmarkNomSednicu2 = null;
		Bookmark bookmarkNomZala = null;
		Bookmark bookmarkTelNom = null;
		Bookmark bookmarkPredsedat = null;
		int ind = 0;
		InputStream stream = new ByteArrayInputStream(baiStream);
		docFromDB = new Document(stream);
		int origForm = docFromDB.getOriginalLoadFormat();

		DocumentBuilder builder = new DocumentBuilder(docFromDB);
		builder.moveToDocumentStart();
		comissionName = docFromDB.getRange().getBookmarks().get(paramS.get(0));
		bookmarkRN = docFromDB.getRange().getBookmarks().get(paramS.get(1));
		bookmarkD = docFromDB.getRange().getBookmarks().get(paramS.get(2));
		bookmarkNomSednicu = docFromDB.getRange().getBookmarks().get(paramS.get(3));
		bookmarkComission = docFromDB.getRange().getBookmarks().get(paramS.get(4));
		bookmarkDateSession = docFromDB.getRange().getBookmarks().get(paramS.get(5));
		bookmarkTimeSession = docFromDB.getRange().getBookmarks().get(paramS.get(6));
		bookmarkDnevenRed = docFromDB.getRange().getBookmarks().get(paramS.get(7));
		bookmarkNomSednicu2 = docFromDB.getRange().getBookmarks().get(paramS.get(8));
		bookmarkNomZala = docFromDB.getRange().getBookmarks().get(paramS.get(9));
		bookmarkTelNom = docFromDB.getRange().getBookmarks().get(paramS.get(10));
		bookmarkPredsedat = docFromDB.getRange().getBookmarks().get(paramS.get(11));
		
		if(comissionName!=null) {
			comissionName.setText(paramS.get(12));
			ind=1;
		}
		if(bookmarkRN!=null) {
			bookmarkRN.setText(paramS.get(13));
			ind=1;
		}
		if(bookmarkD!=null) {
			bookmarkD.setText(paramS.get(14));
			ind=1;
		}
		if(bookmarkNomSednicu!=null) {
			bookmarkNomSednicu.setText(paramS.get(15));
			ind=1;
		}
		if(bookmarkComission!=null) {
			bookmarkComission.setText(paramS.get(16));
			ind=1;
		}
		if(bookmarkDateSession!=null) {
			bookmarkDateSession.setText(paramS.get(17));
			ind=1;
		}
		if(bookmarkTimeSession!=null) {
			bookmarkTimeSession.setText(paramS.get(18));
			ind=1;
		}
		if(bookmarkDnevenRed!=null) {
			bookmarkDnevenRed.setText(paramS.get(19));
			ind=1;
		}		
		if(bookmarkNomSednicu2!=null) {
			String str = "";
			// The value at 20 must parse as a long, or Long.valueOf throws NumberFormatException.
			// Above 1, a fixed sentence citing the number one lower is written, so "5" gives 4. At
			// 1 or below the empty string is written, which clears the bookmark but still counts
			// as a write.
			if(Long.valueOf(paramS.get(20)) > 1)
			{
				Long s = Long.valueOf(paramS.get(20))-1;
			str = "Материјали за предложене тачке дневног реда благовремено су Вам достављени, као и " +
						"записник " +s + " седнице Одбора." + "\n";	
			}
			bookmarkNomSednicu2.setText(str);
			ind=1;
		}		
		if(bookmarkNomZala!=null) {
			bookmarkNomZala.setText(paramS.get(21));
			ind=1;
		}
		if(bookmarkTelNom!=null) {
			bookmarkTelNom.setText(paramS.get(22));
			ind=1;
		}
		if(bookmarkPredsedat!=null) {
			bookmarkPredsedat.setText(paramS.get(23));
			ind=1;
		}

		if (ind == 1) {
			ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
			if (origForm == 10) {
				docFromDB.save(dstStream, 10);
			} else if (origForm == 20) {
				docFromDB.save(dstStream, 20);
			}
			barray = dstStream.toByteArray();
		}
		return barray;
	}

	// read custom properties from document as bytearray
	public HashMap<String, Object> getCustomProps(byte[] fileContent) throws Exception {

		// this is the return object
		HashMap<String, Object> tmpProps = new HashMap<String, Object>();

		// read the bytearray in
		Document doc = new Document(new ByteArrayInputStream(fileContent));

		// get custom document properties:
		CustomDocumentProperties props = doc.getCustomDocumentProperties();

		// populate the return object:
		for (DocumentProperty dProp : props) {
			// Values go into the map as the objects the properties hold, so callers must cast them
			// by property type.
			tmpProps.put(dProp.getName(), dProp.getValue());
			// The guard skips building the String.valueOf arguments when debug logging is off.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(dProp.getName());
				LOGGER.debug(String.valueOf(dProp.getValue()));
				LOGGER.debug(String.valueOf(dProp.getType()));
			}
		}
		
		return tmpProps;
	}
	
	// read custom properties from document at a filesystem path
	public HashMap<String, Object> getCustomProps(String pathToFile) throws Exception {
		// Reads the whole file into memory through FileUtils and hands the bytes to the byte-array
		// overload.
		return getCustomProps(FileUtils.getBytesFromFile(new File(pathToFile)));
	}

	// only string properties at this moment:
	public byte[] setCustomProps(byte[] fileContent, String prop, String value) throws Exception {
		// Only a String value can be written; the result is a new byte array built from the loaded
		// document.
		Document doc = new Document(new ByteArrayInputStream(fileContent));
		// get custom document properties:
		CustomDocumentProperties props = doc.getCustomDocumentProperties();

		// check if exists
		if(props.contains(prop)) {
			// An existing property of that name is removed first, so the new string value replaces
			// it whatever type the old one had.
			props.remove(prop);
		}
		// add prop/value pair
		props.add(prop, value);

		// write
		int origForm = doc.getOriginalLoadFormat();
		ByteArrayOutputStream dstStream = new ByteArrayOutputStream();
		// Unlike the bookmark setters, this saves in whatever format was loaded, not only 10 or
		// 20.
		doc.save(dstStream, origForm);

		return dstStream.toByteArray();
	}

	/**
	 * Works on fixed files on disk, adds one fixed property and saves under a second file name.
	 * Any exception is logged and not rethrown, so callers cannot tell whether it worked.
	 */
	public void setCustomProps() {
		try {
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("aaaaaaaaaaaa");
			}
			
			Document doc = new Document("/home/jdoe/Properties.doc");
			CustomDocumentProperties props = doc.getCustomDocumentProperties();
			props.add("proba 1", "666");
			// Save the modified file
			doc.save("/home/jdoe/Properties2.doc");
		} catch (Exception ex) {
			LOGGER.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Loads the license from a classpath resource with a fixed name through this class's loader
	 * and applies it. Only setBookmarks and setBookmarksReturnDoc call it before their edits.
	 */
	public void setLicense() throws Exception {
		License license = new License();
		String name = "Bullshit.iv";
		license.setLicense(getClass().getClassLoader().getResourceAsStream(name));
	}
}
