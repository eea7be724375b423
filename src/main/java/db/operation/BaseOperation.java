/*
 * Derives an operation's SQL command and flags (the SQL text, its arguments, noResult,
 * inTransaction and continueOnError) from argument lookups that subclasses supply through
 * getArgument.
 */
package db.operation;

import plugins.sql.db.SqlCommand;

import java.util.List;

public abstract class BaseOperation implements Operation {

  @SuppressWarnings("unchecked")
  private String getSql() {
      return getArgument("sql");
  }

  @SuppressWarnings("unchecked")
  private List<Object> getArguments() {
      return getArgument("arguments");
  }

  @Override
  public SqlCommand getCommand() {
      return new SqlCommand(getSql(), getArguments());
  }

  @Override
  public boolean isNoResult() {
      // Only a Boolean true counts; a missing or non-Boolean value reads as false.
      return Boolean.TRUE.equals(getArgument("noResult"));
  }

  @Override
  public Boolean getInTransaction() {
      return getBooleanArgument("inTransaction");
  }

  public boolean isContinueOnError() {
    return Boolean.TRUE.equals(getArgument("continueOnError"));
  }

  private Boolean getBooleanArgument(String key) {
    Object value = getArgument(key);
    // Unlike the other flags, a missing or non-Boolean value gives null rather than false.
    return value instanceof Boolean ? (Boolean) value : null;
  }

}
