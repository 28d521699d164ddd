/*
 * Getters only, with no setters, so a FileObject describes a file's stored metadata, and its
 * attribute bits come back as a set of FileObjectAttr values.
 */
package org.xx.armory.vfs;

import java.util.Date;
import java.util.Set;

/**
 * A file's metadata, as FS_FILE holds it.
 */
public interface FileObject {

    long getId();

    long getObjectId();

    long getFileType();

    String getName();

    long getSize();

    String getDescription();

    String getSummary();

    Date getLastWriteTime();

    Set<FileObjectAttr> getAttrs();

    long getParentId();
}
