package com.jaldeza.system;

import com.jaldeza.system.db.JPA;
import com.jaldeza.system.exceptions.DbErrorException;

import java.util.Date;

import javax.persistence.EntityManager;

public abstract class BaseSystemData {

	/**
	 * The text of item code of classification codeClassif, in language lang, valid on date. It runs
	 * on an EntityManager of its own, so it also works while Hibernate Search builds a document
	 * inside another transaction's commit.
	 */
	public String decodeItem(Long codeClassif, Long code, Long lang, Date date, Long dop) throws DbErrorException {
		// This manager is not the thread's one from JPA, so it is closed here in every case.
		EntityManager em = JPA.getUtil().getEntityManager().getEntityManagerFactory().createEntityManager();
		try {
			// An item is valid from date_from, inclusive, up to date_to, exclusive; a null date_to
			// never ends. No valid row, or more than one, makes getSingleResult throw, and the
			// caller gets a DbErrorException.
			return (String) em.createNativeQuery("Select tekst from classif_item where code_classif = ? and code = ? and lang = ?"
					+ " and date_from <= ? and (date_to is null or date_to > ?)")
					.setParameter(1, codeClassif).setParameter(2, code).setParameter(3, lang)
					.setParameter(4, date).setParameter(5, date).getSingleResult();
		} catch (Exception e) {
			throw new DbErrorException("Възникна грешка в метода decodeItem!", e);
		} finally {
			em.close();
		}
	}
}
