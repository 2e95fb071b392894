package com.jaldeza.ocr.dao;

import com.jaldeza.ocr.search.ClassifBridge;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.FieldBridge;
import org.hibernate.search.annotations.Indexed;
import org.hibernate.search.annotations.IndexedEmbedded;
import org.hibernate.search.annotations.Parameter;

/**
 * An application with the files attached to it and to its events, as the full-text index holds it.
 */
@Indexed
@Entity
@Table(name = "application")
public class ApplicationTree {

	/**
	 * The key is the application's id, which event and file rows refer to through their
	 * id_application column.
	 */
	@Id
	@Column(name = "id", nullable = false)
	private Long id;

	// Indexed by the label of the code in classification 1
	@Column(name = "status")
	@Field
	@FieldBridge(impl = ClassifBridge.class, params = @Parameter(name = "codeClassif", value = "1"))
	private Long status;

	/**
	 * Indexed under the prefix attachments, so text on files of the application is searched as
	 * attachments.texts.contentText. Files reached only through an event are not under that
	 * prefix.
	 */
	@IndexedEmbedded
	@OneToMany
	@JoinColumn(name = "id_application")
	private List<FilesNode> attachments;

	/**
	 * Files on events land under events.attachments.texts.contentText instead.
	 */
	@IndexedEmbedded
	@OneToMany
	@JoinColumn(name = "id_application")
	private List<EventNode> events;
}
