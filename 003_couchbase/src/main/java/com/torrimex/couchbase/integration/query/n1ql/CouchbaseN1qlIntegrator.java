package com.torrimex.couchbase.integration.query.n1ql;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryMetrics;
import com.couchbase.client.java.query.QueryResult;
import com.torrimex.couchbase.common.handler.query.QueryHandler;
import com.torrimex.couchbase.integration.query.CouchbaseQueryIntegrator;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Abstract class to execute a N1QL query and write its results in a JSON format.
 * <p>
 * The query is given at construction. The JSON input file provides, in each top-level object,
 * the values of the parameters substituted in the query, single quotes being doubled.
 * <p>
 * Subclasses define how each row of the results is written.
 */
public abstract class CouchbaseN1qlIntegrator
			  extends CouchbaseQueryIntegrator
			  implements QueryHandler<JsonObject> {

	/**
	 * The quote character used around values.
	 */
	private static final String QUOTE = "'";
	/**
	 * The escaped quote with an additional quote sign used inside values.
	 */
	private static final String ESCAPED_QUOTE = QUOTE + QUOTE;
	/**
	 * The backslash character starting an escape sequence inside values.
	 */
	private static final String BACKSLASH = "\\";
	/**
	 * The escaped backslash with an additional backslash sign used inside values.
	 */
	private static final String ESCAPED_BACKSLASH = BACKSLASH + BACKSLASH;

	/**
	 * Keys of the statistics map. Each value is a Long summed over every run, and both times are
	 * in nanoseconds.
	 */
	public static final String ELAPSED_TIME = "ELAPSED_TIME";
	public static final String ERROR_COUNT = "ERROR_COUNT";
	public static final String EXECUTION_TIME = "EXECUTION_TIME";
	public static final String MUTATION_COUNT = "MUTATION_COUNT";
	public static final String RESULT_COUNT = "RESULT_COUNT";
	public static final String RESULT_SIZE = "RESULT_SIZE";
	public static final String SORT_COUNT = "SORT_COUNT";
	public static final String WARNING_COUNT = "WARNING_COUNT";


	/**
	 * The row retrieved from the N1QL query.
	 * <p>
	 * This member is updated for each row processed then it is used to write the values of the row.
	 */
	protected JsonObject n1qlRow = null;
	/**
	 * The rows retrieved from the N1QL query.
	 * <p>
	 * This member is updated when the N1QL query was successfully processed then it is returned to be processed row by row.
	 */
	private List<JsonObject> n1qlRows = null;
	/**
	 * The result retrieved from the N1QL query.
	 * <p>
	 * This member is updated when the N1QL query was successfully processed then it is used to update the statistics.
	 */
	private QueryResult n1qlResult = null;


	// Constructors


	/**
	 * Create an integrator from several arguments:
	 * <br>
	 * <ul>
	 * <li>An input stream used to extract the parameters of the N1QL query;
	 * <li>The N1QL query defined in a machine-readable format;
	 * <li>The timeout used for read operations;
	 * <li>The cluster connection used to execute read operations;
	 * <li>An output stream used to write the results of the query;
	 * </ul>
	 * <p>
	 * @param inputStream The input stream used to extract the parameters of the N1QL query.
	 * @param queryString The N1QL query defined in a machine-readable format.
	 * @param timeout The timeout used for read operations.
	 * @param cluster The cluster connection used to execute read operations.
	 * @param outputStream The output stream used to write the results of the query.
	 */
	public CouchbaseN1qlIntegrator ( InputStream inputStream, String queryString, Duration timeout, Cluster cluster, OutputStream outputStream ) {
		super(inputStream, queryString, timeout, cluster, outputStream);
	}


	// Statistics


	/**
	 * Initialize the statistics put in the report.
	 */
	@Override
	public void initializeStatistics() {
		// Every counter must hold a Long before updateStatistics casts and unboxes it.
		statistics.put(ELAPSED_TIME, 0L);
		statistics.put(ERROR_COUNT, 0L);
		statistics.put(EXECUTION_TIME, 0L);
		statistics.put(MUTATION_COUNT, 0L);
		statistics.put(RESULT_COUNT, 0L);
		statistics.put(RESULT_SIZE, 0L);
		statistics.put(SORT_COUNT, 0L);
		statistics.put(WARNING_COUNT, 0L);
	}
	/**
	 * Update the statistics put in the report.
	 * <p>
	 * This method is called once the N1QL query has been run then it is used to update the statistics about the query processed.
	 */
	@Override
	public void updateStatistics() {
		long oldElapsedTime = (Long) statistics.get(ELAPSED_TIME);
		long oldErrorCount = (Long) statistics.get(ERROR_COUNT);
		long oldExecutionTime = (Long) statistics.get(EXECUTION_TIME);
		long oldMutationCount = (Long) statistics.get(MUTATION_COUNT);
		long oldResultCount = (Long) statistics.get(RESULT_COUNT);
		long oldResultSize = (Long) statistics.get(RESULT_SIZE);
		long oldSortCount = (Long) statistics.get(SORT_COUNT);
		long oldWarningCount = (Long) statistics.get(WARNING_COUNT);
		// When a result carries no metrics, the totals stay unchanged for that run.
		Optional<QueryMetrics> optionalMetrics = this.n1qlResult.metaData().metrics();
		if ( optionalMetrics.isPresent() ) {
			QueryMetrics n1qlMetrics = optionalMetrics.get();
			// Elapsed times of 2 ms then 4 ms add up to 6000000 ns.
			long newElapsedTime = n1qlMetrics.elapsedTime().toNanos();
			long newErrorCount = n1qlMetrics.errorCount();
			long newExecutionTime = n1qlMetrics.executionTime().toNanos();
			long newMutationCount = n1qlMetrics.mutationCount();
			long newResultCount = n1qlMetrics.resultCount();
			long newResultSize = n1qlMetrics.resultSize();
			long newSortCount = n1qlMetrics.sortCount();
			long newWarningCount = n1qlMetrics.warningCount();
			statistics.put(ELAPSED_TIME, oldElapsedTime + newElapsedTime);
			statistics.put(ERROR_COUNT, oldErrorCount + newErrorCount);
			statistics.put(EXECUTION_TIME, oldExecutionTime + newExecutionTime);
			statistics.put(MUTATION_COUNT, oldMutationCount + newMutationCount);
			statistics.put(RESULT_COUNT, oldResultCount + newResultCount);
			statistics.put(RESULT_SIZE, oldResultSize + newResultSize);
			statistics.put(SORT_COUNT, oldSortCount + newSortCount);
			statistics.put(WARNING_COUNT, oldWarningCount + newWarningCount);
		}
	}


	// Query


	@Override
	public List<JsonObject> getQueryRows () {
		return this.n1qlRows;
	}
	@Override
	protected void keyName ( String key ) {
		// Top-level keys are dropped here and never reach specificKeyName. Their values fall
		// through to putSpecificParameter, which ignores them.
		if ( COUCHBASE_NEW_DATA_LEVEL < depthLevel ) {
			this.key = key;
		}
	}
	@Override
	public void putSpecificParameter ( String rawValue ) {
		// N1QL has no engine-specific parameters, so top-level values and excluded values are
		// discarded.
		return;
	}


	// Request


	/**
	 * Escape the value of a parameter by doubling its backslashes and its single quotes.
	 * <p>
	 * @param value The value of the parameter to escape.
	 * @return The escaped value of the parameter.
	 */
	@Override
	protected String escapeValue ( String value ) {
		// O'Hara\x becomes O''Hara\\x. Neither replacement adds the character the other one
		// doubles, so the two steps give the same result in either order.
		value = value.replace(BACKSLASH, ESCAPED_BACKSLASH);
		// replaceAll takes a regular expression, but a single quote and its doubled replacement
		// hold no special characters, so this acts like replace.
		value = value.replaceAll(QUOTE, ESCAPED_QUOTE);
		return value;
	}
	/**
	 * Run the N1QL query and keep its result and rows.
	 * <p>
	 * @param parametrizedQueryString The N1QL query to run.
	 */
	@Override
	protected void processRequest ( String parametrizedQueryString ) throws Exception {
		// get() blocks until the asynchronous query completes, and a failed query surfaces as an
		// exception from get().
		this.n1qlResult = this.asyncCluster.query(parametrizedQueryString, queryOptions).get();
		// Rows are read as JSON objects and replace those of the previous run.
		this.n1qlRows = this.n1qlResult.rowsAsObject();
	}
	@Override
	public void specificKeyName ( String key ) {
		return;
	}


	/*
	 * Override the generic callback methods of the input parser
	 */

	@Override
	public void endObject () throws Exception {
		// This runs once per top-level object, with its escaped parameters substituted in
		// unspecified HashMap order.
		if ( COUCHBASE_NEW_DATA_LEVEL == depthLevel ) {
			String parametrizedQueryString = rawQueryString;
			if ( ! parameters.isEmpty() ) {
				for ( Map.Entry<String, String> parameter : parameters.entrySet() ) {
					String name = parameter.getKey();
					String value = parameter.getValue();
					value = escapeValue(value);
					parametrizedQueryString = parametrizedQuery(parametrizedQueryString, name, value);
				}
			}
			// The map is cleared before the request, so a later object never reuses these values.
			parameters.clear();
			// The flag is set before the request, so finalizeIntegration skips the raw query even
			// when this request throws.
			this.runOnceOrMore = true;
			processRequest(parametrizedQueryString);
			processQueryRows();
			updateStatistics();
		}
	}
	@Override
	protected void finalizeIntegration () throws Exception {
		// Run the raw query once when the input file provided no object
		if ( ! this.runOnceOrMore ) {
			// When the input has no top-level object, the raw query runs once, unescaped and
			// without substitution.
			processRequest(rawQueryString);
			processQueryRows();
			updateStatistics();
		}
	}
}
