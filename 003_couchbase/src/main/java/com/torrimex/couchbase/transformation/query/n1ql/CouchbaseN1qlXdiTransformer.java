/*
 * Runs a N1QL query through CouchbaseN1qlXdiIntegrator, giving it the inherited input, output and
 * cluster plus the query string and timeout; property reading and statistics handling come
 * unchanged from its parents.
 */
package com.torrimex.couchbase.transformation.query.n1ql;

import com.torrimex.couchbase.integration.query.CouchbaseQueryIntegrator;
import com.torrimex.couchbase.integration.query.n1ql.CouchbaseN1qlXdiIntegrator;

import java.time.Duration;

public class CouchbaseN1qlXdiTransformer extends CouchbaseN1qlTransformer {

	@Override
	public CouchbaseQueryIntegrator setQueryIntegrator(String queryString, Duration timeout) {

		// Initialise couchbaseN1qlXdiIntegrator
		CouchbaseN1qlXdiIntegrator couchbaseN1qlXdiIntegrator = new CouchbaseN1qlXdiIntegrator(inputStream, queryString, timeout, cluster, outputStream);

		return couchbaseN1qlXdiIntegrator;
	}

}
