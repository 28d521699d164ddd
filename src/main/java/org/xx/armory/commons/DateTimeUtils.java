package org.xx.armory.commons;

import java.util.Calendar;

/**
 * Builds calendars in the local time zone.
 */
public final class DateTimeUtils
{
  private DateTimeUtils()
  {
  }

  /**
   * Midnight of the given day; month counts from 1.
   */
  public static Calendar createLocalDate(int year,
                                         int month,
                                         int day)
  {
    return createLocalDate(year, month, day, 0, 0, 0);
  }

  /**
   * The given local time with milliseconds 0; month counts from 1.
   */
  public static Calendar createLocalDate(int year,
                                         int month,
                                         int day,
                                         int hour,
                                         int minute,
                                         int second)
  {
    Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar;
  }
}
