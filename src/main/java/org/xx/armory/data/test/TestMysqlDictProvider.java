/*
 * Exercises MysqlDictProvider against a live MySQL database that initDataSource preloads with rows
 * from my_dict.xml. Each test builds a fresh provider wired to the fixture's session factory
 * before calling it. The expected values come from the loaded rows: category 1 holds keys 01 to
 * 05, with 04 already disabled, and category 2 holds a, b and c. Assertions on written rows bypass
 * the provider and read MY_DICT directly through the DbUnit helper.
 */
package org.xx.armory.data.test;

import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.impl.MysqlDictProvider;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.MysqlDbUnitHelper;
import org.xx.armory.services.ServiceException;

public class TestMysqlDictProvider
  extends DbContextTestFixture
{
  /**
   * Created in initDataSource and kept so that tests can query MY_DICT directly, outside the
   * provider.
   */
  private DbUnitHelper dbUnitHelper;

  @Override
  protected DataSource initDataSource()
    throws Exception
  {
    BasicDataSource ds = new BasicDataSource();
    ds.setDriverClassName("com.mysql.jdbc.Driver");
    // The characterEncoding=UTF-8 setting makes the connection send non-ASCII values, such as the
    // one in testPut1, as UTF-8.
    ds.setUrl("jdbc:mysql://127.0.0.1:3306/maven?" +
                "characterEncoding=UTF-8");
    ds.setUsername("root");
    ds.setPassword("000000");

    // The helper uses the same data source as the provider, so the rows it inserts are the ones
    // the tests read; they are loaded before the data source is returned.
    dbUnitHelper = new MysqlDbUnitHelper(ds);
    dbUnitHelper.loadMetaData("MY_DICT");
    dbUnitHelper.readXml("MY_DICT",
                         getClass().getResourceAsStream("my_dict.xml"));
    dbUnitHelper.insertAll(true);

    return ds;
  }

  @Test
  public void testGet()
  {
    MysqlDictProvider p = new MysqlDictProvider();
    // The provider opens its sessions from this factory, so it must be set before any call.
    p.setSessionFactory(getSessionFactory());

    DictItem item1 = p.get(1, "02");
    Assert.assertEquals(new DictItem("02", "VALUE2", null), item1);

    DictItem item2 = p.get(1, "03");
    Assert.assertEquals(new DictItem("03", "VALUE3", null), item2);

    DictItem item3 = p.get(1, "05");
    Assert.assertEquals(new DictItem("05", "VALUE5", null), item3);

    // Key 09 does not exist in category 1, so get returns null.
    DictItem item4 = p.get(1, "09");
    Assert.assertNull(item4);

    // Key 04 exists but is disabled, and get filters on ENABLED = 1.
    DictItem item5 = p.get(1, "04");
    Assert.assertNull(item5);

    // Keys are scoped by category, so c is looked up in category 2.
    DictItem item6 = p.get(2, "c");
    Assert.assertEquals(new DictItem("c", "Ans3", null), item6);
  }

  @Test
  public void testGetAll()
  {
    MysqlDictProvider p = new MysqlDictProvider();
    p.setSessionFactory(getSessionFactory());

    // Key 04 is missing because it is disabled; the rest arrive in key order.
    DictItem[] items1 = p.getAll(1);
    Assert.assertArrayEquals(new DictItem[]
                               {
                                 new DictItem("01", "VALUE1", null),
                                 new DictItem("02", "VALUE2", null),
                                 new DictItem("03", "VALUE3", null),
                                 new DictItem("05", "VALUE5", null),
                               },
                             items1);
  }

  @Test
  public void testDelete()
    throws Exception
  {
    MysqlDictProvider p = new MysqlDictProvider();
    p.setSessionFactory(getSessionFactory());

    // After the soft delete, all five rows of category 1 must still be present.
    p.delete(1, "02");

    // Numeric columns come back as Long, which is why the expected arrays use 1L and 0L.
    List<Object[]> rows1 =
      dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, KEY1, VALUE, PARENT_KEY, " +
                                      "ENABLED, LAST_WRITE_TIME \n" +
                                      "FROM MY_DICT\n" +
                                      "WHERE CATEGORY_ID = ?",
                                    1L);
    Assert.assertNotNull(rows1);
    Assert.assertEquals(5L,
                        rows1.size());
    Assert.assertArrayEquals(new Object[]{1L,
                               "01",
                               "VALUE1",
                               null,
                               1L,
                               DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3)
                                            .getTime()},
                             rows1.get(0));
    // Row 02 now has ENABLED 0 while its LAST_WRITE_TIME is unchanged, since delete only updates
    // ENABLED.
    Assert.assertArrayEquals(new Object[]{1L,
                               "02",
                               "VALUE2",
                               null,
                               0L,
                               DateTimeUtils.createLocalDate(2014, 9, 23, 11, 3, 3)
                                            .getTime()},
                             rows1.get(1));
    Assert.assertArrayEquals(new Object[]{1L,
                               "03",
                               "VALUE3",
                               null,
                               1L,
                               DateTimeUtils.createLocalDate(2014, 9, 23, 11, 4, 3)
                                            .getTime()},
                             rows1.get(2));
    // Row 04 was disabled in the loaded data, not by this test.
    Assert.assertArrayEquals(new Object[]{1L,
                               "04",
                               "VALUE4",
                               null,
                               0L,
                               DateTimeUtils.createLocalDate(2014, 9, 23, 11, 5, 3)
                                            .getTime()},
                             rows1.get(3));
    Assert.assertArrayEquals(new Object[]{1L,
                               "05",
                               "VALUE5",
                               null,
                               1L,
                               DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3)
                                            .getTime()},
                             rows1.get(4));
  }

  @Test
  public void testGetLastWriteTime()
  {
    MysqlDictProvider p = new MysqlDictProvider();
    p.setSessionFactory(getSessionFactory());

    // Each result is the largest LAST_WRITE_TIME among the category's rows; for category 1 that is
    // row 05's time, one minute after row 04.
    Date r1 = p.getLastWriteTime(1);
    Date r2 = p.getLastWriteTime(2);
    Date r3 = p.getLastWriteTime(3);

    Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 6, 3)
                                     .getTime(),
                        r1);
    Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 11, 2, 3)
                                     .getTime(),
                        r2);
    // Category 3's latest stamp is a year earlier than those of categories 1 and 2.
    Assert.assertEquals(DateTimeUtils.createLocalDate(2013, 9, 23, 11, 2, 3)
                                     .getTime(),
                        r3);
  }

  @Test
  public void testPut1()
    throws Exception
  {
    MysqlDictProvider p = new MysqlDictProvider();
    p.setSessionFactory(getSessionFactory());

    // The key " D " is trimmed to "D" before insertion, adding a fourth row to category 2.
    p.put(2, new DictItem(" D ", "Answer 4啊", null));

    List<Object[]> rows1 =
      dbUnitHelper.executeQueryList("SELECT CATEGORY_ID, KEY1, VALUE, PARENT_KEY, " +
                                      "ENABLED \n" +
                                      "FROM MY_DICT\n" +
                                      "WHERE CATEGORY_ID = ?",
                                    2L);
    Assert.assertNotNull(rows1);
    // Only the first three rows are compared: they are the loaded rows a, b and c, which the
    // insert must leave untouched.
    Assert.assertEquals(4L,
                        rows1.size());
    Assert.assertArrayEquals(new Object[]{2L,
                               "a",
                               "Ans1",
                               null,
                               1L},
                             rows1.get(0));
    Assert.assertArrayEquals(new Object[]{2L,
                               "b",
                               "Ans2",
                               null,
                               1L},
                             rows1.get(1));
    Assert.assertArrayEquals(new Object[]{2L,
                               "c",
                               "Ans3",
                               null,
                               1L},
                             rows1.get(2));
  }

  @Test
  public void testPut2()
    throws Exception
  {
    MysqlDictProvider p = new MysqlDictProvider();
    p.setSessionFactory(getSessionFactory());

    try
    {
      // " A " trims to "A" in category 2, which already holds "a"; the test expects the database
      // to reject the insert and put to rethrow that failure as ServiceException.
      p.put(2, new DictItem(" A ", "Ans1", null));
      Assert.fail("Exception should be thrown");
    }
    catch (ServiceException e)
    {
      // Prints the root cause so that the database's own error message shows in the output.
      System.out.println("caught exception: " +
                           ExceptionUtils.getRootCauseMessage(e));
    }
  }
}
