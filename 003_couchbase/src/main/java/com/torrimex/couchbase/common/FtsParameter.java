/*
 * Maps the Couchbase full-text search option names skip and limit to enum values. The match is
 * case-sensitive, and fromString returns null for null or any other text.
 */
package com.torrimex.couchbase.common;

public enum FtsParameter {
	
	// Values
	
	SKIP,
	
	LIMIT;
	
	// Couchbase Values Names
	
	public static final String COUCHBASE_SKIP_FTS_PARAMETER = "skip";
	
	public static final String COUCHBASE_LIMIT_FTS_PARAMETER = "limit";
	
	// Helper
	
	public static FtsParameter fromString(String rawValue) {

		FtsParameter ftsParameter = null;
		
		if (rawValue != null) {
			switch(rawValue) {
				case COUCHBASE_SKIP_FTS_PARAMETER:
					ftsParameter = SKIP;
					break;
		
				case COUCHBASE_LIMIT_FTS_PARAMETER:
					ftsParameter = LIMIT;
					break;
			}
		}
		
		return ftsParameter;
	}

}
