/*
 * Two ways out for an operation's outcome; error carries a code, a message and a free-form data
 * object.
 */
package db.operation;

/**
 * Where the outcome of an operation goes: one success value or one error.
 */
public interface OperationResult {

  void error(String errorCode, String errorMessage, Object data);

  void success(Object result);

}
