/*
 * Configures a full-text search run. On top of the query string and timeout read by the parent, it
 * reads a search index name, a query type and a raw fields value from properties. It hands all of
 * them, with the inherited input, output and cluster, to a CouchbaseFtsIntegrator, then forwards
 * five numeric results of that run to the statistic handler.
 */
package com.torrimex.couchbase.transformation.query;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.QueryType;
import com.torrimex.couchbase.integration.query.CouchbaseFtsIntegrator;
import com.torrimex.couchbase.integration.query.CouchbaseQueryIntegrator;

import java.time.Duration;
import java.util.Map;

public class CouchbaseFtsTransformer extends CouchbaseQueryTransformer {

	protected static final String QUERY_TYPE = "queryType";

	protected static final String FIELDS = "fields";

	protected static final String INDEX = "index";

	private String searchIndex = null;

	private QueryType queryType = null;

	private String rawFields = null;

	@Override
	protected void getExtraProperties() throws Exception {

		// Calling super first fills queryString and timeout, which integrate later passes to
		// setQueryIntegrator alongside the values read below.
		super.getExtraProperties();

		this.searchIndex = getProperty(INDEX);

		String rawQueryType = getProperty(QUERY_TYPE);

		// The raw text is converted once here, so the integrator receives a QueryType rather than
		// the property string.
		this.queryType = CouchbaseUtil.setQueryType(rawQueryType);

		this.rawFields = getProperty(FIELDS);

	}

	@Override
	public CouchbaseQueryIntegrator setQueryIntegrator(String queryString, Duration timeout) {

		// Initialise couchbaseFtsIntegrator
		CouchbaseFtsIntegrator couchbaseFtsIntegrator = new CouchbaseFtsIntegrator(inputStream, this.searchIndex, this.queryType, this.rawFields, queryString, timeout, cluster, outputStream);

		// The integrator is built fresh on each call and copies these field values in, so
		// getExtraProperties must already have run, which integrate ensures by calling it first.
		return couchbaseFtsIntegrator;
	}

	@Override
	protected void handleStatistics(OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler, Map<String, Number> statistics) throws Exception {


		// The cast to long unboxes, so the map must hold a Long here; an Integer, or a missing key
		// giving null, throws at run time.
		long took = (long) statistics.get(CouchbaseFtsIntegrator.TOOK_NS);
		long totalRows = (long) statistics.get(CouchbaseFtsIntegrator.TOTAL_ROWS);
		long successPartitionCount = (long) statistics.get(CouchbaseFtsIntegrator.SUCCESS_PARTITION_COUNT);
		long errorPartitionCount = (long) statistics.get(CouchbaseFtsIntegrator.ERROR_PARTITION_COUNT);
		long totalPartitionCount= (long) statistics.get(CouchbaseFtsIntegrator.TOTAL_PARTITION_COUNT);

		statisticHandler.handle(CouchbaseFtsIntegrator.TOOK_NS, took);
		statisticHandler.handle(CouchbaseFtsIntegrator.TOTAL_ROWS, totalRows);
		statisticHandler.handle(CouchbaseFtsIntegrator.SUCCESS_PARTITION_COUNT, successPartitionCount);
		statisticHandler.handle(CouchbaseFtsIntegrator.ERROR_PARTITION_COUNT, errorPartitionCount);
		statisticHandler.handle(CouchbaseFtsIntegrator.TOTAL_PARTITION_COUNT, totalPartitionCount);

	}

}
