/*
 * Runs one CRUD operation against a Couchbase collection and reports its count. The parent's
 * transform connects and sets the cluster, streams, transactional flag and bucket, scope and
 * collection names before calling integrate, which reads the batch size and operation name from
 * properties, looks up the collection, and picks the transactional or non-transactional integrator
 * according to that flag.
 */
package com.torrimex.couchbase.transformation.crud;

import com.couchbase.client.java.Collection;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.Messages;
import com.torrimex.couchbase.common.Operation;
import com.torrimex.couchbase.integration.crud.CouchbaseCrudIntegrator;
import com.torrimex.couchbase.integration.crud.CouchbaseCrudIntegratorNoTransaction;
import com.torrimex.couchbase.integration.crud.CouchbaseCrudIntegratorWithTransaction;
import com.torrimex.couchbase.transformation.CouchbaseTransformer;

import java.util.Map;

/**
 * The Couchbase CRUD transformer.
 */
public class CouchbaseCrudTransformer extends CouchbaseTransformer {

	/** The COUCHBASE_OPERATION parameter name. */
	protected static final String COUCHBASE_OPERATION = "couchbaseOperation";

	/** The batch size for Couchbase operations which perform in a single transaction. */
	protected static final String BATCH_SIZE = "batchSize";

	/** The Constant NO_OPERATION. */
	private static final String NO_OPERATION = Messages.getString("NO_OPERATION");

	/** Integrate with Couchbase. */
	@Override
	public void integrate() throws Exception {

		// Get batch size
		String rawBatchSize = getProperty(BATCH_SIZE);
		// An absent value or one that fails the integer pattern gives 0, so "500" yields 500 and
		// "abc" yields 0; only the transactional integrator receives this size.
		int batchSize = (rawBatchSize != null && CouchbaseUtil.INTEGER_PATTERN.matcher(rawBatchSize).matches() ? Integer.valueOf(rawBatchSize).intValue() : 0);

		// Get Couchbase operation
		String couchbaseOperation = getProperty(COUCHBASE_OPERATION);
		// A missing operation property stops here, before any collection lookup.
		if (couchbaseOperation == null) {
			throw new Exception(NO_OPERATION);
		}
		Operation operation = null;
		try {
			// The value is upper-cased first, so matching against the constant names ignores case;
			// a value that matches no constant is rethrown through unknownTypeException with the
			// UNKNOWN_OPERATION key.
			operation = Operation.valueOf(couchbaseOperation.toUpperCase());
		} catch (Exception e) {
			throw CouchbaseUtil.unknownTypeException(e, "UNKNOWN_OPERATION", couchbaseOperation);
		}

		// Get collection
		Collection collection = this.cluster.bucket(this.bucketName).scope(this.scopeName).collection(this.collectionName);

		// Create integrator and integrate
		CouchbaseCrudIntegrator couchbaseCrudIntegrator = (this.transactionalMode
				? new CouchbaseCrudIntegratorWithTransaction(this.inputStream, operation, this.cluster, collection, this.outputStream, batchSize)
				: new CouchbaseCrudIntegratorNoTransaction(this.inputStream, operation, this.cluster, collection, this.outputStream));
		// The reported count is the entry stored under the null key, cast to Long, so the
		// integrator must put a Long there.
		Map<String, Number> statistics = couchbaseCrudIntegrator.integrate();

		// Handle statistics
		this.getStatisticHandler().handle(operation.statistic(), (Long) statistics.get(null));
	}
}
