package com.torrimex.couchbase.transformation.query.n1ql;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.torrimex.couchbase.transformation.query.CouchbaseQueryTransformer;

import java.util.Map;

/**
 * N1QL base: reports the query metrics common to every N1QL export.
 */
public abstract class CouchbaseN1qlTransformer extends CouchbaseQueryTransformer {

	@Override
	protected void handleStatistics(OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler, Map<String, Number> statistics) throws Exception {

		// Extract statistics from the map
		long elapsedTime = (long) statistics.get("ELAPSED_TIME");
		long errorCount = (long) statistics.get("ERROR_COUNT");
		long executionTime = (long) statistics.get("EXECUTION_TIME");
		long mutationCount = (long) statistics.get("MUTATION_COUNT");
		long resultCount = (long) statistics.get("RESULT_COUNT");
		long resultSize = (long) statistics.get("RESULT_SIZE");
		long sortCount = (long) statistics.get("SORT_COUNT");
		long warningCount = (long) statistics.get("WARNING_COUNT");

		//  Statistics handlers
		statisticHandler.handle("ELAPSED_TIME", elapsedTime);
		statisticHandler.handle("ERROR_COUNT", errorCount);
		statisticHandler.handle("EXECUTION_TIME", executionTime);
		statisticHandler.handle("MUTATION_COUNT",  mutationCount);
		statisticHandler.handle("RESULT_COUNT",  resultCount);
		statisticHandler.handle("RESULT_SIZE",  resultSize);
		statisticHandler.handle("SORT_COUNT",  sortCount);
		statisticHandler.handle("WARNING_COUNT",  warningCount);

	}

}
