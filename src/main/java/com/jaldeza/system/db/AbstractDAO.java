package com.jaldeza.system.db;

public abstract class AbstractDAO<T extends PersistentEntity> {

	// Next value of the PostgreSQL sequence with that name
	protected long nextVal(String sequenceName) {
		// The cast makes PostgreSQL resolve the name, so an unknown sequence fails the query.
		Object value = JPA.getUtil().getEntityManager().createNativeQuery("Select nextval(cast(? as regclass))")
				.setParameter(1, sequenceName).getSingleResult();
		return ((Number) value).longValue();
	}
}
