/*
 * Holds one factory for the persistence unit ocr and gives each thread its own EntityManager on
 * first use. begin, commit and rollback act on that thread's transaction, and after
 * closeConnection the next call builds a new manager.
 */
package com.jaldeza.system.db;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Persistence;

/**
 * One EntityManager per thread, kept until closeConnection().
 */
public class JPA {

	private static final JPA util = new JPA();

	private final EntityManagerFactory factory = Persistence.createEntityManagerFactory("ocr");
	private final ThreadLocal<EntityManager> entityManager = new ThreadLocal<>();

	public static JPA getUtil() {
		return util;
	}

	public EntityManager getEntityManager() {
		EntityManager em = entityManager.get();
		if (em == null) {
			em = factory.createEntityManager();
			entityManager.set(em);
		}
		return em;
	}

	public void begin() {
		getEntityManager().getTransaction().begin();
	}

	public void commit() {
		getEntityManager().getTransaction().commit();
	}

	// The jobs roll back after failures that may have happened outside a transaction.
	public void rollback() {
		EntityTransaction tx = getEntityManager().getTransaction();
		// Rolling back an inactive transaction would throw IllegalStateException.
		if (tx.isActive()) {
			tx.rollback();
		}
	}

	public void closeConnection() {
		EntityManager em = entityManager.get();
		if (em != null) {
			// Removed before close, so a failing close still leaves the thread without it.
			entityManager.remove();
			em.close();
		}
	}
}
