/*
 * Contract for storing, reading, listing and deleting dictionary entries within a category, and
 * reading that category's last write time.
 */
package org.xx.armory.data;

import java.util.Date;

/**
 * Dictionaries scoped by category id.
 */
public interface DictProvider
{
  void put(int categoryId,
           DictItem item);

  DictItem get(int categoryId,
               String key);

  DictItem[] getAll(int categoryId);

  void delete(int categoryId,
              String key);

  Date getLastWriteTime(int categoryId);
}
