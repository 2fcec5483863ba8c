/*
 * Carries out each document's operation directly on the collection, one key-value call per
 * document with no transaction; the parent calls add() once per document and writes what it
 * returns into that document's output row.
 */
package com.torrimex.couchbase.integration.crud;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.torrimex.couchbase.common.Operation;

import java.io.InputStream;
import java.io.OutputStream;

public final class CouchbaseCrudIntegratorNoTransaction extends CouchbaseCrudIntegrator {

//**********************************************************************
//Constructors
//**********************************************************************
	public CouchbaseCrudIntegratorNoTransaction(InputStream inputStream, Operation operation, Cluster cluster, Collection collection, OutputStream outputStream) {
		super(inputStream, operation, cluster, collection, outputStream);
	}

//**********************************************************************
//Methods
//**********************************************************************
	@Override
	protected final JsonObject add(final String id, final JsonObject content) {
		// Writes and removals return the input content unchanged; GET returns the stored document,
		// and UPDATE the merged one, but only when the merge yields an object, in which case it
		// also replaces the stored document.
		JsonObject result = content;

		switch (operation) {
			case UPSERT:
				collection.upsert(id, content);
				break;
				
			case INSERT:
				collection.insert(id, content);
				break;
				
			case REPLACE:
				collection.replace(id, content);
				break;
				
			case REMOVE:
				collection.remove(id);
				break;
				
			case GET:
				result = get(id);
				break;
				
			case UPDATE:
				final JsonObject document = get(id);
				final Object updated = updateJsonObject(document, content);
				if ((updated != null) && (updated instanceof JsonObject)) {
					result = (JsonObject) updated;
					collection.replace(id, result);
				}
				break;
				
			default:
				break;
		}
		
		return result;
	}
	
}
