package org.xx.armory.db;

/**
 * A failure of the database behind a session; the cause is the driver's exception, if any.
 */
public class DbException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public DbException(Throwable cause)
  {
    super(cause);
  }

  public DbException(String message)
  {
    super(message);
  }
}
