/*
 * Maps an event row to the file rows whose id_event points at it, so an entity embedding events,
 * as ApplicationTree does, indexes their attachments.
 */
package com.jaldeza.ocr.dao;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.search.annotations.IndexedEmbedded;

/**
 * An event of an application, with files attached to it.
 */
@Entity
@Table(name = "event")
public class EventNode {

	@Id
	@Column(name = "id", nullable = false)
	private Long id;

	/**
	 * Joined on files.id_event, not id_application.
	 */
	@IndexedEmbedded
	@OneToMany
	@JoinColumn(name = "id_event")
	private List<FilesNode> attachments;
}
