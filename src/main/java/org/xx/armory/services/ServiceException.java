package org.xx.armory.services;

/**
 * A failure of a service call.
 */
public class ServiceException
  extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ServiceException(Throwable cause)
  {
    super(cause);
  }
}
