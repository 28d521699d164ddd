package org.xx.armory.junit;

import java.lang.reflect.Method;

import org.junit.Assert;

/**
 * Assertions beyond JUnit's own.
 */
public final class AssertHelper
{
  private AssertHelper()
  {
  }

  /**
   * Both arrays have the same length, and each pair of elements has equal values for every
   * property (getter without parameters) that type declares.
   */
  public static <T> void assertObjectArrayEquals(Class<T> type,
                                                 T[] expected,
                                                 T[] actual)
  {
    Assert.assertEquals("array length", expected.length, actual.length);
    for (int i = 0; i < expected.length; ++i)
    {
      for (Method getter : type.getDeclaredMethods())
      {
        if (getter.getParameterCount() == 0 && getter.getName().matches("(get|is)[A-Z].*"))
        {
          try
          {
            Assert.assertEquals("[" + i + "]." + getter.getName(), getter.invoke(expected[i]),
                                getter.invoke(actual[i]));
          }
          catch (ReflectiveOperationException e)
          {
            throw new IllegalArgumentException("Cannot read " + getter.getName(), e);
          }
        }
      }
    }
  }
}
