/*
 * Stand-in for Aspose.Words' Bookmark, which no registry here serves. In a .docx it works on the
 * runs between w:bookmarkStart and the w:bookmarkEnd of the same id; in a .doc, on HWPF's range.
 * HWPF drops a .doc bookmark whose text is set to "", while the text itself is cleared.
 */
package com.aspose.words;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hwpf.HWPFDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Bookmark {

	static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	private Element start;
	private HWPFDocument doc;
	private org.apache.poi.hwpf.usermodel.Bookmark hwpf;

	Bookmark(Element start) {
		this.start = start;
	}

	Bookmark(HWPFDocument doc, org.apache.poi.hwpf.usermodel.Bookmark hwpf) {
		this.doc = doc;
		this.hwpf = hwpf;
	}

	public String getName() {
		return hwpf != null ? hwpf.getName() : start.getAttributeNS(W, "name");
	}

	public String getText() {
		if (hwpf != null) {
			return new org.apache.poi.hwpf.usermodel.Range(hwpf.getStart(), hwpf.getEnd(), doc).text();
		}
		StringBuilder text = new StringBuilder();
		for (Element run : runs()) {
			for (Node n = run.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (isW(n, "t") && n.getFirstChild() != null) {
					text.append(n.getFirstChild().getNodeValue());
				}
			}
		}
		return text.toString();
	}

	/**
	 * Setting "" on a .doc bookmark drops it here, unlike Aspose.Words, which keeps the emptied
	 * bookmark.
	 */
	public void setText(String text) {
		if (hwpf != null) {
			new org.apache.poi.hwpf.usermodel.Range(hwpf.getStart(), hwpf.getEnd(), doc).replaceText(text, false);
			return;
		}
		List<Element> runs = runs();
		Element run = start.getOwnerDocument().createElementNS(W, "w:r");
		Node format = runs.isEmpty() ? null : runs.get(0).getElementsByTagNameNS(W, "rPr").item(0);
		if (format != null) {
			run.appendChild(format.cloneNode(true));
		}
		Element t = start.getOwnerDocument().createElementNS(W, "w:t");
		t.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
		t.appendChild(start.getOwnerDocument().createTextNode(text));
		run.appendChild(t);
		for (Element old : runs) {
			old.getParentNode().removeChild(old);
		}
		start.getParentNode().insertBefore(run, start.getNextSibling());
	}

	// The runs in document order from the bookmark's start to its end
	private List<Element> runs() {
		List<Element> runs = new ArrayList<>();
		String id = start.getAttributeNS(W, "id");
		Node n = following(start);
		while (n != null && !(isW(n, "bookmarkEnd") && id.equals(((Element) n).getAttributeNS(W, "id")))) {
			if (isW(n, "r")) {
				runs.add((Element) n);
				n = following(n);
			} else {
				n = n.getFirstChild() != null ? n.getFirstChild() : following(n);
			}
		}
		return runs;
	}

	private static Node following(Node n) {
		while (n != null && n.getNextSibling() == null) {
			n = n.getParentNode();
		}
		return n == null ? null : n.getNextSibling();
	}

	private static boolean isW(Node n, String name) {
		return W.equals(n.getNamespaceURI()) && name.equals(n.getLocalName());
	}
}
