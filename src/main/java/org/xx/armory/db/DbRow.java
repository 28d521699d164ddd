/*
 * Wraps a result set so mappers read the current row by zero-based index; each getter adds one for
 * JDBC's one-based columns and rethrows SQLException as the unchecked DbException. The row never
 * moves by itself: the result set's owner calls next.
 */
package org.xx.armory.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The current row of a result set; columns count from 0.
 */
public final class DbRow
{
  private final ResultSet resultSet;

  public DbRow(ResultSet resultSet)
  {
    this.resultSet = resultSet;
  }

  public String getString(int index)
  {
    try
    {
      return resultSet.getString(index + 1);
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  /**
   * SQL NULL reads as 0.
   */
  public long getLong(int index)
  {
    try
    {
      return resultSet.getLong(index + 1);
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  public Integer getInteger(int index)
  {
    try
    {
      int value = resultSet.getInt(index + 1);
      // getInt gives 0 for SQL NULL, so wasNull, checked right after the read, tells a NULL apart
      // from a stored 0.
      return resultSet.wasNull() ? null : value;
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  public Date getDateTime(int index)
  {
    try
    {
      Timestamp value = resultSet.getTimestamp(index + 1);
      // Copied into a plain Date, dropping the Timestamp subtype; SQL NULL stays null.
      return value == null ? null : new Date(value.getTime());
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }
}
