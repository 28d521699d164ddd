/*
 * Exercises MysqlFileSystemProvider against a MySQL database seeded from three XML fixtures for
 * FS_FILE, FS_FILE_CONTENT and FS_FILE_PATH. initDataSource resets the FS_FILE sequence, loads
 * table metadata, inserts the fixture rows and keeps the DbUnitHelper, so tests can check tables
 * with plain SQL after calling the provider. Each test builds a fresh provider on the fixture's
 * session factory, then covers loading by id, name and parent, listing directories, deleting,
 * reading and writing content, creating, updating, moving and building full names. Tests assume
 * the rows as inserted, since some change rows others read: one deletes file 6, another loads it.
 */
package org.xx.armory.vfs.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.junit.Assert;
import org.junit.Test;
import org.xx.armory.commons.DateTimeUtils;
import org.xx.armory.db.DbException;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.db.unittest.DbContextTestFixture;
import org.xx.armory.db.unittest.DbUnitHelper;
import org.xx.armory.db.unittest.impl.MysqlDbUnitHelper;
import org.xx.armory.junit.AssertHelper;
import org.xx.armory.vfs.ContentHandler;
import org.xx.armory.vfs.DirectoryObject;
import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;
import org.xx.armory.vfs.impl.BasicDirectoryObject;
import org.xx.armory.vfs.impl.MysqlFileSystemProvider;

/**
 * {@link org.xx.armory.vfs.FileObject File System Provider} for Mysql
 * database test cases.
 * 
 */
public final class TestMysqlFileSystemProvider extends DbContextTestFixture {

    /**
     * Assigned in initDataSource and used by the tests to run plain SQL on the same data source
     * the provider writes to, so checks read the tables directly rather than through the
     * provider's own load methods.
     */
    private DbUnitHelper dbUnitHelper;

    /**
     * Each SELECT_* query takes one FILE_ID parameter. dbUnitHelper.executeQuery returns the
     * single matching row as an Object array, or null when no row matches, which the delete tests
     * assert after removing a file.
     */
    final String SELECT_NAME_SQL = "SELECT NAME FROM FS_FILE WHERE FILE_ID = ?";

    /**
     * Content sits in its own table keyed by FILE_ID; the content tests cast the first column of
     * the row to byte[] and compare it byte for byte.
     */
    final String SELECT_CONTENT_SQL = "SELECT CONTENT FROM FS_FILE_CONTENT WHERE FILE_ID = ?";

    /**
     * testWriteContent reads SIZE through Number.longValue(), while testWriteContentBytes compares
     * it to a boxed long directly, so those later asserts need the column to arrive as a Long.
     */
    final String SELECT_SIZE_SQL = "SELECT SIZE FROM FS_FILE WHERE FILE_ID = ?";

    /**
     * Read after writeContent to check that the provider sets the write time to the current clock.
     */
    final String SELECT_TIME_SQL = "SELECT LAST_WRITE_TIME FROM FS_FILE WHERE FILE_ID = ?";

    final String SELECT_ID_SQL =
        "SELECT FILE_ID FROM FS_FILE \n" + "WHERE OBJECT_ID = ?\n" + "  AND FILE_TYPE = ?\n"
            + "  AND NAME = ?\n" + "  AND PARENT_ID = ?";

    /**
     * The column order here fixes the positions in the expected arrays of testCreate1 and
     * testUpdate1: ATTRS is ninth and PARENT_ID last. Adding or reordering columns means updating
     * both arrays.
     */
    final String SELECT_ALL_SQL =
        "SELECT FILE_ID, OBJECT_ID, FILE_TYPE, NAME, SIZE, DESCRIPTION, SUMMARY, LAST_WRITE_TIME,\n"
            + " ATTRS, PARENT_ID FROM FS_FILE\n" + "WHERE FILE_ID = ?\n";

