/*
 * Builds an operation from an argument map and records its outcome in an inner ResultCollector
 * instead of replying. Callers afterwards read the outcome back as a result map or an error map,
 * add it to a batch list, or send the error to a channel reply. Operations marked noResult add
 * nothing to such lists.
 */
package db.operation;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MethodCallOperation extends DelegatingOperation {

  /**
   * One collector per operation; a later success or error overwrites earlier values.
   */
  final ResultCollector collector = new ResultCollector();

  final Map<String, Object> arguments;
  /**
   * Fixed at construction; isNoResult returns it instead of the noResult entry in the map.
   */
  final boolean noResult;

  public MethodCallOperation(
          Map<String, Object> arguments,
          boolean noResult) {
      this.arguments = arguments;
      this.noResult = noResult;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getArgument(String key) {
      // The cast is unchecked, so a value of the wrong type fails where the caller assigns it.
      return (T) arguments.get(key);
  }

  @Override
  public boolean isNoResult() {
    return noResult;
  }

  @Override
  public OperationResult getOperationResult() {
      return collector;
  }

  public String getMethod() {
    return (String)arguments.get("method");
}

  /**
   * The shape is {"error": {"code", "message", "data"}}; entries the collector never received stay
   * null.
   */
  public Map<String, Object> toErrorMap() {
    Map<String, Object> errorMap = new HashMap<>();
    Map<String, Object> details = new HashMap<>();
    details.put("code", collector.errorCode);
    details.put("message", collector.errorMessage);
    details.put("data", collector.errorDetails);
    errorMap.put("error", details);
    return errorMap;
}

  public Map<String, Object> toResultMap() {
      Map<String, Object> successMap = new HashMap<>();
      // Holds null when success was never called.
      successMap.put("result", collector.result);
      return successMap;
  }


  public void sendError(MethodChannel.Result result) {
    result.error(collector.errorCode, collector.errorMessage, collector.errorDetails);
  }

  public void addResultTo(List<Map<String, Object>> resultList) {
    if (!isNoResult()) {
      resultList.add(toResultMap());
    }
  }

  public void addErrorTo(List<Map<String, Object>> resultList) {
    if (!isNoResult()) {
      resultList.add(toErrorMap());
    }
  }

  /**
   * Inner class whose four fields start as null and keep whatever the last call set, so an
   * operation can hold both a result and an error.
   */
  public class ResultCollector implements OperationResult {

    Object result;
    String errorCode;
    String errorMessage;
    Object errorDetails;

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public void success(Object result) {
        this.result = result;
    }

}


}
