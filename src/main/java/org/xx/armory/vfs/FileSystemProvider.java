/*
 * Declares the operations of a virtual file system where a file is reached either by its own id or
 * by object id, file type, name and parent id. Metadata comes back as FileObject or
 * DirectoryObject, while content passes through a byte array or through a ContentHandler given a
 * stream.
 */
package org.xx.armory.vfs;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableLong;

/**
 * A virtual file system: files are found by id, or by object id, file type, name and parent id.
 */
public interface FileSystemProvider {

    int delete(long objectId, long fileType);

    int delete(long objectId, long fileType, String fileName, long parentId);

    int delete(long fileId);

    FileObject load(long objectId, long fileType, String fileName, long parentId);

    List<DirectoryObject> loadDirectories(long objectId, long fileType, long parentId);

    FileObject load(long fileId);

    void readContent(long fileId, ContentHandler handler) throws IOException;

    void writeContent(long fileId, byte[] byteContent) throws IOException;

    void writeContent(long fileId, ContentHandler handler) throws IOException;

    List<FileObject> load(long objectId, long fileType, long parentId, Set<FileObjectAttr> attrs);

    /**
     * The MutableLong parameter can be changed by the callee, so an implementation can store the
     * new file's id in it.
     */
    int create(MutableLong fileId, long objectId, long fileType, String fileName,
               Date lastWriteTime, String description, String summary, long parentId, Set<FileObjectAttr> attrs);

    int update(long fileId, String fileName, Date lastWriteTime,
               String description, String summary, Set<FileObjectAttr> attrs);

    int move(long fileId, long dstParentId);

    String getFullName(long fileId);
}
