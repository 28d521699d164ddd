package org.xx.armory.db;

import javax.sql.DataSource;

/**
 * Opens sessions over a data source and builds their parameters.
 */
public interface SessionFactory
{
  /**
   * A session whose changes take effect only at commit(); closing it uncommitted rolls them
   * back.
   */
  Session newSession();

  /**
   * A session for queries only.
   */
  Session newReadonlySession();

  default Parameter.Builder newParameter(String name,
                                         ParameterType type,
                                         Object value)
  {
    return new Parameter.Builder(name, type, value);
  }

  DataSource getDataSource();
}
