/*
 * Marker interface with no methods; AbstractDAO's type parameter must implement it.
 */
package com.jaldeza.system.db;

public interface PersistentEntity {
}
