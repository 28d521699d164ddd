package org.xx.armory.db;

import java.util.List;

/**
 * A unit of work over one connection. SQL names its values as #name#; each is bound from the
 * parameter of that name, so their order does not matter, a name may occur more than once and a
 * parameter the SQL does not name is ignored. Failures are thrown as DbException.
 */
public interface Session
  extends AutoCloseable
{
  /**
   * Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed.
   */
  int update(String sql,
             Parameter... params);

  /**
   * Runs an INSERT and returns the key it generated, 0 when none; keyColumns names the key
   * columns, separated by commas, or is "*" for the key the database generated.
   */
  int update(String sql,
             String keyColumns,
             Parameter... params);

  <T> List<T> query(String sql,
                    Mapper<T> mapper,
                    Parameter... params);

  /**
   * The first row mapped, or null when there is none.
   */
  <T> T queryRow(String sql,
                 Mapper<T> mapper,
                 Parameter... params);

  /**
   * The first column of the first row, or null when there is none.
   */
  <T> T queryScalar(Class<T> type,
                    String sql,
                    Parameter... params);

  Object queryScalar(String sql,
                     Parameter... params);

  void commit();

  @Override
  void close();
}
