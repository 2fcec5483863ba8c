package com.torrimex.couchbase.integration.query;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.search.SearchOptions;
import com.couchbase.client.java.search.result.SearchMetrics;
import com.couchbase.client.java.search.result.SearchResult;
import com.couchbase.client.java.search.result.SearchRow;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.FtsParameter;
import com.torrimex.couchbase.common.QueryType;
import com.torrimex.couchbase.common.handler.query.FtsUtil;
import com.torrimex.couchbase.common.handler.query.QueryHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Class to execute a Full-Text Search query and write its results in a JSON format.
 * <p>
 * The query, the name of the index and the type of the query are given at construction.
 * The JSON input file provides:
 * <br>
 * <ul>
 * <li>In each top-level object, the values of the parameters substituted in the query;
 * <li>At the top level, the optional parameters specific to the Full-Text Search engine (skip, limit);
 * </ul>
 * <p>
 * Each row of the results is written in the JSON format:
 * <br>
 * <pre>
 * {
 *	"document": {
 *		"ID": "idOfTheDocument",
 *		"INDEX": "nameOfTheIndexUsedToGetTheSearchRow",
 *		"SCORE": scoreOfTheSearchRow,
 *		"CONTENT": contentOfTheSearchRow
 *	}
 * }
 * </pre>
 * <p>
 * Rows are separated by commas.
 */