    /**
     * Builds the MySQL data source and seeds it in a fixed order: sequence reset, table metadata,
     * XML rows, then one insert of everything that was read.
     */
    @Override
    protected DataSource initDataSource() throws Exception {

        BasicDataSource dataSource = new BasicDataSource();
        dataSource.setDriverClassName("com.mysql.jdbc.Driver");
        dataSource.setUrl("jdbc:mysql://127.0.0.1:3306/maven?characterEncoding=UTF-8");
        dataSource.setUsername("root");
        dataSource.setPassword("000000");

        // The cast on the next line reaches resetSequence on the MySQL helper. Resetting the
        // FS_FILE sequence with the same arguments each time gives create the same starting state
        // in every run, and testCreate1's expected ids 17 and 18 rely on it.
        dbUnitHelper = new MysqlDbUnitHelper(dataSource);
        ((MysqlDbUnitHelper) dbUnitHelper).resetSequence("FS_FILE", 1L, 1000L, 1L);

        // Metadata for all three tables is loaded before any XML rows are read into them.
        dbUnitHelper.loadMetaData("FS_FILE");
        dbUnitHelper.loadMetaData("FS_FILE_CONTENT");
        dbUnitHelper.loadMetaData("FS_FILE_PATH");

        // A relative resource name resolves against this class's package, so the three XML files
        // must sit beside this class on the classpath; getResourceAsStream gives null for a file
        // it cannot find.
        dbUnitHelper.readXml("FS_FILE", getClass().getResourceAsStream("fs_file.xml"));
        dbUnitHelper
            .readXml("FS_FILE_CONTENT", getClass().getResourceAsStream("fs_file_content.xml"));
        dbUnitHelper.readXml("FS_FILE_PATH", getClass().getResourceAsStream("fs_file_path.xml"));

        // Rows reach the database only here. Every id, name, size and path row the tests assert
        // comes from these three files.
        dbUnitHelper.insertAll(true);

        return dataSource;
    }

