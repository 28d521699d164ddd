-- Oracle schema of the dictionary (MY_DICT). "KEY", "VALUE" and "ENABLED" are quoted, uppercase,
-- as OracleDictProvider names them.
CREATE TABLE MY_DICT (
  CATEGORY_ID     NUMBER(10)     NOT NULL,
  "KEY"           VARCHAR2(200)  NOT NULL,
  "VALUE"         VARCHAR2(2000),
  "ENABLED"       NUMBER(1)      DEFAULT 1 NOT NULL,
  PARENT_KEY      VARCHAR2(200),
  LAST_WRITE_TIME DATE,
  CONSTRAINT PK_MY_DICT PRIMARY KEY (CATEGORY_ID, "KEY")
);
