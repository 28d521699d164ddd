package org.xx.armory.commons;

/**
 * Small helpers shared by the providers.
 */
public final class MiscUtils
{
  private MiscUtils()
  {
  }

  /**
   * Closes a session, result set, statement or connection, swallowing any failure; null is
   * ignored.
   */
  public static void closeQuietly(AutoCloseable closeable)
  {
    if (closeable == null)
    {
      return;
    }
    try
    {
      closeable.close();
    }
    catch (Exception ignored)
    {
      // Closing is best effort.
    }
  }
}
