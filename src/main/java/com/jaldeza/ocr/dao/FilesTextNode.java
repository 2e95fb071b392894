/*
 * Maps one row of the files_text table, holding text extracted from a file, to a JPA entity that
 * Hibernate Search indexes. The text is indexed as a full-text field, and the link to its parent
 * file is marked so that changes here also reindex that file.
 */
package com.jaldeza.ocr.dao;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.search.annotations.Analyze;
import org.hibernate.search.annotations.ContainedIn;
import org.hibernate.search.annotations.Field;
import org.hibernate.search.annotations.Index;
import org.hibernate.search.annotations.Store;

@Entity
@Table(name = "files_text")
public class FilesTextNode {

    private static final long serialVersionUID = -625136388299076952L;

    /**
     * An allocation size of 1 makes each new id a separate call to the seq_files sequence.
     */
    @SequenceGenerator(name = "Files", sequenceName = "seq_files", allocationSize = 1)
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "Files")
    @Column(name = "id", nullable = false)
    private Long id;

    /**
     * The text is tokenized and stored in the index, and rows with null text get no index entry.
     */
    @Field(index = Index.YES, analyze = Analyze.YES, store = Store.YES, indexNullAs = Field.DO_NOT_INDEX_NULL)
    @Column(name = "content_text")
    private String contentText;

    /**
     * The file this text was extracted from, joined through id_files to its id column.
     */
    @ContainedIn
    @ManyToOne(targetEntity = FilesNode.class)
    @JoinColumn(name = "id_files", referencedColumnName = "id")
    FilesNode file;
    
    public FilesTextNode() {

    }

    public FilesTextNode(Long idFiles) {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
