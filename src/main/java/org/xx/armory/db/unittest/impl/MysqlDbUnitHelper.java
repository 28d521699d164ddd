/*
 * Loads fixture rows into MySQL tables and reads query results back, each call on a connection of
 * its own. Callers first run loadMetaData for each table, which records its column names and an
 * empty row list, then readXml to collect row elements, then insertAll to write them. columns and
 * rows are keyed by table name and keep load order, which is also the order in which tables are
 * truncated and filled.
 */
package org.xx.armory.db.unittest.impl;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xx.armory.db.unittest.DbUnitHelper;

/**
 * DbUnitHelper for MySQL. Values are inserted as strings, which MySQL converts to the column's
 * type.
 */
public class MysqlDbUnitHelper
  implements DbUnitHelper
{
  private final DataSource dataSource;
  private final Map<String, List<String>> columns = new LinkedHashMap<>();
  private final Map<String, List<Element>> rows = new LinkedHashMap<>();

  public MysqlDbUnitHelper(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  /**
   * Sets the table's next AUTO_INCREMENT value to start; MySQL keeps no per-table maximum or step,
   * so those are not used.
   */
  public void resetSequence(String table,
                            long start,
                            long max,
                            long step)
    throws Exception
  {
    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement())
    {
      statement.execute("ALTER TABLE " + table + " AUTO_INCREMENT = " + start);
    }
  }

  @Override
  public void loadMetaData(String table)
    throws Exception
  {
    List<String> names = new ArrayList<>();
    // WHERE 1 = 0 returns no rows, yet the result's metadata still lists every column in table
    // order.
    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement();
         ResultSet resultSet = statement.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0"))
    {
      ResultSetMetaData metaData = resultSet.getMetaData();
      for (int i = 1; i <= metaData.getColumnCount(); ++i)
      {
        names.add(metaData.getColumnName(i));
      }
    }
    // Loading a table again replaces its columns and drops any rows already read for it.
    columns.put(table, names);
    rows.put(table, new ArrayList<>());
  }

  @Override
  public void readXml(String table,
                      InputStream stream)
    throws Exception
  {
    // The given stream is closed here, even when parsing fails.
    try (InputStream in = stream)
    {
      // getElementsByTagName matches elements named after the table at any depth, in document
      // order; rows.get finds a list only once loadMetaData has run for the table.
      NodeList nodes = DocumentBuilderFactory.newInstance()
                                             .newDocumentBuilder()
                                             .parse(in)
                                             .getElementsByTagName(table);
      for (int i = 0; i < nodes.getLength(); ++i)
      {
        rows.get(table).add((Element) nodes.item(i));
      }
    }
  }

  /**
   * Cleaning truncates, which also restarts the table's AUTO_INCREMENT past the rows inserted.
   */
  @Override
  public void insertAll(boolean clean)
    throws Exception
  {
    try (Connection connection = dataSource.getConnection();
         Statement statement = connection.createStatement())
    {
      for (Map.Entry<String, List<String>> table : columns.entrySet())
      {
        if (clean)
        {
          // Each table is truncated right before its own insert, so with clean set the tables are
          // emptied one at a time in load order.
          statement.execute("TRUNCATE TABLE " + table.getKey());
        }
        List<String> names = table.getValue();
        // For example, table T with columns ID and NAME gives INSERT INTO T (ID, NAME) VALUES (?,
        // ?).
        String sql = "INSERT INTO " + table.getKey() + " (" + String.join(", ", names) + ") VALUES ("
                       + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        try (PreparedStatement insert = connection.prepareStatement(sql))
        {
          for (Element row : rows.get(table.getKey()))
          {
            for (int i = 0; i < names.size(); ++i)
            {
              // A missing attribute binds NULL, while an empty attribute binds the empty string.
              insert.setString(i + 1, row.hasAttribute(names.get(i)) ? row.getAttribute(names.get(i)) : null);
            }
            // Each row is one statement execution, in the order readXml collected the rows.
            insert.executeUpdate();
          }
        }
      }
    }
  }

  @Override
  public Object[] executeQuery(String sql,
                               Object... params)
    throws Exception
  {
    // Reads every row, then keeps only the first.
    List<Object[]> result = executeQueryList(sql, params);
    return result.isEmpty() ? null : result.get(0);
  }

  @Override
  public List<Object[]> executeQueryList(String sql,
                                         Object... params)
    throws Exception
  {
    List<Object[]> result = new ArrayList<>();
    try (Connection connection = dataSource.getConnection();
         PreparedStatement statement = connection.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; ++i)
      {
        // Parameters bind by position, with params[0] going to the first ?.
        statement.setObject(i + 1, params[i]);
      }
      try (ResultSet resultSet = statement.executeQuery())
      {
        int count = resultSet.getMetaData().getColumnCount();
        while (resultSet.next())
        {
          Object[] row = new Object[count];
          for (int i = 0; i < count; ++i)
          {
            Object value = resultSet.getObject(i + 1);
            // Widening Integer and Short to Long lets callers compare any integer column with long
            // values; for example an INT 5 reads as 5L, while other types such as Long or
            // BigDecimal pass through unchanged.
            row[i] = value instanceof Integer || value instanceof Short ? ((Number) value).longValue() : value;
          }
          result.add(row);
        }
      }
    }
    return result;
  }
}
