/*
 * Defines the fixed run sequence shared by the Couchbase query transformers: read properties, let
 * the subclass build an integrator, run it, and pass its statistics map back to the subclass for
 * reporting.
 */
package com.torrimex.couchbase.transformation.query;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.integration.query.CouchbaseQueryIntegrator;
import com.torrimex.couchbase.transformation.CouchbaseTransformer;

import java.time.Duration;
import java.util.Map;

public abstract class CouchbaseQueryTransformer extends CouchbaseTransformer {

	private static final String TIMEOUT_MS = "timeoutMs";

	protected static final String QUERYSTRING = "queryString";

	private String queryString;

	private Duration timeout;

	@Override
	public void integrate() throws Exception {

		// Must come first, since subclasses override it to load their own settings and
		// setQueryIntegrator reads the fields it fills.
		getExtraProperties();

		CouchbaseQueryIntegrator queryIntegrator = this.setQueryIntegrator(queryString, timeout);

		Map<String, Number> statistics = queryIntegrator.integrate();

		OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler = getStatisticHandler();

		this.handleStatistics(statisticHandler, statistics);

	}

	protected void getExtraProperties() throws Exception {

		this.queryString = getProperty(QUERYSTRING);

		String rawTimeoutMs = getProperty(TIMEOUT_MS);

		// Missing or non-matching text gives 0; a digit string too large for int, if the pattern
		// admits it, makes Integer.valueOf throw.
		int timoutMs = (rawTimeoutMs != null && CouchbaseUtil.INTEGER_PATTERN.matcher(rawTimeoutMs).matches() ? Integer.valueOf(rawTimeoutMs) : 0);
		
		// Zero or below means no timeout: "1500" gives a 1.5 second Duration, while "0" or "abc"
		// leaves null.
		this.timeout = timoutMs > 0 ? Duration.ofMillis(timoutMs) : null;

	}

	public abstract CouchbaseQueryIntegrator setQueryIntegrator(String queryString, Duration timeout) throws Exception;

	protected abstract void handleStatistics(OutputStreamTransformer.OutputStreamTransformerStatisticHandler statisticHandler, Map<String, Number> statistics) throws Exception;

}
