/*
 * Stores dictionary entries, grouped by integer category, in the MY_DICT table of a MySQL
 * database, using the session factory inherited from AbstractService. Each method opens its own
 * session, builds named parameters that fill the #name# placeholders in its SQL, runs one
 * statement and closes the session in a finally block. Writes use a writable session and commit,
 * while reads use a read-only session and map rows through DictItemMapper. Keys are lowercased by
 * get and delete before matching, and rows are never removed, only disabled.
 */
package org.xx.armory.data.impl;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.data.DictItem;
import org.xx.armory.data.DictProvider;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.services.AbstractService;
import org.xx.armory.services.ServiceException;

public class MysqlDictProvider
  extends AbstractService
  implements DictProvider
{
  private Log log = LogFactory.getLog(MysqlDictProvider.class);

  @Override
  public final void put(int categoryId,
                        DictItem item)
  {
    // New rows always start enabled, and the placeholder names must match the names given to
    // newParameter below.
    String sql = "INSERT INTO MY_DICT (CATEGORY_ID, KEY1, VALUE,\n" +
                   "ENABLED, PARENT_KEY, LAST_WRITE_TIME)\n" +
                   "VALUES(#category_id#, #key#, #value#, 1, #parent_key#, #last_write_time#)";
    Session session = getSessionFactory().newSession();
    Parameter paramCategoryId = getSessionFactory().newParameter("category_id", ParameterType.INTEGER, categoryId)
                                                   .build();
    // The key is trimmed, so " D " is stored as "D"; item.getKey() must not be null.
    Parameter paramKey = getSessionFactory().newParameter("key", ParameterType.STRING, item.getKey().trim())
                                            .setSize(200)
                                            .build();
    Parameter paramValue = getSessionFactory().newParameter("value", ParameterType.STRING, item.getValue())
                                              .setSize(2000)
                                              .build();
    Parameter paramParentKey = getSessionFactory().newParameter("parent_key", ParameterType.STRING,
                                                                item.getParentKey())
                                                  .setSize(200)
                                                  .build();
    // The write time comes from the application clock at the moment of the call, and
    // getLastWriteTime reads back the maximum of these times.
    Parameter paramLastWriteTime = getSessionFactory().newParameter("last_write_time", ParameterType.DATETIME,
                                                                    new Date())
                                                      .build();

    try
    {
      session.update(sql,
                     paramCategoryId,
                     paramKey,
                     paramValue,
                     paramParentKey,
                     paramLastWriteTime);
      // The commit follows the update inside the try, so a failed insert skips the commit and is
      // wrapped by the catch below.
      session.commit();
    }
    catch (Exception e)
    {
      // Any failure in the update or commit surfaces as ServiceException, built from the cause of
      // the caught exception, or from the exception itself when it has no cause.
      throw new ServiceException(e.getCause() != null ? e.getCause() : e);
    }
    finally
    {
      // Runs on success and failure alike, so the session is closed before the method returns or
      // throws.
      MiscUtils.closeQuietly(session);
    }
  }

  @Override
  public final DictItem get(int categoryId,
                            String key)
  {
    // Only enabled rows match, so a soft-deleted key reads as absent.
    String sql = "SELECT  KEY1, VALUE, PARENT_KEY FROM MY_DICT\n" +
                   "WHERE CATEGORY_ID = #category_id#\n" +
                   "  AND ENABLED = 1\n" +
                   "AND KEY1 = #key#";
    Session session = getSessionFactory().newReadonlySession();
    Parameter paramCategoryId = getSessionFactory().newParameter("category_id", ParameterType.INTEGER, categoryId)
                                                   .build();
    // A null key becomes an empty string, and the key is lowercased but not trimmed, so " 02"
    // would not match "02".
    Parameter paramKey = getSessionFactory().newParameter("key", ParameterType.STRING,
                                                          key == null ? "" : key.toLowerCase())
                                            .setSize(200)
                                            .build();

    try
    {
      // queryRow maps the match through DictItemMapper; the tests show that it returns null when
      // no enabled row matches.
      return session.queryRow(sql, new DictItemMapper(), paramCategoryId, paramKey);
    }
    finally
    {
      MiscUtils.closeQuietly(session);
    }
  }

  @Override
  public final DictItem[] getAll(int categoryId)
  {
    // Disabled rows are left out, and the rest come back sorted by KEY1, so callers get a stable
    // order.
    String sql = "SELECT  KEY1, VALUE, PARENT_KEY FROM MY_DICT\n" +
                   "WHERE CATEGORY_ID = #category_id#\n" +
                   "  AND ENABLED = 1 ORDER BY KEY1";
    Session session = getSessionFactory().newReadonlySession();
    Parameter paramCategoryId = getSessionFactory().newParameter("category_id", ParameterType.INTEGER, categoryId)
                                                   .build();

    try
    {
      return session.query(sql, new DictItemMapper(), paramCategoryId)
                    .toArray(new DictItem[0]);
    }
    finally
    {
      MiscUtils.closeQuietly(session);
    }
  }

  @Override
  public final void delete(int categoryId,
                           String key)
  {
    // Soft delete: the row is only disabled.
    String sql = "UPDATE MY_DICT SET ENABLED = 0\n" +
                   "WHERE CATEGORY_ID = #category_id#\n" +
                   "AND KEY1 = #key#";
    Session session = getSessionFactory().newSession();
    Parameter paramCategoryId = getSessionFactory().newParameter("category_id", ParameterType.INTEGER, categoryId)
                                                   .build();
    // Lowercasing and trimming here means " AB " disables the row stored as "ab".
    Parameter paramKey = getSessionFactory().newParameter("key", ParameterType.STRING,
                                                          key == null ? "" : key.toLowerCase().trim())
                                            .setSize(200)
                                            .build();

    try
    {
      // Unlike in put, failures here are not wrapped and propagate as thrown; LAST_WRITE_TIME is
      // left unchanged.
      session.update(sql, paramCategoryId, paramKey);
      session.commit();
    }
    finally
    {
      MiscUtils.closeQuietly(session);
    }
  }

  @Override
  public final Date getLastWriteTime(int categoryId)
  {
    // There is no ENABLED filter, so disabled rows still count toward the maximum; a category with
    // no rows yields SQL NULL.
    String sql = "SELECT MAX(LAST_WRITE_TIME) FROM MY_DICT\n" +
                   "WHERE CATEGORY_ID = #category_id#\n";
    Session session = getSessionFactory().newReadonlySession();
    Parameter paramCategoryId = getSessionFactory().newParameter("category_id", ParameterType.INTEGER, categoryId)
                                                   .build();

    try
    {
      return session.queryScalar(Date.class, sql, paramCategoryId);
    }
    finally
    {
      MiscUtils.closeQuietly(session);
    }
  }
}
