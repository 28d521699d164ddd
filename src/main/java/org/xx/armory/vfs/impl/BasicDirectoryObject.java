/*
 * Holds one directory's values for DirectoryObject: the constructor stores all six values in final
 * fields, and each getter returns its field unchanged, so an instance never changes after it is
 * built.
 */
package org.xx.armory.vfs.impl;

import org.xx.armory.vfs.DirectoryObject;

/**
 * A directory as loaded, with the number of files directly under it.
 */
public class BasicDirectoryObject implements DirectoryObject {

    private final long id;

    private final String name;

    private final long objectId;

    private final long fileType;

    private final long parentId;

    /**
     * Set only from the constructor argument; nothing here counts files, so the value is whatever
     * the caller computed.
     */
    private final long fileCount;

    /**
     * Argument order matters: here name follows id directly, unlike BasicFileObject, where
     * objectId and fileType come before name.
     */
    public BasicDirectoryObject(long id, String name, long objectId, long fileType, long parentId,
                                long fileCount) {
        this.id = id;
        this.name = name;
        this.objectId = objectId;
        this.fileType = fileType;
        this.parentId = parentId;
        this.fileCount = fileCount;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getObjectId() {
        return objectId;
    }

    @Override
    public long getFileType() {
        return fileType;
    }

    @Override
    public long getParentId() {
        return parentId;
    }

    @Override
    public long getFileCount() {
        return fileCount;
    }
}
