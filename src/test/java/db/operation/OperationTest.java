/*
 * Unit tests that pin how the two operation kinds read their inputs and report outcomes.
 * MethodCallOperation reads a batch entry map and appends its recorded outcome to a list as a
 * one-key map. ChannelOperation takes an explicit SqlCommand and passes outcomes to a
 * MethodChannel.Result. A flag counts only when the map holds a Boolean, and a true second
 * constructor argument keeps a batch entry from adding anything.
 */
package db.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import plugins.sql.db.SqlCommand;

public class OperationTest {

    /**
     * Builds a map from alternating keys and values, for both inputs and expected lists. An odd
     * count throws ArrayIndexOutOfBoundsException at i + 1, and a key that is not a String throws
     * ClassCastException. When a key repeats, its last value wins.
     */
    private static Map<String, Object> entry(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return arguments;
    }

    @Test
    public void aBatchEntryCarriesItsCommandAndAddsItsOutcome() {
        MethodCallOperation operation = new MethodCallOperation(entry("method", "query", "sql", "SELECT ?",
                "arguments", Arrays.<Object>asList(1), "inTransaction", true, "continueOnError", true), false);
        assertEquals("query", operation.getMethod());
        assertEquals("SELECT ?", operation.getCommand().getSql());
        assertEquals(Arrays.<Object>asList(1), operation.getCommand().getArguments());
        assertEquals(Boolean.TRUE, operation.getInTransaction());
        assertTrue(operation.isContinueOnError());

        List<Map<String, Object>> results = new ArrayList<>();
        // One operation records twice here. Success then addResultTo gives {result=7}, and error
        // then addErrorTo gives an error entry whose details map holds the third error argument
        // under "data".
        operation.success(7);
        operation.addResultTo(results);
        operation.error("sqlite_error", "no such table", "SELECT ?");
        operation.addErrorTo(results);
        Map<String, Object> details = entry("code", "sqlite_error", "message", "no such table", "data", "SELECT ?");
        assertEquals(Arrays.asList(entry("result", 7), entry("error", details)), results);
    }

    @Test
    public void noResultEntriesAddNothing() {
        // The map says noResult false, but the constructor's true wins: neither add method touches
        // the list.
        MethodCallOperation operation = new MethodCallOperation(entry("noResult", false), true);
        List<Map<String, Object>> results = new ArrayList<>();
        operation.success(1);
        operation.addResultTo(results);
        operation.addErrorTo(results);
        assertTrue(results.isEmpty());
    }

    @Test
    public void flagsAreTrueOnlyWhenGivenAsBooleanTrue() {
        // The string "true" and the Integer 1 do not count as set. An inTransaction that is absent
        // or not a Boolean reads as null, not false.
        MethodCallOperation operation = new MethodCallOperation(
                entry("inTransaction", "true", "continueOnError", 1), false);
        assertNull(operation.getInTransaction());
        assertFalse(operation.isContinueOnError());
        // Only an explicit false gives Boolean.FALSE, so getInTransaction has three states: true,
        // false and null.
        assertEquals(Boolean.FALSE, new MethodCallOperation(entry("inTransaction", false), false).getInTransaction());
    }

    @Test
    public void aChannelOperationRepliesToTheChannelAndLooksUpNoArguments() {
        final List<Object> replies = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                replies.add(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                replies.add(errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
            }
        };
        // Null arguments are accepted when the command is built.
        SqlCommand command = new SqlCommand("DELETE FROM strip", null);
        ChannelOperation operation = new ChannelOperation(result, command, true);
        assertEquals(command, operation.getCommand());
        assertEquals(Boolean.TRUE, operation.getInTransaction());
        // A channel operation has no entry map, so getArgument gives null even for "sql".
        assertNull(operation.getArgument("sql"));
        assertFalse(operation.isNoResult());
        assertFalse(operation.isContinueOnError());

        operation.success(3);
        operation.error("sqlite_error", "locked", null);
        // Replies arrive in call order. The error string is formatted by this test's Result, which
        // ignores the details.
        assertEquals(Arrays.<Object>asList(3, "sqlite_error: locked"), replies);
    }
}
