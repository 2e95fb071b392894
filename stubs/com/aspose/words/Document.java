/*
 * Stand-in for Aspose.Words' Document, which no registry here serves. It hands the work on to
 * Apache POI: XWPF for .docx (load format 20), HWPF and HPSF for .doc (10), and to the JDK's RTF
 * kit for the text of .rtf (30). Read-only protection is written for .docx only: HWPF cannot
 * write it into a .doc.
 */
package com.aspose.words;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

public class Document {

	private final int loadFormat;
	final XWPFDocument docx;
	final HWPFDocument doc;
	private DefaultStyledDocument rtf;
	private CustomDocumentProperties customProperties;

	public Document(String path) throws Exception {
		this(new ByteArrayInputStream(Files.readAllBytes(Paths.get(path))));
	}

	public Document(InputStream stream) throws Exception {
		byte[] bytes = stream.readAllBytes();
		FileMagic magic = FileMagic.valueOf(bytes);
		docx = magic == FileMagic.OOXML ? new XWPFDocument(new ByteArrayInputStream(bytes)) : null;
		doc = magic == FileMagic.OLE2 ? new HWPFDocument(new ByteArrayInputStream(bytes)) : null;
		if (magic == FileMagic.RTF) {
			rtf = new DefaultStyledDocument();
			new RTFEditorKit().read(new ByteArrayInputStream(bytes), rtf, 0);
		} else if (docx == null && doc == null) {
			throw new IllegalArgumentException("Aspose.Words stand-in: not a .doc, .docx or .rtf document");
		}
		loadFormat = docx != null ? 20 : doc != null ? 10 : 30;
	}

	public int getOriginalLoadFormat() {
		return loadFormat;
	}

	public String getText() throws Exception {
		if (docx != null) {
			return new XWPFWordExtractor(docx).getText();
		}
		if (doc != null) {
			return new WordExtractor(doc).getText();
		}
		return rtf.getText(0, rtf.getLength());
	}

	public Range getRange() {
		return new Range(this);
	}

	public CustomDocumentProperties getCustomDocumentProperties() {
		if (customProperties == null) {
			Map<String, Object> properties = new LinkedHashMap<>();
			if (docx != null) {
				for (CTProperty p : docx.getProperties().getCustomProperties().getUnderlyingProperties().getPropertyList()) {
					properties.put(p.getName(), p.isSetLpwstr() ? p.getLpwstr() : p.isSetI4() ? (Object) p.getI4()
							: p.isSetBool() ? (Object) p.getBool() : p.isSetR8() ? (Object) p.getR8() : null);
				}
			} else if (doc != null) {
				if (doc.getDocumentSummaryInformation() == null) {
					doc.createInformationProperties();
				}
				CustomProperties stored = doc.getDocumentSummaryInformation().getCustomProperties();
				properties = stored != null ? stored : new CustomProperties();
			}
			customProperties = new CustomDocumentProperties(properties);
		}
		return customProperties;
	}

	// Only type 3, read-only
	public void protect(int type, String password) {
		if (type != 3) {
			throw new UnsupportedOperationException("Aspose.Words stand-in: only read-only protection (3)");
		}
		if (docx != null) {
			// Aspose.Words also protects a .doc; this stub leaves a document loaded as .doc or
			// .rtf unprotected and raises no error.
			docx.enforceReadonlyProtection(password, HashAlgorithm.sha512);
		}
	}

	// 10 writes .doc, 20 writes .docx; the stand-in cannot convert between them
	public void save(OutputStream stream, int saveFormat) throws Exception {
		if (saveFormat != loadFormat || rtf != null) {
			throw new UnsupportedOperationException("Aspose.Words stand-in: saves .doc and .docx in the format they were loaded in");
		}
		if (customProperties != null && docx != null) {
			POIXMLProperties.CustomProperties target = docx.getProperties().getCustomProperties();
			target.getUnderlyingProperties().setPropertyArray(new CTProperty[0]);
			for (DocumentProperty p : customProperties) {
				Object value = p.getValue();
				if (value instanceof Integer) {
					target.addProperty(p.getName(), (Integer) value);
				} else if (value instanceof Boolean) {
					target.addProperty(p.getName(), (Boolean) value);
				} else if (value instanceof Double) {
					target.addProperty(p.getName(), (Double) value);
				} else {
					target.addProperty(p.getName(), String.valueOf(value));
				}
			}
		} else if (customProperties != null) {
			doc.getDocumentSummaryInformation().setCustomProperties((CustomProperties) customProperties.properties);
		}
		if (docx != null) {
			docx.write(stream);
		} else {
			doc.write(stream);
		}
	}

	public void save(String path) throws Exception {
		try (OutputStream stream = new FileOutputStream(path)) {
			// Aspose.Words picks the save format from the extension, such as .rtf or .pdf. This
			// stub gives format 10 to every name not ending in .docx, so a document loaded as .doc
			// is written as .doc whatever the name.
			save(stream, path.toLowerCase().endsWith(".docx") ? 20 : 10);
		}
	}
}
