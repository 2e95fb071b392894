/*
 * Stand-in for Aspose.Words' DocumentProperty, which no registry here serves: one custom property.
 */
package com.aspose.words;

public class DocumentProperty {

	private final String name;
	private final Object value;

	DocumentProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	// The Java type of the value
	public String getType() {
		return value == null ? null : value.getClass().getSimpleName();
	}
}
