/*
 * Builds a DictItem from the first three columns of a row: key, value, then parent key.
 */
package org.xx.armory.data.impl;

import org.xx.armory.data.DictItem;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;

public class DictItemMapper
  implements Mapper<DictItem>
{
  @Override
  public DictItem execute(DbRow row)
  {
    return new DictItem(row.getString(0), row.getString(1), row.getString(2));
  }
}
