package org.xx.armory.commons;

import org.apache.commons.lang3.StringUtils;

/**
 * Argument checks.
 */
public final class Validators
{
  private Validators()
  {
  }

  /**
   * Throws IllegalArgumentException when value is null, empty or only whitespace.
   */
  public static void notBlank(String value,
                              String name)
  {
    if (StringUtils.isBlank(value))
    {
      throw new IllegalArgumentException(name + " cannot be blank");
    }
  }
}
