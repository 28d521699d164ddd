package org.xx.armory.data.test;

import java.sql.Connection;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.impl.OracleDictProvider;
import org.xx.armory.db.DbException;
import org.xx.armory.db.Session;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;

/**
 * Runs OracleDictProvider against H2 in Oracle mode, which stands in for Oracle, loaded with the
 * Oracle schema and the rows below. Keys compare case-sensitively there.
 */
public class TestOracleDictProvider
  extends DbContextTestFixture
{
  @Override
  protected DataSource initDataSource()
    throws Exception
  {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName("org.h2.Driver");
    ds.setUrl("jdbc:h2:mem:oracle_dict;MODE=Oracle;DB_CLOSE_DELAY=-1");
    ds.setUsername("sa");
    ds.setPassword("");

    try (Connection connection = ds.getConnection();
         Statement statement = connection.createStatement())
    {
      statement.execute("DROP ALL OBJECTS");
      statement.execute("RUNSCRIPT FROM 'classpath:/schema/oracle.sql'");
      statement.execute("INSERT INTO MY_DICT (CATEGORY_ID, \"KEY\", \"VALUE\", \"ENABLED\", LAST_WRITE_TIME) VALUES\n" +
                          "(1, 'b', 'Bee', 1, TIMESTAMP '2014-09-23 11:02:03'),\n" +
                          "(1, 'a', 'Ant', 1, TIMESTAMP '2014-09-23 11:03:03'),\n" +
                          "(1, 'c', 'Cat', 0, TIMESTAMP '2014-09-23 11:04:03')");
    }
    return ds;
  }

  /**
   * The key is stored lowercased and trimmed; a key the category holds fails as thrown, not wrapped.
   */
  @Test
  public void testPut()
  {
    OracleDictProvider p = new OracleDictProvider();
    p.setSessionFactory(getSessionFactory());

    p.put(1, new DictItem(" D ", "Dog", "a"));
    Assert.assertEquals(new DictItem("d", "Dog", "a"), p.get(1, "d"));

    try
    {
      p.put(1, new DictItem("a", "Another ant", null));
      Assert.fail("Exception should be thrown");
    }
    catch (DbException e)
    {
      Assert.assertEquals(new DictItem("a", "Ant", null), p.get(1, "a"));
    }
  }

  /**
   * The key is lowercased before the lookup; a disabled or missing key gives null.
   */
  @Test
  public void testGet()
  {
    OracleDictProvider p = new OracleDictProvider();
    p.setSessionFactory(getSessionFactory());

    Assert.assertEquals(new DictItem("b", "Bee", null), p.get(1, "B"));
    Assert.assertNull(p.get(1, "c"));
    Assert.assertNull(p.get(1, "z"));
  }

  @Test
  public void testGetAll()
  {
    OracleDictProvider p = new OracleDictProvider();
    p.setSessionFactory(getSessionFactory());

    Assert.assertArrayEquals(new DictItem[]{new DictItem("a", "Ant", null), new DictItem("b", "Bee", null)},
                             p.getAll(1));
  }

  /**
   * The key is lowercased and trimmed; the row stays, disabled.
   */
  @Test
  public void testDelete()
  {
    OracleDictProvider p = new OracleDictProvider();
    p.setSessionFactory(getSessionFactory());

    p.delete(1, " A ");

    Assert.assertNull(p.get(1, "a"));
    try (Session session = getSessionFactory().newReadonlySession())
    {
      Object enabled = session.queryScalar("SELECT \"ENABLED\" FROM MY_DICT WHERE CATEGORY_ID = 1 AND \"KEY\" = 'a'");
      Assert.assertEquals(0, ((Number) enabled).intValue());
    }
  }

  /**
   * The disabled row "c" holds the latest write; an empty category gives null.
   */
  @Test
  public void testGetLastWriteTime()
  {
    OracleDictProvider p = new OracleDictProvider();
    p.setSessionFactory(getSessionFactory());

    Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 4, 3).getTime(), p.getLastWriteTime(1));
    Assert.assertNull(p.getLastWriteTime(2));
  }
}
