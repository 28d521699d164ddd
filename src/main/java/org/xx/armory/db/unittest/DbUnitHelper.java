package org.xx.armory.db.unittest;

import java.io.InputStream;
import java.util.List;

/**
 * Loads fixture rows into tables and reads tables back, bypassing the code under test.
 */
public interface DbUnitHelper
{
  /**
   * Reads the columns of a table; rows are loaded and inserted only for such tables.
   */
  void loadMetaData(String table)
    throws Exception;

  /**
   * Reads the rows of a table from XML: each element named after the table is a row, each of its
   * attributes a column value; a column without an attribute is NULL.
   */
  void readXml(String table,
               InputStream stream)
    throws Exception;

  /**
   * Inserts the rows read, emptying the loaded tables first when clean is true.
   */
  void insertAll(boolean clean)
    throws Exception;

  /**
   * The first row of a query, or null when there is none. Integer columns come back as Long.
   */
  Object[] executeQuery(String sql,
                        Object... params)
    throws Exception;

  List<Object[]> executeQueryList(String sql,
                                  Object... params)
    throws Exception;
}
