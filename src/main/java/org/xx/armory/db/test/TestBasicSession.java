/*
 * Checks, against a MySQL table, that closing a session restores its pooled connection and
 * discards uncommitted work.
 */
package org.xx.armory.db.test;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;

/**
 * The pool holds a single connection, so every session and check below shares it.
 */
public class TestBasicSession
  extends DbContextTestFixture
{
  private BasicDataSource dataSource;

  @Override
  protected DataSource initDataSource()
    throws Exception
  {
    dataSource = new BasicDataSource();
    dataSource.setDriverClassName("com.mysql.jdbc.Driver");
    dataSource.setUrl("jdbc:mysql://127.0.0.1:3306/maven?characterEncoding=UTF-8");
    dataSource.setUsername("root");
    dataSource.setPassword("000000");
    // With one connection in the pool, the raw connection taken below is the very one the sessions
    // used, so its state shows what their close left behind.
    dataSource.setMaxTotal(1);
    return dataSource;
  }

  /**
   * Closing a session rolls back what it did not commit, and hands its connection back as it came:
   * autocommit on, not read-only.
   */
  @Test
  public void testCloseRestoresConnection()
    throws Exception
  {
    SessionFactory factory = getSessionFactory();
    try (Session session = factory.newSession())
    {
      // Clears category 99 and commits, so the final count starts from zero.
      session.update("DELETE FROM MY_DICT WHERE CATEGORY_ID = #id#",
                     factory.newParameter("id", ParameterType.INTEGER, 99).build());
      session.commit();
    }
    try (Session session = factory.newSession())
    {
      // The parameters come in a different order from the placeholders because binding is by name;
      // the session closes without commit, so this insert has to be rolled back.
      session.update("INSERT INTO MY_DICT (CATEGORY_ID, KEY1, ENABLED) VALUES (#id#, #key#, 1)",
                     factory.newParameter("key", ParameterType.STRING, "k").build(),
                     factory.newParameter("id", ParameterType.INTEGER, 99).build());
    }
    factory.newReadonlySession().close();

    // Closed before the next session opens, since the pool has no second connection to give.
    try (Connection connection = dataSource.getConnection())
    {
      Assert.assertTrue(connection.getAutoCommit());
      Assert.assertFalse(connection.isReadOnly());
    }
    try (Session session = factory.newReadonlySession())
    {
      // A count of 0 shows the uncommitted insert did not survive close.
      Assert.assertEquals(0L, ((Number) session.queryScalar("SELECT COUNT(*) FROM MY_DICT WHERE CATEGORY_ID = 99"))
                                .longValue());
    }
  }
}
