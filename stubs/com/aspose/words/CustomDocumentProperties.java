/*
 * Stand-in for Aspose.Words' CustomDocumentProperties, which no registry here serves. Document
 * writes these properties into the file when it is saved.
 */
package com.aspose.words;

import java.util.Iterator;
import java.util.Map;

public class CustomDocumentProperties implements Iterable<DocumentProperty> {

	final Map<String, Object> properties;

	CustomDocumentProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public boolean contains(String name) {
		return properties.containsKey(name);
	}

	public void remove(String name) {
		properties.remove(name);
	}

	/**
	 * Unlike Aspose.Words, returns no DocumentProperty.
	 */
	public void add(String name, String value) {
		properties.put(name, value);
	}

	@Override
	public Iterator<DocumentProperty> iterator() {
		return properties.entrySet().stream().map(e -> new DocumentProperty(e.getKey(), e.getValue())).iterator();
	}
}
