/*
 * Holds the statistics step common to N1QL query transformers. It reads eight counters from the
 * integrator's map and hands each one to the statistic handler, unchanged and under its own key,
 * leaving integrator construction to subclasses.
 */
package com.torrimex.couchbase.transformation.query.n1ql;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.torrimex.couchbase.integration.query.n1ql.CouchbaseN1qlIntegrator;
import com.torrimex.couchbase.transformation.query.CouchbaseQueryTransformer;

import java.util.Map;

public abstract class CouchbaseN1qlTransformer extends CouchbaseQueryTransformer {

	@Override
	protected void handleStatistics(OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler, Map<String, Number> statistics) throws Exception {

		// Extract statistics from the map
		long elapsedTime = (long) statistics.get(CouchbaseN1qlIntegrator.ELAPSED_TIME);
		long errorCount = (long) statistics.get(CouchbaseN1qlIntegrator.ERROR_COUNT);
		long executionTime = (long) statistics.get(CouchbaseN1qlIntegrator.EXECUTION_TIME);
		long mutationCount = (long) statistics.get(CouchbaseN1qlIntegrator.MUTATION_COUNT);
		long resultCount = (long) statistics.get(CouchbaseN1qlIntegrator.RESULT_COUNT);
		long resultSize = (long) statistics.get(CouchbaseN1qlIntegrator.RESULT_SIZE);
		long sortCount = (long) statistics.get(CouchbaseN1qlIntegrator.SORT_COUNT);
		long warningCount = (long) statistics.get(CouchbaseN1qlIntegrator.WARNING_COUNT);

		//  Statistics handlers
		statisticHandler.handle(CouchbaseN1qlIntegrator.ELAPSED_TIME, elapsedTime);
		statisticHandler.handle(CouchbaseN1qlIntegrator.ERROR_COUNT, errorCount);
		statisticHandler.handle(CouchbaseN1qlIntegrator.EXECUTION_TIME, executionTime);
		statisticHandler.handle(CouchbaseN1qlIntegrator.MUTATION_COUNT,  mutationCount);
		statisticHandler.handle(CouchbaseN1qlIntegrator.RESULT_COUNT,  resultCount);
		statisticHandler.handle(CouchbaseN1qlIntegrator.RESULT_SIZE,  resultSize);
		statisticHandler.handle(CouchbaseN1qlIntegrator.SORT_COUNT,  sortCount);
		statisticHandler.handle(CouchbaseN1qlIntegrator.WARNING_COUNT,  warningCount);

	}

}
