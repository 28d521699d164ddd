package org.xx.armory.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * A named value for the #name# placeholders of a statement.
 */
public final class Parameter
{
  private final String name;
  private final ParameterType type;
  private Object value;

  private Parameter(String name,
                    ParameterType type,
                    Object value)
  {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName()
  {
    return name;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  /**
   * Binds the value at the given position of a statement: INTEGER as a long, DATETIME as a
   * timestamp, STRING as a string, null as SQL NULL.
   */
  public void bind(PreparedStatement statement,
                   int position)
    throws SQLException
  {
    switch (type)
    {
      case INTEGER:
        if (value == null)
        {
          statement.setNull(position, Types.BIGINT);
        }
        else
        {
          statement.setLong(position, ((Number) value).longValue());
        }
        break;
      case DATETIME:
        statement.setTimestamp(position, value == null ? null : new Timestamp(((Date) value).getTime()));
        break;
      default:
        statement.setString(position, value == null ? null : value.toString());
        break;
    }
  }

  /**
   * Builds a Parameter; what SessionFactory.newParameter returns.
   */
  public static final class Builder
  {
    private final Parameter parameter;

    public Builder(String name,
                   ParameterType type,
                   Object value)
    {
      this.parameter = new Parameter(name, type, value);
    }

    /**
     * Takes the column's declared length of a STRING value. JDBC sizes a bound string by itself,
     * so the length does not change the binding.
     */
    public Builder setSize(int size)
    {
      return this;
    }

    public Parameter build()
    {
      return parameter;
    }
  }
}
