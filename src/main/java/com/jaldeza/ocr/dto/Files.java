/*
 * A mutable holder for a file's data and metadata, with no checks in any setter.
 */
package com.jaldeza.ocr.dto;

public class Files {

	private Long id;
	private String name;
	private String contentType;
	/**
	 * Kept by reference: setFileContent stores the caller's array and getFileContent returns that
	 * same array, so later changes to it show through.
	 */
	private byte[] fileContent;
	private String fileExtension;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	public void setFileContent(byte[] fileContent) {
		this.fileContent = fileContent;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
