/*
 * Runs each document's write as its own Couchbase transaction, while read-only operations use a
 * plain get outside any transaction. runTransaction() stages the operation in the attempt context,
 * and add() turns a failed transaction back into the exception the attempt itself raised.
 * batchCounter counts staged writes across documents and replaces the Transactions object when the
 * count reaches batchSize.
 */
package com.torrimex.couchbase.integration.crud;

import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.transactions.TransactionAttemptContext;
import com.couchbase.client.java.transactions.TransactionGetResult;
import com.couchbase.client.java.transactions.Transactions;
import com.couchbase.client.java.transactions.error.TransactionFailedException;
import com.torrimex.couchbase.common.Operation;

import java.io.InputStream;
import java.io.OutputStream;

public final class CouchbaseCrudIntegratorWithTransaction extends CouchbaseCrudIntegrator {

	private int batchSize = 0;
	private int batchCounter = 0;
	/**
	 * Field initializers run after super(...) has returned, so this.cluster is already set here.
	 */
	private Transactions transactions = this.cluster.transactions();
	private Exception exception = null;

//**********************************************************************
//Constructors
//**********************************************************************
	public CouchbaseCrudIntegratorWithTransaction(InputStream inputStream, Operation operation, Cluster cluster, Collection collection, OutputStream outputStream, int batchSize) {
		super(inputStream, operation, cluster, collection, outputStream);
		this.batchSize = batchSize;
	}

//**********************************************************************
//Methods
//**********************************************************************
	@Override
	protected final JsonObject add(final String id, final JsonObject content) throws Exception {
		JsonObject result = content;
		
		if (operation.isReadOnly()) {
			result = get(id);
		}
		else {
			try {
				transactions.run(context -> runTransaction(context, id, content));
			}
			catch (TransactionFailedException e) {
				// A failing write in the last attempt is rethrown by runTransaction, so run() rolls
				// back what was staged. Its own exception is stored and thrown here afterwards.
				if (exception == null) {
					throw e;
				}
			}
			if (exception != null) {
				throw exception;
			}
		}
		return result;
	}
	
	private void runTransaction(final TransactionAttemptContext context, final String id, final JsonObject content) {
		// Each attempt starts without the error of an earlier one, which run() has retried
		exception = null;
		try {
			switch (operation) {
				case UPSERT:
					try {
						// UPSERT becomes a replace when the document exists and an insert when
						// get() throws DocumentNotFoundException.
						final TransactionGetResult document = context.get(collection, id);
						replace(context, document, content);
					}
					catch (DocumentNotFoundException e) {
						insert(context, id, content);
					}
					break;
					
				case INSERT:
					insert(context, id, content);
					break;
					
				case REPLACE:
					final TransactionGetResult replaceDocument = context.get(collection, id);
					replace(context, replaceDocument, content);
					break;
					
				case REMOVE:
					final TransactionGetResult removeDocument = context.get(collection, id);
					context.remove(removeDocument);
					batchCounter++;
					break;
					
				case UPDATE:
					final TransactionGetResult resultDocument = context.get(collection, id);
					final JsonObject document = resultDocument.contentAsObject();
					final Object updated = updateJsonObject(document, content);
					replace(context, resultDocument, updated);
					break;
					
				default:
					break;
			}
			// Checked after every attempt; with batchSize 3 the third staged write brings the
			// counter to 3, resets it and fetches a new Transactions object for the following
			// documents.
			if (batchCounter == batchSize) {
				batchCounter = 0;
				transactions = cluster.transactions();
			}
		}
		catch (Exception e) {
			// Stored before rethrowing so add() can throw this exception instead of the
			// TransactionFailedException that run() raises; the plain rethrow compiles because the
			// try block throws only unchecked exceptions.
			exception = e;
			throw e;
		}
	}
	
	/**
	 * Both helpers count each staged write toward the batch.
	 */
	private void insert(TransactionAttemptContext context, final String id, final Object content) {
		context.insert(collection, id, content);
		batchCounter++;
	}
	
	private void replace(TransactionAttemptContext context, final TransactionGetResult document, final Object content) {
		context.replace(document, content);
		batchCounter++;
	}
}
