/*
 * Stand-in for Aspose.Words' BookmarkCollection, which no registry here serves: the bookmarks of a
 * .docx or .doc, none for an .rtf.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookmarkCollection implements Iterable<Bookmark> {

	private final List<Bookmark> bookmarks = new ArrayList<>();

	/**
	 * No bookmarks for an .rtf here, unlike Aspose.Words, which reads them.
	 */
	BookmarkCollection(Document document) {
		if (document.docx != null) {
			NodeList starts = ((org.w3c.dom.Document) document.docx.getDocument().getDomNode().getOwnerDocument())
					.getElementsByTagNameNS(Bookmark.W, "bookmarkStart");
			for (int i = 0; i < starts.getLength(); i++) {
				bookmarks.add(new Bookmark((Element) starts.item(i)));
			}
		} else if (document.doc != null) {
			for (int i = 0; i < document.doc.getBookmarks().getBookmarksCount(); i++) {
				bookmarks.add(new Bookmark(document.doc, document.doc.getBookmarks().getBookmark(i)));
			}
		}
	}

	// null where there is no bookmark of that name
	public Bookmark get(String name) {
		for (Bookmark bookmark : bookmarks) {
			if (bookmark.getName().equals(name)) {
				return bookmark;
			}
		}
		return null;
	}

	@Override
	public Iterator<Bookmark> iterator() {
		return bookmarks.iterator();
	}
}
