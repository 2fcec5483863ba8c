/*
 * Shared static helpers for the Couchbase code: constants for JSON punctuation and node names,
 * writing a key and raw value bytes to a stream, escaping and quoting text as a JSON string
 * literal, turning a query type name into a QueryType, and deep-copying Couchbase JSON values. All
 * methods are static and keep no state. The only shared mutable data is the
 * QUERY_EXCLUDE_PARAMETERS set, which is filled once when the class loads.
 */
package com.torrimex.couchbase.common;

import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonNull;
import com.couchbase.client.java.json.JsonObject;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class CouchbaseUtil {
	
	// Characters
	
	public static final char COMMA = ',';
	
	public static final char COLON = ':';
	
	public static final char QUOTE = '"';
	
	// Nodes
	
	public static final String ID_NODE_NAME = "id";
	
	public static final String INDEX_NODE_NAME = "index";
	
	public static final String SCORE_NODE_NAME = "score";
	
	public static final String CONTENT_NODE_NAME = "content";
	
	// Patterns
	
	public static final Pattern INTEGER_PATTERN = Pattern.compile("\\d+");
	
	/**
	 * Matches code points 0 to 31, which JSON does not allow unescaped inside a string.
	 */
	public static final Pattern CONTROL_CHARACTER_PATTERN = Pattern.compile("[\\x00-\\x1f]");
	
	// Values
	
	public static final String NULL = "null";

	// Escaped Characters
	
	protected static final String JSON_BACKSLASH_NOT_ESCAPED = "\\\\"; // Once into Java regular expression
	
	/**
	 * Four backslashes in the replacement text produce two, so each single backslash in the input
	 * becomes a doubled one.
	 */
	protected static final String JSON_BACKSLASH_ESCAPED = "\\\\\\\\"; // Twice into Java regular expression
	
	protected static final String JSON_QUOTE_NOT_ESCAPED = "\"";
	
	/**
	 * The replacement text yields a backslash followed by a quote, so a bare quote becomes an
	 * escaped quote.
	 */
	protected static final String JSON_QUOTE_ESCAPED = "\\\\\""; // Once into Java regular expression
	
	// Error Messages
	
	protected static final String NO_QUERY_TYPE = Messages.getString("NO_QUERY_TYPE");

	// End Characters
	
	public static final byte[] NULL_BYTES = NULL.getBytes();
	
	// Exclude Parameters in INPUT
	
	public static final Set<String> QUERY_EXCLUDE_PARAMETERS = new HashSet<String>();
	static {
		// The set holds id, index and score but not content. It is a plain HashSet that every
		// caller shares.
		QUERY_EXCLUDE_PARAMETERS.add(ID_NODE_NAME);
		QUERY_EXCLUDE_PARAMETERS.add(INDEX_NODE_NAME);
		QUERY_EXCLUDE_PARAMETERS.add(SCORE_NODE_NAME);
	};
	
	// Write Name/Value
	
	public static void writeJsonValue(OutputStream outputStream, byte[] key, byte[] rawValue) throws Exception {
		// The key bytes are written unchanged, so the caller must already include any quotes and
		// colon. A null value becomes the bytes of the literal null.
		outputStream.write(key);
		byte[] parsedValue = rawValue == null ? NULL_BYTES : rawValue;
		outputStream.write(parsedValue);
	}

	// Escape and Quote
	
	public static String enquote(String valueString) {
		return new StringBuilder().append(QUOTE).append(valueString).append(QUOTE).toString();
	}
	
	public static String escapeEnquote(String string) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again. For example, a"b\ becomes a\"b\\.
		string = string.replaceAll(JSON_BACKSLASH_NOT_ESCAPED, JSON_BACKSLASH_ESCAPED).replaceAll(JSON_QUOTE_NOT_ESCAPED, JSON_QUOTE_ESCAPED);
		string = CONTROL_CHARACTER_PATTERN.matcher(string).replaceAll(control -> String.format("\\\\u%04x", (int) control.group().charAt(0)));
		// Wraps the result in quotes. The full example above ends as "a\"b\\".
		string = enquote(string);
		return string;
	}

	// Handle Query Type
	
	public static QueryType setQueryType(String rawQueryType) throws Exception {
		if (rawQueryType == null) {
			throw new Exception(NO_QUERY_TYPE);
		}
		QueryType queryType = null;
		try {
			// Upper-casing makes the match case-insensitive, so "queryString" maps to QUERYSTRING.
			// Any other name makes valueOf throw, and that error is rethrown with a readable
			// message.
			queryType = QueryType.valueOf(rawQueryType.toUpperCase());
		} catch (Exception e) {
			// Generate Exception
			throw CouchbaseUtil.unknownTypeException(e, "UNKNOWN_QUERY_TYPE", rawQueryType);
		}
		return queryType;
	}
	
	/**
	 * Looks up the message by key and formats it with the unknown value. The new exception copies
	 * the original's stack trace but does not keep it as its cause.
	 */
	public static Exception unknownTypeException(Exception exception, String errorMessage, String unknownType) {
		// Create a New Exception with found type
		String operationError = String.format(Messages.getString(errorMessage), unknownType);
		Exception newException = new Exception(operationError);
		newException.setStackTrace(exception.getStackTrace());
		return newException;
	}

	// JSON Helper
	
	public static boolean isJsonValueNull(Object jsonValue) {
		// A Java null and a JSON null are treated the same way.
		if (jsonValue == null || jsonValue instanceof JsonNull) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deep-copies objects and arrays by recursion. Strings, numbers, booleans and any other values
	 * are shared, not copied, and null returns null.
	 */
	public static Object copyJsonValue(Object originalJson) {

		Object copiedJson = null;
		
		if (originalJson != null) {
			if (originalJson instanceof JsonObject) {
				JsonObject originalJsonObject = (JsonObject)originalJson;
				JsonObject copiedJsonObject = JsonObject.create();
				for (String key : originalJsonObject.getNames()) {
					Object originalValue = originalJsonObject.get(key);
					Object copiedValue = copyJsonValue(originalValue);
					copiedJsonObject.put(key, copiedValue);
				}
				copiedJson = copiedJsonObject;
				
			} else if (originalJson instanceof JsonArray) {
				JsonArray originalJsonArray = (JsonArray)originalJson;
				int size = originalJsonArray.size();
				// The size is only an initial capacity. Elements are still added one by one in
				// their original order.
				JsonArray copiedJsonArray = JsonArray.create(size);
				for (Object originalElement : originalJsonArray) {
					Object copiedElement = copyJsonValue(originalElement);
					copiedJsonArray.add(copiedElement);
				}
				copiedJson = copiedJsonArray;
				
			} else {
				copiedJson = originalJson;
			}
		}
		
		return copiedJson;
	}
	
}
