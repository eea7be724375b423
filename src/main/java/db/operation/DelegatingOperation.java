/*
 * Forwards success and error to the OperationResult the subclass supplies, so the outcome can be
 * captured rather than sent straight away.
 */
package db.operation;

public abstract class DelegatingOperation extends BaseOperation {

  protected abstract OperationResult getOperationResult();

  @SuppressWarnings("unchecked")
  @Override
  public void error(String code, String message, Object data) {
      getOperationResult().error(code, message, data);
  }

  @Override
  public void success(Object result) {
      getOperationResult().success(result);
  }

}
