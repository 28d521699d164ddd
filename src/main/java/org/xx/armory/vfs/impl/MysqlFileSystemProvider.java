/*
 * Keeps a virtual file system in MySQL tables, using the session factory from the AbstractService
 * base. FS_FILE holds one metadata row per entry, FS_FILE_CONTENT holds the bytes, and
 * FS_FILE_PATH is a closure table with one ancestor/descendant pair per row and the distance
 * between them in DEPTH. Metadata goes through Session with named #param# placeholders and a
 * commit after each change. Content goes through plain JDBC on a connection taken from the data
 * source, so blobs can be streamed. create and move rebuild closure rows through updatePath inside
 * the same session before they commit, and attribute sets are stored as a bit mask through the two
 * attrs helpers.
 */
package org.xx.armory.vfs.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.db.DbRow;
import org.xx.armory.db.Mapper;
import org.xx.armory.db.Parameter;
import org.xx.armory.db.ParameterType;
import org.xx.armory.db.Session;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BuiltinStringMapper;
import org.xx.armory.security.FilePath;
import org.xx.armory.services.AbstractService;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.FileSystemProvider;

public class MysqlFileSystemProvider
        extends AbstractService
        implements FileSystemProvider {

    /**
     * Parent id for top-level entries. getFullName answers "/" for it without a query, and move
     * passes no parent to updatePath when it is the destination.
     */
    public static final long ROOT_ID = 0L;

    /**
     * Reads rows from the ten-column SELECT shared by the load methods, so each index must follow
     * the order FILE_ID through PARENT_ID. The ATTRS mask at index 8 is decoded back into a set by
     * attrs(long).
     */
    private static final class FileObjectMapper
            implements Mapper<FileObject> {

        @Override
        public FileObject execute(DbRow row) {
            return new BasicFileObject(
                    row.getLong(0),             //fileId
                    row.getLong(1),             //objectId
                    row.getLong(2),             //fileType
                    row.getString(3),           //name
                    row.getLong(4),             //size
                    row.getString(5),           //description
                    row.getString(6),           //summary
                    row.getDateTime(7),         //lastWriteTime
                    attrs(row.getLong(8)),      //attrs
                    row.getLong(9)              //parent id
            );
        }

    }

    /**
     * Reads rows from the SELECT in loadDirectories, where column 4 is the child count and column
     * 5 is the parent id. The constructor takes the parent id before the child count, so indexes 5
     * and 4 are passed in that order.
     */
    private static final class DirectoryObjectMapper
            implements Mapper<DirectoryObject> {

        @Override
        public DirectoryObject execute(DbRow row) {
            return new BasicDirectoryObject(
                    row.getLong(0),             //fileId
                    row.getString(1),           //name
                    row.getLong(2),             //objectId
                    row.getLong(3),             //fileType
                    row.getLong(5),             //parentFileId
                    row.getLong(4)              //childCount
            );
        }
    }

    /**
     * Deletes every FS_FILE row with the given owner and type in one statement and commits. It
     * returns how many rows went, which is 0 when none matched.
     */
    @Override
    public int delete(long objectId, long fileType) {
        String sql = "DELETE FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id# AND FILE_TYPE = #file_type#";

        Parameter paramObjectId = getSessionFactory().newParameter
                ("object_id", ParameterType.INTEGER, objectId).build();

        Parameter paramFileType = getSessionFactory().newParameter
                ("file_type", ParameterType.INTEGER, fileType).build();


        // The commit runs only after update returns, so an exception skips it, and the finally
        // block still closes the session.
        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramObjectId, paramFileType);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Narrows the delete to one named entry under one parent. It returns 0 when nothing matches
     * those four values.
     */
    @Override
    public int delete(long objectId, long fileType, String fileName, long parentId) {
        String sql = "DELETE FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n" +
                " AND NAME = #name#\n" +
                " AND PARENT_ID = #parent_id#";

        Parameter paramObjectId = getSessionFactory().newParameter
                ("object_id", ParameterType.INTEGER, objectId).build();

        Parameter paramFileType = getSessionFactory().newParameter
                ("file_type", ParameterType.INTEGER, fileType).build();

        // Name parameters are sized 200 here and in load, create and update, so the same name is
        // bound the same way in each statement.
        Parameter paramFileName = getSessionFactory().newParameter
                ("name", ParameterType.STRING, fileName).setSize(200).build();

        Parameter paramParentId = getSessionFactory().newParameter
                ("parent_id", ParameterType.INTEGER, parentId).build();

        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(sql, paramObjectId, paramFileType, paramFileName, paramParentId);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Deletes a single row by primary key and returns the count, which is 0 or 1.
     */
    @Override
    public int delete(long fileId) {
        String sql = "DELETE FROM FS_FILE WHERE FILE_ID = #file_id#";

        Parameter paramFileId = getSessionFactory().newParameter
                ("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newSession();
        try {
            int n = session.update(sql, paramFileId);
            session.commit();
            return n;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * A blank name is rejected by Validators before any SQL is built or a session is opened.
     */
    @Override
    public FileObject load(long objectId, long fileType, String fileName, long parentId) {
        Validators.notBlank(fileName, "fileName");

        String sql = "SELECT FILE_ID, OBJECT_ID, FILE_TYPE, NAME, SIZE, DESCRIPTION, SUMMARY, LAST_WRITE_TIME,\n" +
                " ATTRS, PARENT_ID FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n" +
                " AND NAME = #name#\n" +
                " AND PARENT_ID = #parent_id#";

        Parameter paramObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter paramFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter paramName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(200).build();
        Parameter paramParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();

        // A read-only session is enough for a lookup, so nothing is committed.
        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.queryRow(sql, new FileObjectMapper(),
                    paramObjectId, paramFileType, paramName, paramParentId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Lists the sub-entries of a parent whose ATTRS has bit 16 set, each with its number of direct
     * children.
     */
    @Override
    public List<DirectoryObject> loadDirectories(long objectId, long fileType, long parentId) {
        // The LEFT JOIN gives one row per child, or a single row with a null C.FILE_ID when there
        // are none, so COUNT(C.FILE_ID) yields 0 for an empty entry. Grouping is only by
        // F.FILE_ID, so the other F columns sit inside MIN. Each group holds copies of one F row,
        // so MIN returns that row's value. An entry with 3 children gives 3 joined rows, a count
        // of 3 and its own name.
        String sql = "SELECT F.FILE_ID, MIN(F.NAME), MIN(F.OBJECT_ID), MIN(F.FILE_TYPE), COUNT(C.FILE_ID), MIN(F.PARENT_ID) \n" +
                "FROM FS_FILE F\n" +
                "LEFT JOIN FS_FILE C ON C.PARENT_ID = F.FILE_ID\n" +
                "WHERE F.OBJECT_ID = #object_id#\n" +
                " AND F.FILE_TYPE = #file_type#\n" +
                " AND F.PARENT_ID = #parent_id#\n" +
                " AND (F.ATTRS & 16) <> 0\n" +
                "GROUP BY F.FILE_ID";

        Parameter paramObjectId = getSessionFactory().newParameter
                ("object_id", ParameterType.INTEGER, objectId).build();

        Parameter paramFileType = getSessionFactory().newParameter
                ("file_type", ParameterType.INTEGER, fileType).build();

        Parameter paramParentId = getSessionFactory().newParameter
                ("parent_id", ParameterType.INTEGER, parentId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.query(sql, new DirectoryObjectMapper(), paramObjectId, paramFileType, paramParentId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Same column list as the name lookup, keyed by primary key, so FileObjectMapper serves both.
     */
    @Override
    public FileObject load(long fileId) {
        String sql = "SELECT FILE_ID, OBJECT_ID, FILE_TYPE, NAME, SIZE, DESCRIPTION, SUMMARY, LAST_WRITE_TIME,\n" +
                " ATTRS, PARENT_ID FROM FS_FILE\n" +
                "WHERE FILE_ID = #file_id#";

        Parameter paramFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            return session.queryRow(sql, new FileObjectMapper(), paramFileId);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }


    /**
     * Streams the stored bytes of one file to the handler over plain JDBC, so the blob is read as
     * a stream. Any failure, including one thrown by the handler, comes back as an IOException
     * naming the file id.
     */
    @Override
    public void readContent(long fileId, ContentHandler handler) throws IOException {
        try {
            Connection connection = null;
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            Blob blob = null;
            try {
                connection = getSessionFactory().getDataSource().getConnection();
                statement = connection.prepareStatement("SELECT CONTENT FROM FS_FILE_CONTENT\n" +
                        "LEFT JOIN FS_FILE ON FS_FILE.FILE_ID = FS_FILE_CONTENT.FILE_ID\n" +
                        "WHERE FS_FILE.FILE_ID = ?",
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                // Ids are bound as BigDecimal in all the JDBC statements of this class.
                statement.setBigDecimal(1, BigDecimal.valueOf(fileId));
                resultSet = statement.executeQuery();
                InputStream stream = null;
                // With no content row the handler still gets called, with an empty stream, so a
                // file that was never written reads as zero bytes.
                if (resultSet.next()) {
                    blob = resultSet.getBlob(1);
                    stream = blob.getBinaryStream();
                } else {
                    stream = new ByteArrayInputStream(new byte[0]);
                }
                try {
                    handler.read(stream);

                } finally {
                    // The stream is closed here, before the outer finally frees the blob it comes
                    // from.
                    IOUtils.closeQuietly(stream);
                }
            } finally {
                // blob is set only when a content row was found. In the empty-stream case there is
                // nothing to free.
                if (blob != null) {
                    blob.free();
                }

                // Released in reverse order of opening: result set, then statement, then
                // connection.
                MiscUtils.closeQuietly(resultSet);
                MiscUtils.closeQuietly(statement);
                MiscUtils.closeQuietly(connection);
            }
        } catch (Exception e) {
            throw new IOException("Cannot read file " + fileId, e);
        }
    }

    /**
     * Replaces a file's content with a byte array in one transaction, then stores the new size and
     * write time in FS_FILE. Autocommit is off, so nothing is committed unless every step before
     * commit succeeds. A null array fails inside the ByteArrayInputStream constructor and is
     * reported as an IOException.
     */
    @Override
    public void writeContent(long fileId, byte[] byteContent) throws IOException {
        try {
            Connection connection = null;
            PreparedStatement statement1 = null;
            PreparedStatement statement2 = null;
            PreparedStatement statement3 = null;
            PreparedStatement statement4 = null;
            PreparedStatement statement5 = null;
            ResultSet resultSet = null;

            try {
                connection = getSessionFactory().getDataSource().getConnection();
                connection.setAutoCommit(false);

                // FOR UPDATE locks the existing content row until commit, so two writers of the
                // same file take turns.
                statement1 = connection.prepareStatement("SELECT CONTENT,FILE_ID FROM FS_FILE_CONTENT C\n" +
                        "WHERE FILE_ID = ?\n" +
                        "FOR UPDATE ", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                statement1.setBigDecimal(1, BigDecimal.valueOf(fileId));
                resultSet = statement1.executeQuery();

                // No content row yet. An empty one is inserted and then read back, so the UPDATE
                // below always has a row to change.
                if (!resultSet.next()) {
                    MiscUtils.closeQuietly(resultSet);
                    // A zero-length stream, so the inserted CONTENT holds no bytes.
                    InputStream nullInputStream = new ByteArrayInputStream("".getBytes());

                    statement3 = connection.prepareStatement("INSERT INTO FS_FILE_CONTENT (FILE_ID, CONTENT)\n VALUES(?, ?)");
                    statement3.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    statement3.setBlob(2, nullInputStream, nullInputStream.available());
                    statement3.executeUpdate();

                    statement4 = connection.prepareStatement("SELECT CONTENT ,FILE_ID FROM FS_FILE_CONTENT C\n" +
                            "WHERE FILE_ID = ?\n",
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    statement4.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    resultSet = statement4.executeQuery();

                    // If the read-back finds no row, the insert did not take effect, and the
                    // method stops before updating content or size.
                    if (!resultSet.next()) {
                        throw new IOException("Cannot insert content of file " + fileId);
                    }
                }

                ByteArrayInputStream inByteStream = null;
                try {
                    inByteStream = new ByteArrayInputStream(byteContent);
                    statement5 = connection.prepareStatement("UPDATE FS_FILE_CONTENT SET CONTENT = ? WHERE FILE_ID = ? ");
                    // available() on a ByteArrayInputStream is the whole array length, so the blob
                    // is bound with exactly byteContent.length bytes.
                    statement5.setBlob(1, inByteStream, inByteStream.available());
                    statement5.setBigDecimal(2, BigDecimal.valueOf(fileId));
                    statement5.executeUpdate();
                } finally {
                    IOUtils.closeQuietly(inByteStream);
                }

                statement2 = connection.prepareStatement("UPDATE FS_FILE SET SIZE =? , \n" +
                        "LAST_WRITE_TIME = ?\n" +
                        "WHERE FILE_ID = ?");
                // SIZE comes from the array length. A 1024-byte array stores 1024, and an empty
                // array stores 0.
                statement2.setBigDecimal(1, BigDecimal.valueOf(byteContent.length));
                // LAST_WRITE_TIME is the server's current time at the moment of the write, not a
                // value from the caller.
                statement2.setTimestamp(2, new Timestamp(new Date().getTime()));
                statement2.setBigDecimal(3, BigDecimal.valueOf(fileId));
                statement2.executeUpdate();

                connection.commit();
            } finally {

                MiscUtils.closeQuietly(resultSet);
                MiscUtils.closeQuietly(statement1);
                MiscUtils.closeQuietly(statement2);
                MiscUtils.closeQuietly(statement3);
                MiscUtils.closeQuietly(statement4);
                MiscUtils.closeQuietly(statement5);
                MiscUtils.closeQuietly(connection);
            }
        } catch (Exception e) {
            throw new IOException("Cannot write file " + fileId, e);
        }
    }

    /**
     * Like the byte-array overload, but the handler writes straight into the blob through its
     * stream. SIZE is taken from the blob length afterwards rather than from a known array.
     */
    @Override
    public void writeContent(long fileId, ContentHandler handler) throws IOException {
        try {
            Connection connection = null;
            PreparedStatement statement1 = null;
            PreparedStatement statement2 = null;
            PreparedStatement statement3 = null;
            PreparedStatement statement4 = null;
            PreparedStatement statement5 = null;
            ResultSet resultSet = null;
            Blob blob = null;
            try {
                connection = getSessionFactory().getDataSource().getConnection();
                connection.setAutoCommit(false);
                statement1 = connection.prepareStatement("SELECT CONTENT,FILE_ID FROM FS_FILE_CONTENT C\n" +
                        "WHERE FILE_ID = ?\n" +
                        "FOR UPDATE ", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                statement1.setBigDecimal(1, BigDecimal.valueOf(fileId));
                resultSet = statement1.executeQuery();

                if (resultSet.next()) {
                    blob = resultSet.getBlob(1);
                    // Truncating to 0 before writing from position 1 keeps old bytes from
                    // surviving past the end of shorter new content. For example, old content of
                    // 10 bytes and new content of 4 would otherwise leave bytes 5 to 10 in place.
                    blob.truncate(0);
                } else {
                    MiscUtils.closeQuietly(resultSet);
                    InputStream nullInputStream = new ByteArrayInputStream("".getBytes());

                    statement3 = connection.prepareStatement("INSERT INTO FS_FILE_CONTENT (FILE_ID, CONTENT)\n VALUES(?, ?)");
                    statement3.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    statement3.setBlob(2, nullInputStream, nullInputStream.available());
                    statement3.executeUpdate();

                    statement4 = connection.prepareStatement("SELECT CONTENT ,FILE_ID FROM FS_FILE_CONTENT C\n" +
                            "WHERE FILE_ID = ?\n",
                            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
                    statement4.setBigDecimal(1, BigDecimal.valueOf(fileId));
                    resultSet = statement4.executeQuery();

                    if (!resultSet.next()) {
                        throw new IOException("Cannot insert content of file " + fileId);
                    }
                    // For a new row the blob comes from the read-back result set, so both branches
                    // leave blob pointing at this file's CONTENT.
                    blob = resultSet.getBlob("CONTENT");
                }

                OutputStream stream = null;
                try {
                    // Blob positions in JDBC start at 1, so this writes from the first byte.
                    stream = blob.setBinaryStream(1);
                    handler.write(stream);
                    // Closed before the Blob is bound: the Blob takes the written bytes only when
                    // its stream is closed.
                    stream.close();
                    statement5 = connection.prepareStatement("UPDATE FS_FILE_CONTENT SET CONTENT = ? WHERE FILE_ID = ? ");
                    statement5.setBlob(1, blob);
                    statement5.setBigDecimal(2, BigDecimal.valueOf(fileId));
                    statement5.executeUpdate();
                } finally {
                    // Closes the stream when the handler throws before the explicit close above
                    // runs.
                    IOUtils.closeQuietly(stream);
                }

                statement2 = connection.prepareStatement("UPDATE FS_FILE SET SIZE =? , \n" +
                        "LAST_WRITE_TIME = ?\n" +
                        "WHERE FILE_ID = ?");
                // Length of the blob after the handler wrote to it. A handler that writes 2048
                // bytes stores SIZE 2048.
                statement2.setBigDecimal(1, new BigDecimal(blob.length()));
                statement2.setTimestamp(2, new Timestamp(new Date().getTime()));
                statement2.setBigDecimal(3, BigDecimal.valueOf(fileId));
                statement2.executeUpdate();

                connection.commit();
            } finally {
                // Freed whichever branch produced it, and before the result set it came from is
                // closed.
                if (blob != null) {
                    blob.free();
                }

                MiscUtils.closeQuietly(resultSet);
                MiscUtils.closeQuietly(statement1);
                MiscUtils.closeQuietly(statement2);
                MiscUtils.closeQuietly(statement3);
                MiscUtils.closeQuietly(statement4);
                MiscUtils.closeQuietly(statement5);
                MiscUtils.closeQuietly(connection);
            }
        } catch (Exception e) {
            throw new IOException("Cannot write file " + fileId, e);
        }
    }

    /**
     * Lists the entries under a parent for one owner and type, sorted by ATTRS and then NAME. A
     * non-empty attribute set also filters them.
     */
    @Override
    public List<FileObject> load(long objectId, long fileType,
                                 long parentId, Set<FileObjectAttr> attrs) {
        String sql1 = "SELECT FILE_ID, OBJECT_ID, FILE_TYPE, NAME, SIZE, DESCRIPTION, SUMMARY, LAST_WRITE_TIME,\n" +
                " ATTRS, PARENT_ID FROM FS_FILE\n" +
                "WHERE OBJECT_ID = #object_id#\n" +
                " AND FILE_TYPE = #file_type#\n";

        // The test is non-zero overlap, so an entry passes when it has any one of the requested
        // attributes, not all of them. If the set's values OR to 17, a row with ATTRS 16 passes
        // because 16 & 17 is 16.
        String sql2 = " AND (ATTRS & #attrs#) <> 0\n";

        String sql3 = " AND PARENT_ID = #parent_id#\n" +
                "ORDER BY ATTRS, NAME";

        // A null or empty set drops the attribute clause, so every entry under the parent is
        // returned.
        String sql = (attrs != null && !attrs.isEmpty()) ?
                sql1 + sql2 + sql3 :
                sql1 + sql3;

        Parameter paramObjectId = getSessionFactory().newParameter
                ("object_id", ParameterType.INTEGER, objectId).build();

        Parameter paramFileType = getSessionFactory().newParameter
                ("file_type", ParameterType.INTEGER, fileType).build();

        Parameter paramParentId = getSessionFactory().newParameter
                ("parent_id", ParameterType.INTEGER, parentId).build();

        // Built and passed in both cases. With a null or empty set it carries 0.
        Parameter paramAttrs = getSessionFactory().newParameter
                ("attrs", ParameterType.INTEGER, attrs(attrs)).build();

        Session session = getSessionFactory().newReadonlySession();

        try {
            return session.query(sql, new FileObjectMapper(), paramObjectId, paramFileType, paramParentId, paramAttrs);
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Inserts a new entry with SIZE 0, gives it a depth-0 closure row of its own, and links it
     * under its parent through updatePath, all in one session. The new id also goes into fileId
     * when a holder is given.
     */
    @Override
    public int create(MutableLong fileId, long objectId, long fileType, String fileName,
                      Date lastWriteTime, String description, String summary, long parentId, Set<FileObjectAttr> attrs) {
        String insertSql = "INSERT INTO FS_FILE ( FILE_TYPE, OBJECT_ID, NAME, SIZE,\n" +
                " LAST_WRITE_TIME, PARENT_ID, DESCRIPTION, SUMMARY, ATTRS)\n" +
                "VALUES( #file_type#, #object_id#, #name#, 0,\n" +
                " #last_write_time#, #parent_id#, #description#, #summary#, #attrs#)";

        String insertPathSql = "INSERT INTO FS_FILE_PATH (A_ID, D_ID, DEPTH)\n" +
                "VALUES(#file_id#, #file_id#, 0)";

        Parameter paramObjectId = getSessionFactory().newParameter("object_id", ParameterType.INTEGER, objectId).build();
        Parameter paramFileType = getSessionFactory().newParameter("file_type", ParameterType.INTEGER, fileType).build();
        Parameter paramName = getSessionFactory().newParameter("name", ParameterType.STRING, fileName).setSize(200).build();
        Parameter paramLastWriteTime = getSessionFactory().newParameter
                ("last_write_time", ParameterType.DATETIME, lastWriteTime).build();

        Parameter paramParentId = getSessionFactory().newParameter("parent_id", ParameterType.INTEGER, parentId).build();
        Parameter paramDescription = getSessionFactory().newParameter
                ("description", ParameterType.STRING, description).setSize(200).build();

        Parameter paramSummary = getSessionFactory().newParameter
                ("summary", ParameterType.STRING, summary).setSize(2000).build();
        Parameter paramAttrs = getSessionFactory().newParameter
                ("attrs", ParameterType.INTEGER, attrs(attrs)).build();

        // Starts at 0 and receives the new id once the insert returns it.
        Parameter paramFileId = getSessionFactory().newParameter
                ("file_id", ParameterType.INTEGER, 0L).build();

        Session session = getSessionFactory().newSession();
        try {
            // The value returned by this update call is used as the new FILE_ID. When it is 0, no
            // path row is added, fileId is left as it was and no commit is made.
            int nFileId = session.update(insertSql, "*",
                    paramObjectId, paramFileType, paramName, paramLastWriteTime, paramParentId,
                    paramDescription, paramSummary, paramAttrs);
            if (nFileId != 0) {
                paramFileId.setValue(nFileId);
                // The self row has to exist before updatePath runs. Its last INSERT takes the
                // descendants of the new entry from FS_FILE_PATH, and without this row it would
                // find none and add no ancestor links.
                session.update(insertPathSql, paramFileId);
                if (fileId != null) {
                    fileId.setValue(nFileId);
                }
                // Here the parent parameter is always built, so updatePath always adds the link to
                // the given parent id.
                updatePath(session, paramFileId, paramParentId, getSessionFactory());
                session.commit();
            }
            return 1;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Overwrites name, write time, description, summary and attributes of one entry. Parent, size
     * and content are left as they are, and a null attribute set stores 0. The return is the count
     * of rows changed.
     */
    @Override
    public int update(long fileId, String fileName, Date lastWriteTime,
                      String description, String summary, Set<FileObjectAttr> attrs) {
        Validators.notBlank(fileName, "fileName");

        String updateSql = "UPDATE FS_FILE SET NAME = #name#,\n" +
                " LAST_WRITE_TIME = #last_write_time#, \n" +
                " DESCRIPTION = #description#, SUMMARY = #summary#, ATTRS = #attrs#\n" +
                "WHERE FILE_ID = #file_id#";

        Parameter paramName = getSessionFactory().newParameter
                ("name", ParameterType.STRING, fileName).setSize(200).build();
        Parameter paramLastWriteTime = getSessionFactory().newParameter
                ("last_write_time", ParameterType.DATETIME, lastWriteTime).build();
        Parameter paramDescription = getSessionFactory().newParameter
                ("description", ParameterType.STRING, description).setSize(200).build();
        Parameter paramSummary = getSessionFactory().newParameter
                ("summary", ParameterType.STRING, summary).setSize(2000).build();
        Parameter paramAttrs = getSessionFactory().newParameter
                ("attrs", ParameterType.INTEGER, attrs(attrs)).build();
        Parameter paramFileId = getSessionFactory().newParameter
                ("file_id", ParameterType.INTEGER, fileId).build();


        Session session = getSessionFactory().newSession();
        try {
            int c = session.update(updateSql,
                    paramName, paramLastWriteTime, paramDescription, paramSummary, paramAttrs, paramFileId);
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Moves an entry, with its whole subtree, under another parent. It refuses a move onto itself,
     * an id or destination that does not exist, and a name already taken under the destination,
     * each with a RuntimeException. It then changes PARENT_ID and rebuilds the closure rows in one
     * committed session.
     */
    @Override
    public int move(long fileId, long dstParentId) {
        // Zero when either id is absent, and also when the two rows differ in OBJECT_ID or
        // FILE_TYPE, so moves never cross those boundaries. The root has no row, so a zero count
        // does not refuse a move to ROOT_ID.
        String sql1 = "SELECT COUNT(*) FROM FS_FILE F1\n" +
                "INNER JOIN FS_FILE F2 ON (F1.OBJECT_ID = F2.OBJECT_ID\n" +
                "  AND F1.FILE_TYPE = F2.FILE_TYPE)" +
                "WHERE F1.FILE_ID = #dst_parent_id#" +
                "  AND F2.FILE_ID = #file_id#";

        // Finds another entry under the destination with the same name as the one being moved. MIN
        // picks the lowest such id, and the result is null when there is no clash.
        String sql2 = "SELECT MIN(F1.FILE_ID) FROM FS_FILE F1\n" +
                "INNER JOIN FS_FILE F2 ON F1.NAME = F2.NAME\n" +
                "WHERE F1.PARENT_ID = #dst_parent_id#\n" +
                " AND F1.FILE_ID <> #file_id# AND F2.FILE_ID = #file_id#";

        String sql3 = "UPDATE FS_FILE SET PARENT_ID = #dst_parent_id#\n" +
                "WHERE FILE_ID = #file_id#";

        Parameter paramFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();
        Parameter paramDstParentId = getSessionFactory().newParameter
                ("dst_parent_id", ParameterType.INTEGER, dstParentId).build();

        // A null parent parameter makes updatePath only drop the old ancestor links, so an entry
        // moved to ROOT_ID keeps its subtree links and gets no parent link.
        Parameter paramParentId;
        if (dstParentId != ROOT_ID) {
            paramParentId = getSessionFactory().newParameter
                    ("parent_id", ParameterType.INTEGER, dstParentId).build();
        } else {
            paramParentId = null;
        }

        // Checked before a session is opened, so this case never touches the database.
        if (fileId == dstParentId) {
            throw new RuntimeException("File object and destination parent cannot be same: " + fileId);
        }

        Session session = getSessionFactory().newSession();
        try {
            // The scalar is read through Number, so whatever numeric type the driver returns for
            // COUNT works here.
            int ec = ((Number) session.queryScalar(sql1, paramFileId, paramDstParentId)).intValue();
            if (ec == 0 && dstParentId != ROOT_ID) {
                throw new RuntimeException("File object: " + fileId + " or destination: "
                        + dstParentId + " not existed");
            }

            Number eFileId = session.queryScalar(Number.class, sql2, paramFileId, paramDstParentId);

            if (eFileId != null) {
                throw new RuntimeException("Duplicated file with id: " + eFileId);
            }

            // The row update and the closure rebuild share the session and commit together. An
            // exception thrown above leaves nothing committed in this method.
            int c = session.update(sql3, paramFileId, paramDstParentId);
            updatePath(session, paramFileId, paramParentId, getSessionFactory());
            session.commit();
            return c;
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Builds a slash path from the closure table. The rows with this D_ID name every ancestor plus
     * the entry itself at depth 0, and sorting by DEPTH descending puts the farthest ancestor
     * first. For /a/b/c, c has rows (a,2), (b,1) and (c,0), which join to "/a/b/c". An id with no
     * rows gives an empty list and so "/".
     */
    @Override
    public String getFullName(long fileId) {
        if (fileId == ROOT_ID) {
            return "/";
        }

        String sql = "SELECT F.NAME FROM FS_FILE F\n" +
                "INNER JOIN FS_FILE_PATH FP ON FP.A_ID = F.FILE_ID\n" +
                "WHERE FP.D_ID = #file_id#\n" +
                "ORDER BY FP.DEPTH DESC";

        Parameter paramFileId = getSessionFactory().newParameter("file_id", ParameterType.INTEGER, fileId).build();

        Session session = getSessionFactory().newReadonlySession();
        try {
            List<String> nameList = session.query(sql, new BuiltinStringMapper(), paramFileId);
            return "/" + StringUtils.join(nameList, "/");
        } finally {
            MiscUtils.closeQuietly(session);
        }
    }

    /**
     * Moves a subtree in the closure table. First it deletes every pair that joins a strict
     * ancestor of the file to any node of the file's subtree. Then, when a parent is given, it
     * links the file and its subtree under the parent and all of the parent's ancestors.
     */
    private static void updatePath(Session session, Parameter paramFileId, Parameter paramParentId,
                                   SessionFactory sessionFactory) {
        // FP1 limits D to the file's subtree, including the file itself, and FP2 limits A to the
        // file's strict ancestors. If c, with child d, sits under a, the selected pairs are (a,c)
        // and (a,d), while (c,c), (c,d) and (d,d) stay.
        String sql1 = " SELECT FP.A_ID,FP.D_ID FROM FS_FILE_PATH FP\n" +
                " INNER JOIN FS_FILE_PATH FP1 ON FP1.D_ID = FP.D_ID\n" +
                " INNER JOIN FS_FILE_PATH FP2 ON FP2.A_ID = FP.A_ID\n" +
                " WHERE FP1.A_ID = #file_id#\n" +
                "   AND FP2.D_ID = #file_id#\n" +
                "   AND FP2.A_ID <> #file_id# \n";

        String delSql = "DELETE FP FROM FS_FILE_PATH FP WHERE FP.A_ID = #a_id# AND FP.D_ID = #d_id# ";

        String sql2 = "INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)\n" +
                "VALUES(#parent_id#, #file_id#, 1)";

        // Crosses the parent's ancestors, including its own depth-0 row, with the file's subtree
        // and adds the two depths plus 1. Moving c, with child d, under p, which sits under r,
        // gives (r,c,2), (r,d,3) and (p,d,2). The pair (p,c) already exists from the INSERT above,
        // so NOT EXISTS skips it.
        String sql3 = "INSERT INTO FS_FILE_PATH(A_ID, D_ID, DEPTH)\n" +
                "SELECT FP1.A_ID, FP2.D_ID, FP1.DEPTH + FP2.DEPTH + 1\n" +
                "FROM FS_FILE_PATH FP1\n" +
                "INNER JOIN FS_FILE_PATH FP2 ON 1 = 1\n" +
                "WHERE FP1.D_ID = #parent_id# AND FP2.A_ID = #file_id# " +
                " AND NOT EXISTS" +
                " (SELECT A_ID, D_ID FROM FS_FILE_PATH FPX " +
                "   WHERE FPX.A_ID = FP1.A_ID AND FPX.D_ID = FP2.D_ID)";

        // The pairs are collected first and then deleted one by one by their (A_ID, D_ID) key.
        List<FilePath> delList = session.query(sql1, new FilePathMapper(), paramFileId);
        for (FilePath filePath : delList) {
            Parameter paramDid = sessionFactory.newParameter
                    ("d_id", ParameterType.INTEGER, filePath.getdId()).build();

            Parameter paramAid = sessionFactory.newParameter
                    ("a_id", ParameterType.INTEGER, filePath.getaId()).build();
            session.update(delSql, paramAid, paramDid);
        }

        // sql2 runs before sql3, so the direct parent link exists and the NOT EXISTS in sql3
        // leaves it out.
        if (paramParentId != null) {
            session.update(sql2, paramFileId, paramParentId);
            session.update(sql3, paramFileId, paramParentId);
        }
    }

    /**
     * Decodes a stored mask into a set. A constant goes in when any bit of its value is set in the
     * mask, and a mask of 0 gives an empty set.
     */
    private static Set<FileObjectAttr> attrs(long lattrs) {
        Set<FileObjectAttr> attrs = EnumSet.noneOf(FileObjectAttr.class);
        for (FileObjectAttr attr : FileObjectAttr.values()) {
            if ((lattrs & attr.value()) != 0) {
                attrs.add(attr);
            }
        }
        return attrs;
    }

    /**
     * Encodes a set as the OR of its values. Null and empty both give 0, and if the values are 1
     * and 16 the mask is 17.
     */
    private static long attrs(Set<FileObjectAttr> attrs) {
        if (attrs == null) {
            return 0;
        }

        long ret = 0;
        for (FileObjectAttr attr : attrs) {
            ret |= attr.value();
        }

        return ret;
    }

    /**
     * Maps the (A_ID, D_ID) pairs selected by updatePath's first query, reading both columns as
     * integers.
     */
    private static class FilePathMapper
            implements Mapper<FilePath> {
        @Override
        public FilePath execute(DbRow row) {
            return new FilePath(
                    row.getInteger(0),  //aId
                    row.getInteger(1)   //dId
            );
        }
    }
}
