/*
 * Runs SQL on one pooled connection for the session's lifetime. Every query and update goes
 * through execute, which rewrites #name# placeholders to JDBC markers, prepares the statement,
 * binds parameters by name and hands the statement to a StatementWork that reads the result; the
 * statement is closed whatever happens. The constructor sets the connection's mode and close
 * resets it, so a session has to be closed after its last call.
 */
package org.xx.armory.db.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xx.armory.commons.MiscUtils;
import org.xx.armory.db.DbException;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.Session;

/**
 * A session over one connection. A read-write session turns autocommit off until it closes; a
 * read-only one marks the connection read-only until then. Closing hands the connection back as
 * it came: autocommit on, not read-only, and uncommitted changes rolled back.
 */
final class BasicSession
  implements Session
{
  /**
   * A placeholder is # followed by one or more letters, digits or underscores, then #; for example
   * #id# yields the name id.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("#(\\w+)#");

  private final Connection connection;
  private final boolean readonly;

  BasicSession(Connection connection,
               boolean readonly)
  {
    this.connection = connection;
    this.readonly = readonly;
    try
    {
      if (readonly)
      {
        connection.setReadOnly(true);
      }
      else
      {
        connection.setAutoCommit(false);
      }
    }
    catch (SQLException e)
    {
      // A connection that could not be put into the session's mode goes back to the pool instead
      // of staying open.
      MiscUtils.closeQuietly(connection);
      throw new DbException(e);
    }
  }

  @Override
  public int update(String sql,
                    Parameter... params)
  {
    return execute(sql, null, params, PreparedStatement::executeUpdate);
  }

  @Override
  public int update(String sql,
                    String keyColumns,
                    Parameter... params)
  {
    return execute(sql, keyColumns, params, statement -> {
      statement.executeUpdate();
      try (ResultSet keys = statement.getGeneratedKeys())
      {
        // Reads only the first column of the first generated-key row, as an int.
        return keys.next() ? keys.getInt(1) : 0;
      }
    });
  }

  @Override
  public <T> List<T> query(String sql,
                           Mapper<T> mapper,
                           Parameter... params)
  {
    return execute(sql, null, params, statement -> {
      List<T> result = new ArrayList<>();
      try (ResultSet resultSet = statement.executeQuery())
      {
        // One DbRow serves every row and always reads the current one, so a mapper has to copy out
        // what it needs instead of keeping the row.
        DbRow row = new DbRow(resultSet);
        while (resultSet.next())
        {
          result.add(mapper.execute(row));
        }
      }
      return result;
    });
  }

  @Override
  public <T> T queryRow(String sql,
                        Mapper<T> mapper,
                        Parameter... params)
  {
    // Maps every row before taking the first, so a large result is read in full.
    List<T> rows = query(sql, mapper, params);
    return rows.isEmpty() ? null : rows.get(0);
  }

  @Override
  public <T> T queryScalar(Class<T> type,
                           String sql,
                           Parameter... params)
  {
    // A value that is not of the given type fails with ClassCastException; null passes through.
    return type.cast(queryScalar(sql, params));
  }

  @Override
  public Object queryScalar(String sql,
                            Parameter... params)
  {
    return execute(sql, null, params, statement -> {
      try (ResultSet resultSet = statement.executeQuery())
      {
        return resultSet.next() ? resultSet.getObject(1) : null;
      }
    });
  }

  @Override
  public void commit()
  {
    try
    {
      connection.commit();
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  @Override
  public void close()
  {
    try
    {
      try
      {
        if (readonly)
        {
          connection.setReadOnly(false);
        }
        else
        {
          // Rolling back before turning autocommit on matters: under JDBC, switching autocommit on
          // inside a transaction commits it, which would keep the uncommitted work.
          connection.rollback();
          connection.setAutoCommit(true);
        }
      }
      finally
      {
        // In finally so the connection returns to the pool even when resetting it fails.
        connection.close();
      }
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  private interface StatementWork<R>
  {
    R run(PreparedStatement statement)
      throws SQLException;
  }

  /**
   * Turns each #name# of the SQL into a ?, binds it from the parameter of that name and runs the
   * work on the statement. keyColumns, when not null, asks the statement for generated keys.
   */
  private <R> R execute(String sql,
                        String keyColumns,
                        Parameter[] params,
                        StatementWork<R> work)
  {
    List<String> names = new ArrayList<>();
    StringBuilder jdbcSql = new StringBuilder();
    Matcher matcher = PLACEHOLDER.matcher(sql);
    while (matcher.find())
    {
      names.add(matcher.group(1));
      // The replacement "?" holds no $ or backslash, so it goes in literally; for example "A =
      // #id# OR B = #id#" becomes "A = ? OR B = ?" with names [id, id].
      matcher.appendReplacement(jdbcSql, "?");
    }
    matcher.appendTail(jdbcSql);

    // A keyColumns of "*" lets the driver report the key it generated; any other value is split on
    // commas into column names exactly as written, without trimming.
    try (PreparedStatement statement = keyColumns == null
                                         ? connection.prepareStatement(jdbcSql.toString())
                                         : "*".equals(keyColumns)
                                             ? connection.prepareStatement(jdbcSql.toString(),
                                                                           Statement.RETURN_GENERATED_KEYS)
                                             : connection.prepareStatement(jdbcSql.toString(),
                                                                           keyColumns.split(",")))
    {
      for (int i = 0; i < names.size(); ++i)
      {
        // Markers are bound from position 1 in the order they were found, so one parameter can
        // fill several markers.
        findParameter(params, names.get(i)).bind(statement, i + 1);
      }
      return work.run(statement);
    }
    catch (SQLException e)
    {
      throw new DbException(e);
    }
  }

  private static Parameter findParameter(Parameter[] params,
                                         String name)
  {
    for (Parameter param : params)
    {
      if (param.getName().equals(name))
      {
        return param;
      }
    }
    // Thrown inside the try, this is not caught as an SQLException and passes out unchanged after
    // the statement closes; when names repeat, the first matching parameter wins.
    throw new DbException("No parameter named " + name);
  }
}
