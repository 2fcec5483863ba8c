package com.torrimex.couchbase.integration.query.n1ql;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.json.JsonObject;
import com.torrimex.couchbase.common.CouchbaseUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Concrete class to run a N1QL query and write the JsonObject instances in the result set in a JSON format.
 * <p>
 * The query is given at construction. The JSON input file provides, in each top-level object,
 * the values of the parameters substituted in the query.
 * <p>
 * Each row of the results is written in the JSON format:
 * <br>
 * <pre>
 * {
 *	"document": {
 *		"CONTENT": {
 *			"type": "beta",
 *			"status": "firm",
 *			"toDelete": true
 *		}
 *	}
 * }
 * </pre>
 * <p>
 * Rows are separated by commas.
 */
public class CouchbaseN1qlXdiIntegrator
	   extends CouchbaseN1qlIntegrator {

	public CouchbaseN1qlXdiIntegrator ( InputStream inputStream, String queryString, Duration timeout, Cluster cluster, OutputStream outputStream ) {
		super(inputStream, queryString, timeout, cluster, outputStream);
	}


	// Query


	/*
	 * Specific methods
	 */

	@Override
	public void processQueryValue () throws Exception {
		// Only CONTENT is written, holding the whole row as JSON; a null row writes a null value.
		CouchbaseUtil.writeJsonValue(outputStream, CONTENT_KEY, ((n1qlRow == null) ? null : n1qlRow.toBytes()));
	}


	/*
	 * QueryHandler implementation
	 */

	@Override
	public void processQueryRow ( JsonObject queryRow ) throws Exception {
		// The row is stored first because processQueryValue reads it from n1qlRow.
		this.n1qlRow = queryRow;
		// The flag is shared across runs, so the rows of every query form one comma-separated
		// sequence.
		if ( isFirstLine ) {
			isFirstLine = false;
		} else {
			outputStream.write(',');
		}
		outputStream.write('{');
		outputStream.write(DOCUMENT_KEY);
		outputStream.write('{');
		processQueryValue();
		outputStream.write('}');
		outputStream.write('}');
	}
}
