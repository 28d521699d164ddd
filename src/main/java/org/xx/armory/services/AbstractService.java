package org.xx.armory.services;

import org.xx.armory.db.SessionFactory;

/**
 * Base of the providers: holds the session factory they open their sessions from.
 */
public abstract class AbstractService
{
  private SessionFactory sessionFactory;

  public SessionFactory getSessionFactory()
  {
    return sessionFactory;
  }

  public void setSessionFactory(SessionFactory sessionFactory)
  {
    this.sessionFactory = sessionFactory;
  }
}
