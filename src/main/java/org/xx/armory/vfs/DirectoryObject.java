package org.xx.armory.vfs;

/**
 * A directory and the number of files directly under it.
 */
public interface DirectoryObject {

    long getId();

    String getName();

    long getObjectId();

    long getFileType();

    long getParentId();

    long getFileCount();
}
