/*
 * Couples a SqlCommand with keyed arguments and a transaction flag, and reports its own outcome as
 * an OperationResult.
 */
package db.operation;

import plugins.sql.db.SqlCommand;

/**
 * One SQL command with its flags, and the result it reports to.
 */
public interface Operation extends OperationResult {

  <T> T getArgument(String key);

  SqlCommand getCommand();

  boolean isNoResult();

  /**
   * Boxed, so besides true and false it can also be null.
   */
  Boolean getInTransaction();

}
