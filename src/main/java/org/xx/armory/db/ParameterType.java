package org.xx.armory.db;

/**
 * How a parameter's value is bound.
 */
public enum ParameterType
{
  INTEGER,
  STRING,
  DATETIME
}
