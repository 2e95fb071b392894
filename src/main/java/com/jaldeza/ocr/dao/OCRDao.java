/*
 * Finds files that still need text extraction and records the results, using native SQL whose
 * table and key column names come from the caller. findFilesForOCR left-joins the file table to
 * the text table and keeps only files with no text row, oldest date_reg first. saveExtractedText
 * inserts one text row per processed file, and that row keeps the file out of later searches.
 * Database errors are wrapped in DbErrorException.
 */
package com.jaldeza.ocr.dao;

import com.jaldeza.system.db.AbstractDAO;
import com.jaldeza.system.db.JPA;
import com.jaldeza.system.db.PersistentEntity;
import com.jaldeza.system.exceptions.DbErrorException;

import java.util.Date;
import java.util.List;

import javax.persistence.Query;

public class OCRDao extends AbstractDAO<PersistentEntity> {

    // Returns up to 50 files that have no row in the extracted-text table yet, or null if there are none
    public List<Object[]> findFilesForOCR(String fileTable, String fileContent, String fileId, String fileTextTable, String fileTextFK) throws DbErrorException {
    	// Each result row is {id, filename, content_type, content}, in that order; filename,
    	// content_type and date_reg are fixed column names in every file table.
    	String queryString = new StringBuilder("Select f.").append(fileId).append(", f.filename, f.content_type, f.").append(fileContent)
    			.append(" from ").append(fileTable).append(" f Left Outer Join ").append(fileTextTable).append(" ft on f.").append(fileId)
    			.append("=ft.").append(fileTextFK).append(" where ft.").append(fileTextFK).append(" is null order by f.date_reg").toString();
    	try {
    		Query resQuery = JPA.getUtil().getEntityManager().createNativeQuery(queryString).setMaxResults(50);
    		List<Object[]> results = resQuery.getResultList();
    		// An empty result falls through to return null, not an empty list.
    		if (!results.isEmpty())
    			return results;
    	} catch (Exception e) {
    		throw new DbErrorException("Възникна грешка в метода findFilesForOCR!", e);
    	}
        return null;
    }
    
    public long saveExtractedText(String contentText, Long fileId, int status, String fileTextTable, String fileTextFK, String errorText) throws DbErrorException {
    	Query insertQuery = JPA.getUtil().getEntityManager().createNativeQuery(new StringBuilder("Insert into ").append(fileTextTable).append(" (ID, ").append(fileTextFK)
    			.append(", CONTENT_TEXT, STATUS, STATUS_DATE, ERROR_TEXT)").append(" VALUES (?, ?, ?, ?, ?, ?)").toString());
    	try {
    		// The id is taken from seq_files_text before the insert so it can be returned to the
    		// caller.
    		long id = nextVal("seq_files_text");
    		insertQuery.setParameter(1, id);
    		insertQuery.setParameter(2, fileId);
    		insertQuery.setParameter(3, contentText);
    		insertQuery.setParameter(4, status);
    		// STATUS_DATE is the time of the insert, from the application's clock rather than the
    		// database's.
    		insertQuery.setParameter(5, new Date());
    		insertQuery.setParameter(6, errorText);
    		insertQuery.executeUpdate();
    		return id;
    	} catch (Exception e) {
    		throw new DbErrorException("Възникна грешка в мретода saveExtractedText", e);
    	}
    }

}
