/*
 * Holds a file's metadata for FileObject: the constructor copies its ten arguments into final
 * fields, and each getter returns one of them as given. The Date and the Set are kept by
 * reference, not copied, so whoever changes the instances passed in also changes what this object
 * reports.
 */
package org.xx.armory.vfs.impl;

import java.util.Date;
import java.util.Set;

import org.xx.armory.vfs.FileObject;
import org.xx.armory.vfs.FileObjectAttr;

/**
 * A file's metadata as loaded.
 */
public class BasicFileObject implements FileObject {

    private final long id;

    private final long objectId;

    private final long fileType;

    private final String name;

    private final long size;

    private final String description;

    private final String summary;

    private final Date lastWriteTime;

    /**
     * Stored exactly as passed with no null check, so getAttrs returns null if the constructor
     * received null.
     */
    private final Set<FileObjectAttr> attrs;

    private final long parentId;

    /**
     * Five of the parameters are long (id, objectId, fileType, size, parentId), so swapping two of
     * them still compiles and silently stores wrong values.
     */
    public BasicFileObject(long id, long objectId, long fileType, String name, long size, String description,
                           String summary, Date lastWriteTime, Set<FileObjectAttr> attrs, long parentId) {
        this.id = id;
        this.objectId = objectId;
        this.fileType = fileType;
        this.name = name;
        this.size = size;
        this.description = description;
        this.summary = summary;
        this.lastWriteTime = lastWriteTime;
        this.attrs = attrs;
        this.parentId = parentId;
    }

    @Override
    public long getId() {
        return id;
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
    public String getName() {
        return name;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public Date getLastWriteTime() {
        return lastWriteTime;
    }

    @Override
    public Set<FileObjectAttr> getAttrs() {
        return attrs;
    }

    @Override
    public long getParentId() {
        return parentId;
    }
}
