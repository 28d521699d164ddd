package org.xx.armory.vfs;

/**
 * Attributes of a file, each a bit of FS_FILE.ATTRS.
 */
public enum FileObjectAttr {
    READONLY(1),
    HIDDEN(2),
    SUB_DIRECTORY(16);

    private final long value;

    FileObjectAttr(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}
