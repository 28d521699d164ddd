package org.xx.armory.db.impl;

/**
 * A pooled data source, as commons-dbcp2 provides it: set the driver class, URL, user name and
 * password, and close it when done.
 */
public class BasicDataSource
  extends org.apache.commons.dbcp2.BasicDataSource
{
}
