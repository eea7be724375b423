/*
 * Wraps an already built SqlCommand and a channel reply, answering that reply directly on success
 * or error instead of reading values from arguments.
 */
package db.operation;

import plugins.sql.db.SqlCommand;

import io.flutter.plugin.common.MethodChannel;

public class ChannelOperation extends BaseOperation {

  private final MethodChannel.Result channelResult;
  private final SqlCommand command;
  private final Boolean inTransaction;

  public ChannelOperation(
          MethodChannel.Result channelResult,
          SqlCommand command,
          Boolean inTransaction) {
      this.channelResult = channelResult;
      this.command = command;
      this.inTransaction = inTransaction;
  }

  @Override
  public SqlCommand getCommand() {
      return command;
  }

  @Override
  public <T> T getArgument(String key) {
      // Always null, so the inherited noResult and continueOnError lookups give false.
      return null;
  }

  @Override
  public Boolean getInTransaction() {
      // Returned as given, so a null passed to the constructor stays null.
      return inTransaction;
  }

  @Override
  public void error(String code, String message, Object data) {
      channelResult.error(code, message, data);
  }

  @Override
  public void success(Object result) {
      channelResult.success(result);
  }

}
