package com.torrimex.couchbase.integration.query;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.query.QueryOptions;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.integration.CouchbaseIntegrator;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract class used to write the results of a query in a JSON format.
 * <p>
 * The query is given at construction. The JSON input file provides:
 * <br>
 * <ul>
 * <li>In each top-level object, the values of the parameters substituted in the query;
 * <li>At the top level, the optional parameters specific to the query engine;
 * </ul>
 * <p>
 * The query is run once for each top-level object of the input file, or once with no parameter when the input file has none.
 */
public abstract class CouchbaseQueryIntegrator
			  extends CouchbaseIntegrator {

	/**
	 * The specific key name classifying the documents in the JSON content of a row in the result set.
	 */
	public static final String DOCUMENT = "document";
	/**
	 * The key name associated with the documents in the JSON content of a row in the result set enclosed in double quotes and suffixed with the colon sign.
	 */
	protected static final byte[] DOCUMENT_KEY = new StringBuilder(CouchbaseUtil.enquote(DOCUMENT)).append(':').toString().getBytes();


	/**
	 * The base query of the operation in which some parameters could be injected.
	 * <p>
	 * This member is set at construction then it is used when the query is executed.
	 */
	protected String rawQueryString = null;
	/**
	 * The beginning flag of a new item in the array of results.
	 * <p>
	 * This member is cleared once the first row is written then it is used to determine whether a comma should be written before an item from the array of results.
	 */
	protected boolean isFirstLine = true;
	/**
	 * The map of the parameters used when the base query is parametrized.
	 * <p>
	 * This member is updated when a parameter is extracted and cleared when a new query is executed then it is used when the base query is parametrized to obtain the actual query.
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * A temporary member used when a parameter of the query is extracted between two callbacks.
	 */
	protected String key = null;
	/**
	 * The flag indicating if a query has been run for an object of the input file.
	 */
	protected boolean runOnceOrMore = false;
	/**
	 * The options applied when executing the N1QL query.
	 * <p>
	 * This member is built at construction with metrics enabled and the optional timeout.
	 */
	protected QueryOptions queryOptions;


	// Constructors


	/**
	 * Create an integrator from several arguments:
	 * <br>
	 * <ul>
	 * <li>An input stream used to extract the parameters of the query;
	 * <li>The query defined in a machine-readable format;
	 * <li>The timeout used for read operations;
	 * <li>The cluster connection used to execute read operations;
	 * <li>An output stream used to write the results of the query;
	 * </ul>
	 * <p>
	 * @param inputStream The input stream used to extract the parameters of the query.
	 * @param queryString The query defined in a machine-readable format.
	 * @param timeout The timeout used for read operations.
	 * @param cluster The cluster connection used to execute read operations.
	 * @param outputStream The output stream used to write the results of the query.
	 */
	public CouchbaseQueryIntegrator ( InputStream inputStream, String queryString, Duration timeout, Cluster cluster, OutputStream outputStream ) {
		super(inputStream, cluster, outputStream);
		this.rawQueryString = queryString;
		// Metrics are requested so the N1QL result can feed updateStatistics. The timeout is
		// applied only when one is given.
		this.queryOptions = QueryOptions.queryOptions().metrics(true);
		if ( timeout != null ) {
			this.queryOptions = this.queryOptions.timeout(timeout);
		}
	}


	/*
	 * Implement the generic callback methods of the input parser
	 */

	/**
	 * Keep the key of a nested parameter; keys at the top level are considered specific keys.
	 * <p>
	 * This method is called when a key is extracted from the content of the input file.
	 */
	@Override
	protected void keyName ( String key ) {
		// Keys inside a top-level object name query parameters, while keys at the top level go to
		// the engine-specific handler.
		if ( COUCHBASE_NEW_DATA_LEVEL < depthLevel ) {
			this.key = key;
		} else {
			specificKeyName(key);
		}
	}
	/**
	 * Add a parameter and its value in a map used to parametrize the base query; other values are considered specific parameters.
	 * <p>
	 * This method is called when a value is extracted from the content of the input file then it is used to process this parameter.
	 */
	protected void putParameter ( String rawValue ) {
		// A nested key listed in QUERY_EXCLUDE_PARAMETERS is not substituted. It is handed to
		// putSpecificParameter, which then sees a depth deeper than the top level.
		if ( ( COUCHBASE_NEW_DATA_LEVEL < depthLevel ) && ( ! CouchbaseUtil.QUERY_EXCLUDE_PARAMETERS.contains(this.key) ) ) {
			// A repeated key overwrites its earlier value. Arrays are not tracked, so each element
			// of an array value replaces the previous one and the last element wins.
			this.parameters.put(this.key, rawValue);
		} else {
			putSpecificParameter(rawValue);
		}
	}
	/**
	 * Apply the value of a parameter specific to the query engine.
	 */
	public abstract void putSpecificParameter ( String rawValue );


	/**
	 * Write the values of the current row of the result set to the output stream.
	 */
	public abstract void processQueryValue () throws Exception;


	public abstract void specificKeyName ( String key );


	/*
	 * Override the generic callback methods of the input parser
	 */

	@Override
	protected void valueFalse () {
		// FALSE, TRUE and CouchbaseUtil.NULL are passed as text, so every parameter value is a
		// string before escaping.
		putParameter(FALSE);
	}
	@Override
	protected void valueTrue () {
		putParameter(TRUE);
	}
	@Override
	protected void valueNumber ( Number valueNumber ) {
		// A number keeps its Java text form: 10 gives "10" and 2.5 gives "2.5".
		putParameter(valueNumber.toString());
	}
	@Override
	protected void valueString ( String valueString ) {
		putParameter(valueString);
	}
	@Override
	protected void valueNull () {
		putParameter(CouchbaseUtil.NULL);
	}


	/*
	 * Do nothing for some callback methods of the input parser
	 */

	@Override
	protected void startArray () {
		// Array delimiters are ignored, but the values inside still reach putParameter under the
		// current key.
		return;
	}
	@Override
	protected void endArray () {
		return;
	}

	@Override
	protected void startObject () {
		return;
	}


	// Query


	/**
	 * Escape the value of a parameter according to the query language.
	 * <p>
	 * @param value The value of the parameter to escape.
	 * @return The escaped value of the parameter.
	 */
	protected abstract String escapeValue ( String value );
	/**
	 * Run the query in which the parameters (if any) have been substituted.
	 * <p>
	 * @param parametrizedQueryString The query to run.
	 */
	protected abstract void processRequest ( String parametrizedQueryString ) throws Exception;
}