public class CouchbaseFtsIntegrator
			 extends CouchbaseQueryIntegrator
			 implements QueryHandler<SearchRow> {

	/**
	 * Keys of the statistics map. Each value is a Long summed over every run of the query, so a
	 * report shows totals rather than the last run.
	 */
	public static final String TOOK_NS = "TOOK_NS";
	public static final String TOTAL_ROWS = "TOTAL_ROWS";
	public static final String SUCCESS_PARTITION_COUNT = "SUCCESS_PARTITION_COUNT";
	public static final String ERROR_PARTITION_COUNT = "ERROR_PARTITION_COUNT";
	public static final String TOTAL_PARTITION_COUNT = "TOTAL_PARTITION_COUNT";


	/**
	 * The name of the index used for the Full-Text Search query.
	 * <p>
	 * This member is set at construction then it is used when the Full-Text Search query is processed.
	 */
	private String searchIndex = null;
	/**
	 * The type of the Full-Text Search query.
	 * <p>
	 * This member is set at construction then it is used when the Full-Text Search query is processed.
	 */
	private QueryType queryType = null;
	/**
	 * The options applied when executing the Full-Text Search query.
	 * <p>
	 * This member is built at construction, possibly completed with the skip and limit parameters, then it is used when the Full-Text Search query is processed.
	 */
	private SearchOptions ftsOptions = null;
	/**
	 * The rows retrieved from the Full-Text Search index.
	 * <p>
	 * This member is updated when the Full-Text Search query was successfully processed then it is returned to be processed row by row.
	 */
	private List<SearchRow> ftsRows = null;
	/**
	 * The result retrieved from the Full-Text Search index.
	 * <p>
	 * This member is updated when the Full-Text Search query was successfully processed then it is used to update the statistics.
	 */
	private SearchResult ftsResult = null;
	/**
	 * The parameter specific to the Full-Text Search engine used to complete the query options.
	 * <p>
	 * This member is reset when a top-level key is extracted from the JSON input file then it is used when its value is applied to the options.
	 */
	private FtsParameter ftsParameter = null;
	/**
	 * The row retrieved from the Full-Text Search index.
	 * <p>
	 * This member is updated for each row processed then it is used to write the values of the row.
	 */
	private SearchRow ftsRow = null;


	// Constructors


	/**
	 * Create an integrator from several arguments:
	 * <br>
	 * <ul>
	 * <li>An input stream used to extract the parameters of the Full-Text Search query;
	 * <li>The name of the index to use;
	 * <li>The type of the Full-Text Search query;
	 * <li>The list of the fields of the document returned in the result of the query;
	 * <li>The Full-Text Search query defined in a machine-readable format;
	 * <li>The timeout used for read operations;
	 * <li>The cluster connection used to execute read operations;
	 * <li>An output stream used to write the results of the query;
	 * </ul>
	 * <p>
	 * @param inputStream The input stream used to extract the parameters of the Full-Text Search query.
	 * @param searchIndex The name of the index to use.
	 * @param queryType The type of the Full-Text Search query.
	 * @param fields The fields of the document returned in the result of the query.
	 * @param queryString The Full-Text Search query defined in a machine-readable format.
	 * @param timeout The timeout used for read operations.
	 * @param cluster The cluster connection used to execute read operations.
	 * @param outputStream The output stream used to write the results of the query.
	 */
	public CouchbaseFtsIntegrator ( InputStream inputStream, String searchIndex, QueryType queryType, String fields, String queryString, Duration timeout, Cluster cluster, OutputStream outputStream ) {
		super(inputStream, queryString, timeout, cluster, outputStream);
		this.searchIndex = searchIndex;
		this.queryType = queryType;
		// The options are built once and shared by every run, so a skip or limit read from the
		// input also applies to every later query.
		this.ftsOptions = FtsUtil.getFtsOptions(fields);
		// A null timeout leaves whatever timeout FtsUtil.getFtsOptions set.
		if ( timeout != null ) {
			this.ftsOptions = this.ftsOptions.timeout(timeout);
		}
	}


	// Statistics


	/**
	 * Initialize the statistics put in the report.
	 */
	@Override
	public void initializeStatistics() {
		// Each counter must hold a Long before updateStatistics runs, because it casts and unboxes
		// them; a missing key would throw a NullPointerException there.
		statistics.put(TOOK_NS, 0L);
		statistics.put(TOTAL_ROWS, 0L);
		statistics.put(SUCCESS_PARTITION_COUNT, 0L);
		statistics.put(ERROR_PARTITION_COUNT, 0L);
		statistics.put(TOTAL_PARTITION_COUNT, 0L);
	}
	/**
	 * Update the statistics put in the report.
	 * <p>
	 * This method is called once the Full-Text search has been run then it is used to update the statistics about the query processed.
	 */
	@Override
	public void updateStatistics() {
		long oldTook = (Long) statistics.get(TOOK_NS);
		long oldTotalRows = (Long) statistics.get(TOTAL_ROWS);
		long oldSuccessPartitionCount = (Long) statistics.get(SUCCESS_PARTITION_COUNT);
		long oldErrorPartitionCount = (Long) statistics.get(ERROR_PARTITION_COUNT);
		long oldTotalPartitionCount = (Long) statistics.get(TOTAL_PARTITION_COUNT);
		// ftsResult holds the latest run, so this must follow processRequest.
		SearchMetrics ftsMetrics = this.ftsResult.metaData().metrics();
		// Durations are summed in nanoseconds: runs of 3 ms and 5 ms give 8000000.
		long newTook = ftsMetrics.took().toNanos();
		long newTotalRows = ftsMetrics.totalRows();
		long newSuccessPartitionCount = ftsMetrics.successPartitionCount();
		long newErrorPartitionCount = ftsMetrics.errorPartitionCount();
		long newTotalPartitionCount = ftsMetrics.totalPartitionCount();
		statistics.put(TOOK_NS, oldTook + newTook);
		statistics.put(TOTAL_ROWS, oldTotalRows + newTotalRows);
		statistics.put(SUCCESS_PARTITION_COUNT, oldSuccessPartitionCount + newSuccessPartitionCount);
		statistics.put(ERROR_PARTITION_COUNT, oldErrorPartitionCount + newErrorPartitionCount);
		statistics.put(TOTAL_PARTITION_COUNT, oldTotalPartitionCount + newTotalPartitionCount);
	}


	// Query


	@Override
	public List<SearchRow> getQueryRows () {
		return this.ftsRows;
	}
	@Override
	public void processQueryRow ( SearchRow queryRow ) throws Exception {
		// The row is kept in a field because processQueryValue takes no argument and reads it from
		// here.
		this.ftsRow = queryRow;
		// isFirstLine belongs to the base class and is never set back, so rows from every run form
		// one comma-separated sequence; no enclosing brackets are written here.
		if ( isFirstLine ) {
			isFirstLine = false;
		} else {
			outputStream.write(',');
		}
		// Each row is written as {"document":{...}}, and the two closing braces below must match
		// the two opened here.
		outputStream.write('{');
		outputStream.write(DOCUMENT_KEY);
		outputStream.write('{');
		processQueryValue();
		outputStream.write('}');
		outputStream.write('}');
	}
	@Override
	public void putSpecificParameter ( String rawValue ) {
		// Only top-level values set engine options. Values of excluded keys nested in an object
		// also reach this method and are dropped by this check.
		if ( COUCHBASE_NEW_DATA_LEVEL == depthLevel ) {
			// A null ftsParameter means the last top-level key was not a known FTS parameter, so
			// its value is ignored.
			if ( this.ftsParameter != null ) {
				if ( rawValue != null ) {
					// This throws NumberFormatException for any text that is not an integer, such
					// as "2.5" from a decimal number, or "true".
					int intValue = Integer.valueOf(rawValue);
					switch ( this.ftsParameter ) {
						case SKIP:
							this.ftsOptions.skip(intValue);
							break;
						case LIMIT:
							this.ftsOptions.limit(intValue);
							break;
						default:
							break;
					}
				}
			}
		}
	}


	@Override
	public void processQueryValue () throws Exception {
		String id = ftsRow.id();
		// A null id, index or content is passed to writeJsonValue as null. The score is a
		// primitive and is always written.
		CouchbaseUtil.writeJsonValue(outputStream, ID_KEY, ((id == null) ? null : CouchbaseUtil.escapeEnquote(id).getBytes()));
		outputStream.write(',');
		String resultIndex = ftsRow.index();
		CouchbaseUtil.writeJsonValue(outputStream, INDEX_KEY, ((resultIndex == null) ? null : CouchbaseUtil.enquote(resultIndex).getBytes()));
		outputStream.write(',');
		double score = ftsRow.score();
		// String.valueOf(double) turns a score of 1 into "1.0".
		CouchbaseUtil.writeJsonValue(outputStream, SCORE_KEY, String.valueOf(score).getBytes());
		outputStream.write(',');
		JsonObject outputContent = ftsRow.fieldsAs(JsonObject.class);
		CouchbaseUtil.writeJsonValue(outputStream, CONTENT_KEY, ((outputContent == null) ? null : outputContent.toBytes()));
	}


	// Request


	/**
	 * Return the value of a parameter unchanged: Full-Text Search values are not escaped.
	 * <p>
	 * @param value The value of the parameter.
	 * @return The same value.
	 */
	@Override
	protected String escapeValue ( String value ) {
		return value;
	}
	/**
	 * Run the Full-Text Search query and keep its result and rows.
	 * <p>
	 * @param parametrizedQueryString The Full-Text Search query to run.
	 */
	@Override
	protected void processRequest ( String parametrizedQueryString )  {
		// Each run replaces the previous result and rows, so processQueryRows and updateStatistics
		// must follow before the next run.
		this.ftsResult = FtsUtil.runFtsQuery(this.queryType, parametrizedQueryString, this.cluster, this.searchIndex, this.ftsOptions);
		this.ftsRows = this.ftsResult.rows();
	}
	@Override
	public void specificKeyName ( String key ) {
		this.ftsParameter = FtsParameter.fromString(key);
	}


	/*
	 * Override the generic callback methods of the input parser
	 */

	@Override
	public void endObject () throws Exception {
		// This runs once per top-level object of the input, at its closing brace, with the
		// parameters gathered inside that object.
		if ( COUCHBASE_NEW_DATA_LEVEL == depthLevel ) {
			String parametrizedQueryString = rawQueryString;
			// Parameters are substituted in HashMap order, which is unspecified.
			if ( ! parameters.isEmpty() ) {
				for ( Map.Entry<String, String> parameter : parameters.entrySet() ) {
					String name = parameter.getKey();
					String value = parameter.getValue();
					value = escapeValue(value);
					parametrizedQueryString = parametrizedQuery(parametrizedQueryString, name, value);
				}
			}
			// The map is cleared so one object's parameters never carry into the next.
			parameters.clear();
			// The flag is set before the request, so finalizeIntegration skips the raw query even
			// if this request then throws.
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
			// The raw query runs without substitution, but with any skip or limit already applied
			// to the shared options.
			processRequest(rawQueryString);
			processQueryRows();
			updateStatistics();
		}
	}
}
