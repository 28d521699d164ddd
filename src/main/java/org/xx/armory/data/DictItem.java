/*
 * Immutable dictionary entry compared by value: two items are equal when key, value and parent key
 * all match, with nulls compared as equal, and the hash is built from the same three fields, so
 * items behave consistently as map keys and in sets.
 */
package org.xx.armory.data;

import java.util.Objects;

/**
 * One entry of a dictionary: a key, its value and the key of its parent entry, if any.
 */
public final class DictItem
{
  private final String key;
  private final String value;
  private final String parentKey;

  public DictItem(String key,
                  String value,
                  String parentKey)
  {
    this.key = key;
    this.value = value;
    this.parentKey = parentKey;
  }

  public String getKey()
  {
    return key;
  }

  public String getValue()
  {
    return value;
  }

  public String getParentKey()
  {
    return parentKey;
  }

  @Override
  public boolean equals(Object obj)
  {
    // A null argument fails this test, so equals(null) is false.
    if (!(obj instanceof DictItem))
    {
      return false;
    }
    DictItem other = (DictItem) obj;
    return Objects.equals(key, other.key)
             && Objects.equals(value, other.value)
             && Objects.equals(parentKey, other.parentKey);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(key, value, parentKey);
  }
}
