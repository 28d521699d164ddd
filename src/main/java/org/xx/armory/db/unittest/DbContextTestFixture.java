package org.xx.armory.db.unittest;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicSessionFactory;

/**
 * Base of database tests: before each test a session factory over the data source the subclass
 * gives, after it the data source closed.
 */
public abstract class DbContextTestFixture
{
  private DataSource dataSource;
  private SessionFactory sessionFactory;

  protected abstract DataSource initDataSource()
    throws Exception;

  @Before
  public void setUpDbContext()
    throws Exception
  {
    dataSource = initDataSource();
    sessionFactory = new BasicSessionFactory(dataSource);
  }

  @After
  public void tearDownDbContext()
    throws Exception
  {
    if (dataSource instanceof AutoCloseable)
    {
      ((AutoCloseable) dataSource).close();
    }
  }

  protected SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }
}
