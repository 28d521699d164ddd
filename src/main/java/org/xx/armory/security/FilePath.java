package org.xx.armory.security;

/**
 * One row of the FS_FILE_PATH closure table: ancestor A_ID of descendant D_ID.
 */
public final class FilePath {

    private final int aId;

    private final int dId;

    public FilePath(int aId, int dId) {
        this.aId = aId;
        this.dId = dId;
    }

    public int getaId() {
        return aId;
    }

    public int getdId() {
        return dId;
    }
}
