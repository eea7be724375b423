/*
 * Runs two batch entries and one single command through the operation classes and prints each
 * one's SQL, arguments, flags and outcome. A batch entry is a plain map keyed by "method", "sql",
 * "arguments" and the flag names. Each operation is told its outcome by success or error before
 * addResultTo or addErrorTo copies that outcome into the shared results list, so the calls must
 * come in that order. The channel operation adds nothing to a list; it hands its outcome to its
 * own Result.
 */
package db.operation;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugins.sql.db.SqlCommand;

/**
 * The library as a SQL plugin's code uses it: each batch entry becomes a MethodCallOperation whose
 * outcome goes into the batch's result list, and a single command is answered on its channel.
 */
public class OperationExample {

    public static void main(String[] args) {
        List<Map<String, Object>> results = new ArrayList<>();

        Map<String, Object> insert = new HashMap<>();
        insert.put("method", "insert");
        insert.put("sql", "INSERT INTO strip (name, color) VALUES (?, ?)");
        insert.put("arguments", Arrays.<Object>asList("desk", 16746496));
        // The flag must be a Boolean: OperationTest shows that the string "true" leaves
        // getInTransaction null.
        insert.put("inTransaction", true);
        // OperationTest shows that a true second argument makes both add methods add nothing, even
        // when the map's noResult is false.
        MethodCallOperation first = new MethodCallOperation(insert, false);
        print(first);
        // OperationTest expects the pair of calls to append a one-key map, here {result=1}.
        first.success(1);
        first.addResultTo(results);

        Map<String, Object> query = new HashMap<>();
        query.put("method", "query");
        query.put("sql", "SELECT color FROM lamp WHERE name = ?");
        query.put("arguments", Arrays.<Object>asList("desk"));
        // With continueOnError set, the failure is recorded in the list as an error entry for the
        // batch.
        query.put("continueOnError", true);
        MethodCallOperation second = new MethodCallOperation(query, false);
        print(second);
        // The SQL goes in as the error details, so the appended entry is
        // {error={code=sqlite_error, message=no such table: lamp, data=the SELECT text}}, matching
        // OperationTest's shape.
        second.error("sqlite_error", "no such table: lamp", second.getCommand().getSql());
        second.addErrorTo(results);

        // The list holds the insert's result and then the query's error, in the order they were
        // added.
        System.out.println("result list: " + results);

        MethodChannel.Result channel = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("channel reply: " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("channel error: " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("channel: not implemented");
            }
        };
        // OperationTest shows the third argument becomes getInTransaction, so this command reports
        // false.
        ChannelOperation single = new ChannelOperation(channel,
                new SqlCommand("DELETE FROM strip WHERE name = ?", Arrays.<Object>asList("desk")), false);
        print(single);
        // The channel's Result receives this directly and prints "channel reply: 1".
        single.success(1);
    }

    /**
     * Uses only getters common to both operation kinds. For a ChannelOperation, OperationTest
     * expects no result and continue on error to read false.
     */
    private static void print(BaseOperation operation) {
        System.out.println(operation.getCommand().getSql() + " " + operation.getCommand().getArguments()
                + ", in transaction: " + operation.getInTransaction()
                + ", no result: " + operation.isNoResult()
                + ", continue on error: " + operation.isContinueOnError());
    }
}
