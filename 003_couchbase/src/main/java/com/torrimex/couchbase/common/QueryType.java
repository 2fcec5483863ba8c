/*
 * Names the full-text query kinds; QUERYSTRING is the only one.
 */
package com.torrimex.couchbase.common;

public enum QueryType {
	
	QUERYSTRING;

}
