/*
 * Stand-in for Aspose.Words' Range, which no registry here serves: the bookmarks of a Document.
 */
package com.aspose.words;

public class Range {

	private final Document document;

	Range(Document document) {
		this.document = document;
	}

	public BookmarkCollection getBookmarks() {
		return new BookmarkCollection(document);
	}
}
