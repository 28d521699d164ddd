package org.xx.armory.db.impl;

import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

/**
 * Maps the first column of a row to a String.
 */
public class BuiltinStringMapper
  implements Mapper<String>
{
  @Override
  public String execute(DbRow row)
  {
    return row.getString(0);
  }
}
