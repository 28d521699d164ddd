package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;

/**
 * Opens each session on a connection of its own, taken from the data source and handed back to it
 * when the session closes.
 */
public class BasicSessionFactory
  implements SessionFactory
{
  private final DataSource dataSource;

  public BasicSessionFactory(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  @Override
  public Session newSession()
  {
    return new BasicSession(getConnection(), false);
  }

  @Override
  public Session newReadonlySession()
  {
    return new BasicSession(getConnection(), true);
  }

  @Override
  public DataSource getDataSource()
  {
    return dataSource;
  }

  private Connection getConnection()
  {
    try
    {
      return dataSource.getConnection();
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }
}
