/*
 * Runs a per-row callback over the rows the implementer supplies, and replaces named placeholders
 * in query text.
 */
package com.torrimex.couchbase.common.handler.query;

import java.util.List;
import java.util.regex.Matcher;

public interface QueryHandler<T> {
	
	public static final String WHOLE_WORD_REGEX = "\\b";
	
	public List<T> getQueryRows();
	
	public void processQueryRow(T row) throws Exception;

	public default String parametrizedQuery(String query, String name, String value) {
		// Word boundaries keep the name "age" from matching inside "page". The name itself is used
		// as a regex and is not quoted.
		StringBuilder wholeWordName = new StringBuilder(WHOLE_WORD_REGEX).append(name).append(WHOLE_WORD_REGEX);
		// quoteReplacement keeps any $ or \ in the value literal.
		query = query.replaceAll(wholeWordName.toString(), Matcher.quoteReplacement(value));
		return query;
	}
	
	public default void processQueryRows() throws Exception {
		List<T> queryRows = getQueryRows();
		// A null or empty row list does nothing.
		if (queryRows == null || queryRows.isEmpty()) {
			return;
		}
		for (T queryRow : queryRows) {
			processQueryRow(queryRow);
		}
	}
	
}
