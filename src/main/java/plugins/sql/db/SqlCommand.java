/*
 * Holds SQL text and its argument list, stored as given, for Operation.getCommand(). Neither field
 * changes after construction.
 */
package plugins.sql.db;

import java.util.List;

/**
 * A SQL statement and the values bound to its parameters, for the code that runs it.
 */
public class SqlCommand {

  private final String sql;
  private final List<Object> arguments;

  public SqlCommand(String sql, List<Object> arguments) {
      this.sql = sql;
      this.arguments = arguments;
  }

  public String getSql() {
      return sql;
  }

  public List<Object> getArguments() {
      return arguments;
  }

}
