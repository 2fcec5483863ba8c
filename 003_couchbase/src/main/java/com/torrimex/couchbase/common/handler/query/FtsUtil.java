/*
 * Helpers for Couchbase full-text search: turning a comma-separated field list into SearchOptions
 * and running a query-string search against a named index.
 */
package com.torrimex.couchbase.common.handler.query;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.search.SearchOptions;
import com.couchbase.client.java.search.SearchQuery;
import com.couchbase.client.java.search.queries.QueryStringQuery;
import com.couchbase.client.java.search.result.SearchResult;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.QueryType;

public class FtsUtil {
	
	// Parameters
	
	static String COMMA = String.valueOf(CouchbaseUtil.COMMA);
	
	// Helper
	
	public static SearchOptions getFtsOptions(String rawFields) {
		// rawFields must not be null. For example, " title, body " splits and trims to title and
		// body.
		String[] parsedFields = rawFields.split(COMMA);
		if (parsedFields != null) {
			for (int indexNumber = 0, indicesNumber = parsedFields.length; indexNumber < indicesNumber; indexNumber++) {
				parsedFields[indexNumber] = parsedFields[indexNumber].trim();
			}
		}
		return SearchOptions.searchOptions().fields(parsedFields);
	}
	
	public static SearchResult runFtsQuery(QueryType queryType, String queryString, Cluster cluster, String searchIndex, SearchOptions ftsOptions) {
		// Build Query
		QueryStringQuery query = null;
		// QUERYSTRING is the only case. A null queryType makes the switch throw a
		// NullPointerException.
		switch(queryType) {
			case QUERYSTRING:
				query = SearchQuery.queryString(queryString);
				break;
		}
		// Execute Query
		return cluster.searchQuery(searchIndex, query, ftsOptions);
	}

}
