package com.jaldeza.ocr.dao;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * A stored file, indexed into its application as an attachment with the text extracted from it.
 */
@Entity
@Table(name = "files")
public class FilesNode {

	/**
	 * Indexed as fileId inside the prefix of whichever list embeds this file.
	 */
	@Id
	@Column(name = "id", nullable = false)
	@Field(name = "fileId")
	private Long id;

	/**
	 * Owned by the file field on the text side, so the join column is set there.
	 */
	@IndexedEmbedded
	@OneToMany(mappedBy = "file")
	private List<FilesTextNode> texts;
}
