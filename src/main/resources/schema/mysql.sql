-- MySQL schema of the dictionary (MY_DICT) and the virtual file system (FS_FILE, FS_FILE_CONTENT,
-- FS_FILE_PATH).

-- Keys compare case-insensitively: "A" and "a" are the same key of a category.
CREATE TABLE IF NOT EXISTS MY_DICT (
  CATEGORY_ID     INT           NOT NULL,
  KEY1            VARCHAR(200)  NOT NULL,
  VALUE           VARCHAR(2000),
  ENABLED         SMALLINT      NOT NULL DEFAULT 1,
  PARENT_KEY      VARCHAR(200),
  LAST_WRITE_TIME DATETIME,
  PRIMARY KEY (CATEGORY_ID, KEY1)
) DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;

CREATE TABLE IF NOT EXISTS FS_FILE (
  FILE_ID         BIGINT        NOT NULL AUTO_INCREMENT,
  OBJECT_ID       BIGINT        NOT NULL,
  FILE_TYPE       BIGINT        NOT NULL,
  NAME            VARCHAR(200)  NOT NULL,
  SIZE            BIGINT        NOT NULL DEFAULT 0,
  DESCRIPTION     VARCHAR(200),
  SUMMARY         VARCHAR(2000),
  LAST_WRITE_TIME DATETIME,
  ATTRS           BIGINT        NOT NULL DEFAULT 0,
  PARENT_ID       BIGINT        NOT NULL DEFAULT 0,
  PRIMARY KEY (FILE_ID),
  UNIQUE KEY UK_FS_FILE (OBJECT_ID, FILE_TYPE, NAME, PARENT_ID)
) DEFAULT CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS FS_FILE_CONTENT (
  FILE_ID         BIGINT        NOT NULL,
  CONTENT         LONGBLOB,
  PRIMARY KEY (FILE_ID)
);

-- Closure table: one row for each ancestor A_ID of each file D_ID, DEPTH levels apart, and a
-- row (n, n, 0) for each file. A_ID 0 is the root, which has no FS_FILE row.
CREATE TABLE IF NOT EXISTS FS_FILE_PATH (
  A_ID            BIGINT        NOT NULL,
  D_ID            BIGINT        NOT NULL,
  DEPTH           INT           NOT NULL,
  PRIMARY KEY (A_ID, D_ID)
);