    /**
     * File 1 sits at the root (parent 0) and has no attributes, so getAttrs() converts to an empty
     * array.
     */
    @Test
    public void testLoadById1() {

        // Every test sets the fixture's session factory on a fresh provider before its first call,
        // so no provider state carries between tests.
        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        FileObject fileObject = provider.load(1L);

        Assert.assertNotNull(fileObject);
        Assert.assertEquals("New book1", fileObject.getName());
        Assert.assertEquals("this is a new book1", fileObject.getDescription());
        Assert.assertEquals(3, fileObject.getFileType());
        Assert.assertEquals(5, fileObject.getObjectId());
        // The expected time is built with DateTimeUtils.createLocalDate and compared as getTime()
        // milliseconds, so the stored value must match a local-time construction of that moment.
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), fileObject
            .getLastWriteTime());
        // SIZE 25 is the stored FS_FILE value. File 1 has no content row, as testReadContentEmpty
        // shows, so size is read from FS_FILE and not measured from content.
        Assert.assertEquals(25, fileObject.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {}, fileObject.getAttrs().toArray());
        Assert.assertEquals("One long ago.", fileObject.getSummary());
        Assert.assertEquals(0, fileObject.getParentId());
    }

    @Test
    public void testLoadById2() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        // File 3 carries READONLY and lives in directory 10, which testMoveDuplicatedName shows is
        // "Cat11" inside "Cat1".
        FileObject fileObject = provider.load(3L);

        Assert.assertEquals("New book4", fileObject.getName());
        Assert.assertEquals("this is a old book4", fileObject.getDescription());
        Assert.assertEquals(3, fileObject.getFileType());
        Assert.assertEquals(5, fileObject.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(),
            fileObject.getLastWriteTime());
        Assert.assertEquals(18, fileObject.getSize());
        Assert.assertArrayEquals(
            new FileObjectAttr[] { FileObjectAttr.READONLY },
            fileObject.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", fileObject.getSummary());
        Assert.assertEquals(10, fileObject.getParentId());
    }

    @Test
    public void testLoadByIdDeleted() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        // load returns null for id 444 instead of throwing, so callers must check the result.
        FileObject fileObject = provider.load(444L);

        Assert.assertNull(fileObject);
    }

    @Test
    public void testLoad1() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        // The same row as testLoadById1, found by object id 5, file type 3, name and parent 0; the
        // two lookups must agree field by field.
        FileObject fileObject = provider.load(5, 3, "New book1", 0);

        Assert.assertEquals("New book1", fileObject.getName());
        Assert.assertEquals("this is a new book1", fileObject.getDescription());
        Assert.assertEquals(3, fileObject.getFileType());
        Assert.assertEquals(5, fileObject.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(), fileObject
            .getLastWriteTime());
        Assert.assertEquals(25, fileObject.getSize());
        Assert.assertArrayEquals(new FileObjectAttr[] {}, fileObject.getAttrs().toArray());
        Assert.assertEquals("One long ago.", fileObject.getSummary());
        Assert.assertEquals(0, fileObject.getParentId());
    }

    @Test
    public void testLoad2() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        // Parent 10 makes the name lookup reach file 3. The same name under another parent would
        // be a different lookup.
        FileObject fileObject = provider.load(5, 3, "New book4", 10);

        Assert.assertEquals("New book4", fileObject.getName());
        Assert.assertEquals("this is a old book4", fileObject.getDescription());
        Assert.assertEquals(3, fileObject.getFileType());
        Assert.assertEquals(5, fileObject.getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 10, 1, 5, 5, 42).getTime(),
            fileObject.getLastWriteTime());
        Assert.assertEquals(18, fileObject.getSize());
        Assert.assertArrayEquals(
            new FileObjectAttr[] { FileObjectAttr.READONLY },
            fileObject.getAttrs().toArray());
        Assert.assertEquals("Four long ago.", fileObject.getSummary());
        Assert.assertEquals(10, fileObject.getParentId());
    }

    @Test
    public void testLoadDeleted() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());
        // "New book2" at the root, with the same object id and type, gives null just as a missing
        // id does.
        FileObject fileObject = provider.load(5, 3, "New book2", 0);

        Assert.assertNull(fileObject);
    }

    @Test
    public void testLoadDirectories() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Directories for object 5, type 3 under parent 9 come back as 10 and 11, in that order.
        List<DirectoryObject> directories = provider.loadDirectories(5, 3, 9);
        // The expected objects repeat parent 9 as their fifth argument and a file count of 2. For
        // directory 10 this matches its two depth-1 path rows, files 3 and 4, that testMove2
        // reads.
        AssertHelper.assertObjectArrayEquals(DirectoryObject.class, new DirectoryObject[] {
            new BasicDirectoryObject(10, "Cat11", 5, 3, 9, 2),
            new BasicDirectoryObject(11, "Cat12", 5, 3, 9, 2) }, directories
            .toArray(new DirectoryObject[] {}));

        Assert.assertEquals(10, directories.get(0).getId());
        Assert.assertEquals("Cat11", directories.get(0).getName());
        Assert.assertEquals(5, directories.get(0).getObjectId());
        Assert.assertEquals(3, directories.get(0).getFileType());
        Assert.assertEquals(2, directories.get(0).getFileCount());
    }

    @Test
    public void testLoadMany1() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // An empty attribute set is the filter here. The root-level files of object 5, type 3 come
        // back as 1, 9, 12.
        List<FileObject> fileObjects = provider.load(5, 3, 0, new HashSet<FileObjectAttr>());
        Assert.assertArrayEquals(
            new long[] { 1, 9, 12 },
            fileObjects.stream().mapToLong(fileObject -> fileObject.getId()).toArray());

        Assert.assertEquals("New book1", fileObjects.get(0).getName());
        Assert.assertEquals("this is a new book1", fileObjects.get(0).getDescription());
        Assert.assertEquals(3, fileObjects.get(0).getFileType());
        Assert.assertEquals(5, fileObjects.get(0).getObjectId());
        Assert.assertEquals(DateTimeUtils.createLocalDate(2014, 9, 23, 2, 2, 3).getTime(),
            fileObjects.get(0).getLastWriteTime());
        Assert.assertEquals(25, fileObjects.get(0).getSize());
        Assert.assertArrayEquals(
            new FileObjectAttr[] {},
            fileObjects.get(0).getAttrs().toArray());
        Assert.assertEquals("One long ago.", fileObjects.get(0).getSummary());
        Assert.assertEquals(0, fileObjects.get(0).getParentId());

        // Within one ATTRS value the names are in order, whatever the ids.
        provider.update(12, "Cat0", null, null, null, EnumSet.of(FileObjectAttr.SUB_DIRECTORY));
        // After the update gives 12 the name "Cat0" and SUB_DIRECTORY, it moves from last to
        // second, so the order follows the stored values and not the id. The update also accepts
        // null for time, description and summary.
        Assert.assertArrayEquals(
            new long[] { 1, 12, 9 },
            provider.load(5, 3, 0, new HashSet<FileObjectAttr>()).stream()
                .mapToLong(fileObject -> fileObject.getId()).toArray());
    }

    @Test
    public void testLoadMany2() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // With SUB_DIRECTORY as the filter under parent 9, only 10 and 11 return, the same two
        // that loadDirectories lists.
        List<FileObject> fileObjects =
            provider.load(5, 3, 9, EnumSet.of(FileObjectAttr.SUB_DIRECTORY));
        Assert.assertArrayEquals(
            new long[] { 10, 11 },
            fileObjects.stream().mapToLong(fileObject -> fileObject.getId()).toArray());

        Assert.assertEquals("Cat11", fileObjects.get(0).getName());
        Assert.assertEquals("Cat12", fileObjects.get(1).getName());

    }

    @Test
    public void testLoadMany3() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Filtering by READONLY and HIDDEN under parent 11 leaves one file, 6, which
        // testGetFullName places in "Cat12".
        List<FileObject> fileObjects =
            provider.load(5, 3, 11, EnumSet.of(FileObjectAttr.READONLY, FileObjectAttr.HIDDEN));
        Assert.assertArrayEquals(
            new long[] { 6 },
            fileObjects.stream().mapToLong(fileObject -> fileObject.getId()).toArray());

        Assert.assertEquals("New book7", fileObjects.get(0).getName());

    }

    @Test
    public void testDeleteById1() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Delete file object which id is 6
        int count1 = provider.delete(6);
        // delete returns the number of rows it removed, 1 for an existing id.
        Assert.assertEquals(1, count1);

        // Query the deleted file by id
        Object[] rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 6L);
        // The deleted row reads back as null, not as an empty array.
        Assert.assertNull(rows1);
        // Query by another id
        Object[] rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 5L);
        Assert.assertArrayEquals(new Object[] { "New book6" }, rows2);

        // Delete unknown id
        int count2 = provider.delete(300);
        // An unknown id gives 0 and no exception, and the neighbouring row 5 is left as it was.
        Assert.assertEquals(0, count2);
        Object[] rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 5L);
        Assert.assertArrayEquals(new Object[] { "New book6" }, rows3);
    }

    @Test
    public void testDeleteById2() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Find file object named "New book1" which id is 1.
        Object[] rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 1L);
        Assert.assertArrayEquals(new Object[] { "New book1" }, rows1);

        int count1 = provider.delete(5, 4);
        // The two-argument delete removes exactly one row, id 14. Row 15 has the same name "New
        // book1" and survives, so the match is narrower than the name alone.
        Assert.assertEquals(1, count1);

        // Query the deleted file by id 14
        Object[] rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 14L);
        Assert.assertNull(rows2);
        // Query by another id
        Object[] rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 15L);
        Assert.assertArrayEquals(new Object[] { "New book1" }, rows3);

        // Delete unknown id
        int count2 = provider.delete(5, 12);
        // A pair that matches nothing returns 0 and leaves other rows, such as 5, in place.
        Assert.assertEquals(0, count2);
        Object[] rows4 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 5L);
        Assert.assertArrayEquals(new Object[] { "New book6" }, rows4);
    }

    @Test
    public void testDeleteById3() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Find file object named "New book8" which id is 7.
        Object[] rows1 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 7L);
        Assert.assertArrayEquals(new Object[] { "New book8" }, rows1);

        // Deleting by object id, type, name and parent: "New book8" under parent 12 is the row
        // with id 7.
        int count1 = provider.delete(5, 3, "New book8", 12);
        Assert.assertEquals(1, count1);

        // Query the deleted file by id 7
        Object[] rows2 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 7L);
        Assert.assertNull(rows2);
        // Query by another id 1
        Object[] rows3 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 1L);
        Assert.assertArrayEquals(new Object[] { "New book1" }, rows3);

        // Delete unknown file
        int count2 = provider.delete(5, 3, "New book22", 0);
        // A name with no matching row returns 0, and file 1 keeps its name.
        Assert.assertEquals(0, count2);
        Object[] rows4 = dbUnitHelper.executeQuery(SELECT_NAME_SQL, 1L);
        Assert.assertArrayEquals(new Object[] { "New book1" }, rows4);
    }

    @Test
    public void testReadContent() throws IOException {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // The builder is final so the anonymous handler can write into it. The handler clears it
        // before appending, so a second call would not double the text.
        final StringBuilder text1 = new StringBuilder();
        provider.readContent(2, new ContentHandler() {

            @Override
            public void read(InputStream stream) throws IOException {

                text1.setLength(0);
                // readLines drops line terminators and join with "" glues the lines, so content
                // spread over several lines compares as one string with no breaks.
                text1.append(StringUtils.join(IOUtils.readLines(stream, "utf-8"), ""));
            }
        });
        Assert.assertEquals("abc", text1.toString());

        final StringBuilder text2 = new StringBuilder();
        provider.readContent(6, new ContentHandler() {

            @Override
            public void read(InputStream stream) throws IOException {

                text2.setLength(0);
                text2.append(StringUtils.join(IOUtils.readLines(stream, "utf-8"), ""));
            }
        });
        // File 6's content comes back through the same handler pattern. Each read uses its own
        // builder, so one result cannot leak into the other.
        Assert.assertEquals("This is a long word**", text2.toString());
    }

    @Test
    public void testWriteContent() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Write content to file 1
        provider.writeContent(1, new ContentHandler() {

            @Override
            public void write(OutputStream stream) throws IOException {

                // The handler picks the charset. The provider stores exactly the bytes written to
                // its stream, whatever the column's character set.
                IOUtils.write("一段abc文字", stream, "utf-8");
            }
        });
        Object[] rows1 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 1L);
        // The expected bytes are the UTF-8 encoding of the string written above, compared raw and
        // not decoded.
        Assert.assertArrayEquals(
            new byte[] { (byte) 0xe4, (byte) 0xb8, (byte) 0x80, (byte) 0xe6, (byte) 0xae, (byte) 0xb5,
                (byte) 0x61, (byte) 0x62, (byte) 0x63, (byte) 0xe6, (byte) 0x96, (byte) 0x87,
                (byte) 0xe5, (byte) 0xad, (byte) 0x97 },
            (byte[]) rows1[0]);

        // Verify content size
        Object[] rows2 = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 1L);
        // SIZE counts bytes, not characters. Four three-byte CJK characters plus three ASCII
        // letters give 4 × 3 + 3 = 15 for a seven-character string.
        Assert.assertEquals(15, ((Number) rows2[0]).longValue());

        // Write new content to file 15
        provider.writeContent(15, new ContentHandler() {

            @Override
            public void write(OutputStream stream) throws IOException {

                IOUtils.write("New content goes here!", stream, "iso-8859-1");
            }
        });
        Object[] rows3 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 15L);
        Assert.assertArrayEquals(
            "New content goes here!".getBytes("iso-8859-1"),
            (byte[]) rows3[0]);

        // Verify content size
        Object[] rows4 = dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 15L);
        // ISO-8859-1 writes one byte per character, so length() here equals the stored byte count,
        // 22.
        Assert.assertEquals("New content goes here!".length(), ((Number) rows4[0])
            .longValue());

        // Verify that another's content not changed
        Object[] rows5 = dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 2L);
        // File 2 still holds "abc", so a write changes only its own FILE_ID.
        Assert.assertArrayEquals("abc".getBytes("utf-8"), (byte[]) rows5[0]);

        // Verify last write time
        Object[] timeRows = dbUnitHelper.executeQuery(SELECT_TIME_SQL, 15L);
        Date lastWriteTime = (Date) timeRows[0];
        Date now = new Date();
        // The 5000 ms tolerance allows for the time the writes and queries take. The column comes
        // back as java.util.Date.
        Assert.assertTrue(Math.abs(now.getTime() - lastWriteTime.getTime()) < 5000);
    }

    /**
     * File 15 has a longer content row, which the bytes replace whole; file 1 has none, so one is
     * inserted. SIZE follows the bytes written.
     */
    @Test
    public void testWriteContentBytes() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        byte[] content15 = "Short".getBytes("utf-8");
        provider.writeContent(15, content15);
        Assert.assertArrayEquals(content15, (byte[]) dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 15L)[0]);
        // assertEquals(Object, Object) is used here, so 5L boxes to Long and SIZE must come back
        // as Long. "Short" is five one-byte characters.
        Assert.assertEquals(5L, dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 15L)[0]);

        byte[] content1 = "一段abc".getBytes("utf-8");
        provider.writeContent(1, content1);
        Assert.assertArrayEquals(content1, (byte[]) dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 1L)[0]);
        // "一段abc" is 2 × 3 + 3 = 9 UTF-8 bytes, and SIZE 9 again shows that bytes are counted.
        Assert.assertEquals(9L, dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 1L)[0]);
    }

    /**
     * A failing handler leaves the content and SIZE as they were, and surfaces as an IOException.
     */
    @Test
    public void testWriteContentHandlerFails() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        try {
            provider.writeContent(2, new ContentHandler() {

                @Override
                public void write(OutputStream stream) throws IOException {

                    // Four bytes reach the stream before the failure. The catch below checks that
                    // none of them were stored.
                    stream.write(new byte[] { 1, 2, 3, 4 });
                    throw new IOException("handler failed");
                }
            });
            // Assert.fail throws AssertionError, which the IOException catch does not take, so a
            // write that does not throw still fails the test.
            Assert.fail("Exception should be thrown");
        } catch (IOException e) {
            Assert.assertArrayEquals("abc".getBytes("utf-8"),
                (byte[]) dbUnitHelper.executeQuery(SELECT_CONTENT_SQL, 2L)[0]);
            // SIZE stays 3, the length of "abc", so the size update is dropped along with the
            // content.
            Assert.assertEquals(3L, dbUnitHelper.executeQuery(SELECT_SIZE_SQL, 2L)[0]);
        }
    }

    /**
     * A file without a content row reads as empty.
     */
    @Test
    public void testReadContentEmpty() throws IOException {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Starting from "unread" proves the handler ran: if readContent never called it, the text
        // would stay "unread" and not become "".
        final StringBuilder text = new StringBuilder("unread");
        provider.readContent(1, new ContentHandler() {

            @Override
            public void read(InputStream stream) throws IOException {

                text.setLength(0);
                text.append(IOUtils.toString(stream, "utf-8"));
            }
        });
        Assert.assertEquals("", text.toString());
    }

    /**
     * load and update reject a blank name before touching the database.
     */
    @Test
    public void testBlankName() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        try {
            // A name of a single space counts as blank. This catch only prints the message.
            provider.load(5, 3, " ", 0);
            Assert.fail("Exception should be thrown");
        } catch (IllegalArgumentException e) {
            System.out.println("Caught exception: " + e.getMessage());
        }
        try {
            provider.update(2, "", new Date(), "d", "s", EnumSet.noneOf(FileObjectAttr.class));
            Assert.fail("Exception should be thrown");
        } catch (IllegalArgumentException e) {
            // File 2 still reads "New book3", so the rejected update wrote nothing before failing.
            Assert.assertArrayEquals(new Object[] { "New book3" }, dbUnitHelper.executeQuery(SELECT_NAME_SQL, 2L));
        }
    }

    /**
     * A move onto a name the destination already holds fails and changes nothing.
     */
    @Test
    public void testMoveDuplicatedName() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Puts a second "New book5" into directory 9, so that moving file 4 there would repeat a
        // name inside one directory.
        provider.create(null, 5, 3, "New book5", new Date(), "Another book5", "", 9,
            EnumSet.noneOf(FileObjectAttr.class));
        try {
            // Any RuntimeException is accepted. The checks after the try confirm file 4 kept
            // parent 10 and its old full name.
            provider.move(4, 9);
            Assert.fail("Exception should be thrown");
        } catch (RuntimeException e) {
            System.out.println("Caught exception: " + e.getMessage());
        }
        Assert.assertEquals(10, provider.load(4).getParentId());
        Assert.assertEquals("/Cat1/Cat11/New book5", provider.getFullName(4));
    }

    @Test
    public void testCreate1() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // 插入到根目录下
        MutableLong fileId2 = new MutableLong(0);
        MutableLong fileId3 = new MutableLong(0);
        // A null holder means the new id is not reported back. fileId2 and fileId3 receive the ids
        // their creates assign.
        int count1 =
            provider.create(null, 7, 4, "Image211", DateTimeUtils.createLocalDate(2013, 3, 25)
                .getTime(), "Dog1", "Head of dog1", 0, EnumSet.noneOf(FileObjectAttr.class));
        // 插入到根目录下
        int count2 =
            provider.create(fileId2, 7, 4, "Image212", DateTimeUtils.createLocalDate(2011, 9, 17)
                .getTime(), "Cow1", "Tail of cow1", 0, EnumSet.of(FileObjectAttr.READONLY));
        int count3 = provider.create(fileId3, 5, 3, "Image213", DateTimeUtils.createLocalDate(2014,
            11, 2).getTime(), "Flower1", "flower1", 55, EnumSet.of(FileObjectAttr.HIDDEN));

        Assert.assertEquals(1, count1);
        Assert.assertEquals(1, count2);
        Assert.assertEquals(1, count3);

        // The expected ids 17 and 18 rely on the sequence reset in initDataSource and on these
        // three creates running in this order.
        Assert.assertEquals(new MutableLong(17), fileId2);
        Assert.assertEquals(new MutableLong(18), fileId3);

        // 查询新创建的文件
        Object[] fileRow = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 17L);
        // The new row has object 7, type 4, SIZE 0 because no content has been written yet, ATTRS
        // 1 for READONLY (testUpdate1 also stores READONLY as 1) and PARENT_ID 0 for the root.
        Assert.assertArrayEquals(
            new Object[] { 17L, 7L, 4L, "Image212", 0L, "Cow1", "Tail of cow1",
                DateTimeUtils.createLocalDate(2011, 9, 17).getTime(),
                1L, 0L }, fileRow);

        // 查看层次路径数据
        List<Object[]> pathRows2 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 13L);
        // The creates leave the existing path rows alone. Directory 13 holds itself at depth 0 and
        // file 8 at depth 1.
        Assert.assertEquals(2, pathRows2.size());
        Assert.assertArrayEquals(new Object[] { 13L, 8L, 1L }, pathRows2.get(0));
        Assert.assertArrayEquals(new Object[] { 13L, 13L, 0L }, pathRows2.get(1));

        // 查看层次路径数据
        List<Object[]> pathRows3 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 12L);
        // Under 12, file 13 sits at depth 1 and file 8, which is under 13, at depth 2, so depths
        // add along the chain: 1 + 1 = 2.
        Assert.assertEquals(4, pathRows3.size());
        Assert.assertArrayEquals(new Object[] { 12L, 7L, 1L }, pathRows3.get(0));
        Assert.assertArrayEquals(new Object[] { 12L, 8L, 2L }, pathRows3.get(1));
        Assert.assertArrayEquals(new Object[] { 12L, 12L, 0L }, pathRows3.get(2));
        Assert.assertArrayEquals(new Object[] { 12L, 13L, 1L }, pathRows3.get(3));

    }

    @Test
    public void testUpdate1() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // 更新id为2的文件
        int count1 =
            provider.update(2, "New pet book", DateTimeUtils.createLocalDate(2013, 3, 25)
                .getTime(), "This is a new pet book", "Long ago",
                EnumSet.of(FileObjectAttr.READONLY));

        Assert.assertEquals(1, count1);

        // 查询更新后的数据
        Object[] fileRow = dbUnitHelper.executeQuery(SELECT_ALL_SQL, 2L);
        // Update leaves SIZE 3, object 5, type 3 and parent 9 alone. Name, time, description,
        // summary and ATTRS (READONLY as 1) change.
        Assert.assertArrayEquals(
            new Object[] { 2L, 5L, 3L, "New pet book", 3L, "This is a new pet book", "Long ago",
                DateTimeUtils.createLocalDate(2013, 3, 25).getTime(),
                1L, 9L }, fileRow);

    }

    @Test
    public void testCreate2() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // 尝试创建文件, 将会导致异常
        try {
            // The fixture already has "New book5" in directory 10 (file 4, as
            // testMoveDuplicatedName shows), so creating it again there is expected to throw
            // DbException.
            provider.create(null, 5, 3, "New book5",
                DateTimeUtils.createLocalDate(2013, 3, 25).getTime(), "This is a book", "Long ago",
                10, EnumSet.of(FileObjectAttr.HIDDEN));
            Assert.fail("Exception should be thrown");
        } catch (DbException e) {
            // getRootCauseMessage prints the message of the innermost cause in the chain.
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    // Move to another directory.
    @Test
    public void testMove1() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        int count1 = provider.move(7, 9);
        // move returns the number of files moved, 1 here.
        Assert.assertEquals(1, count1);

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows1 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 12L);
        // Directory 12 keeps 13 and 8 but loses its depth-1 row for 7, leaving three rows.
        Assert.assertEquals(3, pathRows1.size());
        Assert.assertArrayEquals(new Object[] { 12L, 8L, 2L }, pathRows1.get(0));
        Assert.assertArrayEquals(new Object[] { 12L, 12L, 0L }, pathRows1.get(1));
        Assert.assertArrayEquals(new Object[] { 12L, 13L, 1L }, pathRows1.get(2));

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows2 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 9L);
        // Directory 9 gains 7 at depth 1, and its other rows keep their depths.
        Assert.assertEquals(8, pathRows2.size());
        Assert.assertArrayEquals(new Object[] { 9L, 2L, 1L }, pathRows2.get(0));
        Assert.assertArrayEquals(new Object[] { 9L, 3L, 2L }, pathRows2.get(1));
        Assert.assertArrayEquals(new Object[] { 9L, 4L, 2L }, pathRows2.get(2));
        Assert.assertArrayEquals(new Object[] { 9L, 5L, 2L }, pathRows2.get(3));
        Assert.assertArrayEquals(new Object[] { 9L, 6L, 2L }, pathRows2.get(4));
        Assert.assertArrayEquals(new Object[] { 9L, 7L, 1L }, pathRows2.get(5));
        Assert.assertArrayEquals(new Object[] { 9L, 9L, 0L }, pathRows2.get(6));
        Assert.assertArrayEquals(new Object[] { 9L, 11L, 1L }, pathRows2.get(7));
    }

    // Move to another directory.
    @Test
    public void testMove2() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        int count1 = provider.move(13, 9);
        Assert.assertEquals(1, count1);

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows1 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 12L);
        // Moving 13 removes both 13 and its child 8 from directory 12, leaving 7 and the self row.
        Assert.assertEquals(2, pathRows1.size());
        Assert.assertArrayEquals(new Object[] { 12L, 7L, 1L }, pathRows1.get(0));
        Assert.assertArrayEquals(new Object[] { 12L, 12L, 0L }, pathRows1.get(1));

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows3 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 13L);
        // Directory 13's own rows move with it unchanged.
        Assert.assertEquals(2, pathRows3.size());
        Assert.assertArrayEquals(new Object[] { 13L, 8L, 1L }, pathRows3.get(0));
        Assert.assertArrayEquals(new Object[] { 13L, 13L, 0L }, pathRows3.get(1));

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows4 = dbUnitHelper.executeQueryList(
            "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 9L);
        // Directory 9 goes from seven rows to nine: 13 is added at depth 1 and 8 at depth 2.
        Assert.assertEquals(9, pathRows4.size());
        Assert.assertArrayEquals(new Object[] { 9L, 2L, 1L }, pathRows4.get(0));

        // Verify content in "FS_FILE_PATH" table.
        List<Object[]> pathRows2 =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE A_ID = ? ORDER BY D_ID", 10L);
        // Directory 10 is outside the moved branch and keeps its three rows.
        Assert.assertEquals(3, pathRows2.size());
        Assert.assertArrayEquals(new Object[] { 10L, 3L, 1L }, pathRows2.get(0));
        Assert.assertArrayEquals(new Object[] { 10L, 4L, 1L }, pathRows2.get(1));
        Assert.assertArrayEquals(new Object[] { 10L, 10L, 0L }, pathRows2.get(2));
    }

    // Move a file or directory to another parent Id which is invalid, an
    // exception should be thrown.
    @Test
    public void testMove3() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Try move to parent Id which is not exist.
        try {
            provider.move(55, 300);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
        // Try move to another invalid parent Id.
        try {
            provider.move(55, 102);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
        // Try move to itself, which is not allowed.
        try {
            // Moving a file into itself is rejected like an unknown parent.
            provider.move(55, 55);
            Assert.fail("Exception should be thrown");
        } catch (Exception e) {
            System.out.println("Caught exception: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * A move to the root keeps only the moved file's self row as its path.
     */
    @Test
    public void testMoveToRoot() throws Exception {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Moving to ROOT_ID returns 1, and the parent then reads back as 0.
        Assert.assertEquals(1, provider.move(3, MysqlFileSystemProvider.ROOT_ID));
        Assert.assertEquals(0, provider.load(3).getParentId());
        Assert.assertEquals("/New book4", provider.getFullName(3));

        List<Object[]> pathRows =
            dbUnitHelper.executeQueryList(
                "SELECT A_ID, D_ID, DEPTH FROM FS_FILE_PATH WHERE D_ID = ? ORDER BY A_ID", 3L);
        // Only the self row (3, 3, 0) still has 3 as D_ID; the rows that tied it to its old
        // directories are gone.
        Assert.assertEquals(1, pathRows.size());
        Assert.assertArrayEquals(new Object[] { 3L, 3L, 0L }, pathRows.get(0));
    }

    /**
     * Full names join directory names from the root down with "/", and id 0 gives "/". File 6 is
     * in 11 ("Cat12"), which is in 9 ("Cat1") under the root, giving "/Cat1/Cat12/New book7". Ids
     * 14 and 1 both give "/New book1".
     */
    @Test
    public void testGetFullName() {

        MysqlFileSystemProvider provider = new MysqlFileSystemProvider();
        provider.setSessionFactory(getSessionFactory());

        // Root directory
        Assert.assertEquals("/", provider.getFullName(0));

        // "New book1" in root directory
        Assert.assertEquals(
            "/New book1",
            provider.getFullName(14));

        // File 1 is no root: its full name is its own name
        Assert.assertEquals(
            "/New book1",
            provider.getFullName(1));

        // "New book3" in "Cat1" directory
        Assert.assertEquals(
            "/Cat1/New book3",
            provider.getFullName(2));

        // "New book7" in "Cat1" and "Cat12" directory
        Assert.assertEquals(
            "/Cat1/Cat12/New book7",
            provider.getFullName(6));

        // "New book9" in "Cat2" and "Cat21" directory
        Assert.assertEquals(
            "/Cat2/Cat21/New book9",
            provider.getFullName(8));

    }

}
