/*
 * Lists the document operations and classifies them: GET alone is read-only, GET and REMOVE need
 * only a document id, and each value maps to its own statistic name.
 */
package com.torrimex.couchbase.common;

public enum Operation {

	// Values
	
	UPSERT,
	
	INSERT,
	
	REPLACE,
	
	REMOVE,	
	
	GET,
	
	UPDATE;
	
	// Statistic

	protected static final String COUCHBASE_UPSERT_STATISTIC = "COUCHBASE_UPSERT";

	protected static final String COUCHBASE_INSERT_STATISTIC = "COUCHBASE_INSERT";
	
	protected static final String COUCHBASE_REPLACE_STATISTIC = "COUCHBASE_REPLACE";
	
	protected static final String COUCHBASE_GET_STATISTIC = "COUCHBASE_GET";
	
	protected static final String COUCHBASE_REMOVE_STATISTIC = "COUCHBASE_REMOVE";
	
	protected static final String COUCHBASE_UPDATE_STATISTIC = "COUCHBASE_UPDATE";
	
	// Perform
	
	public boolean isReadOnly() {
		if (GET == this) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only GET and REMOVE return true. Every other operation also needs document content.
	 */
	public boolean needIdOnly() {
		if (isReadOnly() || REMOVE == this) {
			return true;
		}
		return false;
	}
	
	public String statistic() {
		
		String statistic = null;
		
		// The switch covers all six constants, so a non-null operation never gets a null statistic
		// back.
		switch(this) {
		
			case UPSERT:
				statistic = COUCHBASE_UPSERT_STATISTIC;
				break;
				
			case INSERT:
				statistic = COUCHBASE_INSERT_STATISTIC;
				break;
				
			case REPLACE:
				statistic = COUCHBASE_REPLACE_STATISTIC;
				break;
				
			case REMOVE:
				statistic = COUCHBASE_REMOVE_STATISTIC;
				break;
				
			case GET:
				statistic = COUCHBASE_GET_STATISTIC;
				break;
	
			case UPDATE:
				statistic = COUCHBASE_UPDATE_STATISTIC;
				break;
		}
		return statistic;
	}
	
}
