package org.xx.armory.db;

/**
 * Turns one result row into an object.
 */
public interface Mapper<T>
{
  T execute(DbRow row);
}
