/*
 * Rebuilds each document's content object as JSON text from parser events, passes the id and
 * content to add(), which subclasses implement as a Couchbase operation, and writes one row per
 * document with the id and add()'s result. Documents are objects at depth 1: a string after the id
 * key names the document, and the object under the content key is appended to jsonContent, each
 * value followed by a comma that the next close strips. id, jsonContent and readId carry state
 * between events and are cleared when a document closes; the row count goes into statistics at the
 * end.
 */
package com.torrimex.couchbase.integration.crud;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonNull;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetResult;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.Operation;
import com.torrimex.couchbase.integration.CouchbaseIntegrator;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class CouchbaseCrudIntegrator extends CouchbaseIntegrator {

	protected static final String ARRAY_CLOSE_ = String.valueOf(ARRAY_CLOSE);
	protected static final String OBJECT_CLOSE_ = String.valueOf(OBJECT_CLOSE);
	
	/**
	 * Shared content passed to add() for a document that has an id but no content key.
	 */
	private static final JsonObject EMPTY_CONTENT = JsonObject.create();
	
	protected Operation operation = null;
	protected Collection collection = null;

	private boolean isFirstLine = true;
	private long statistic = 0L;
	
	/**
	 * Null outside a content object, which makes the append helpers ignore events there.
	 */
	private StringBuilder jsonContent = null;
	private String id = null;
	private boolean readId = false;

//**********************************************************************
//Constructors
//**********************************************************************
	public CouchbaseCrudIntegrator(InputStream inputStream, Operation operation, Cluster cluster, Collection collection, OutputStream outputStream) {
		super(inputStream, cluster, outputStream);
		this.operation = operation;
		this.collection = collection;
	}

//**********************************************************************
//Methods
//**********************************************************************
	@Override
	public void initializeStatistics() {
	}

	@Override
	public void updateStatistics() {
		// The count is stored under the null key, which HashMap accepts.
		statistics.put(null, statistic);
	}
	
	private static void removeLastComma(final StringBuilder jsonContent) {
		if (jsonContent != null) {
			// On an empty builder charAt(-1) would throw, so this expects at least one character.
			final int lastIndex = jsonContent.length() - 1;
			if (',' == jsonContent.charAt(lastIndex)) {
				jsonContent.deleteCharAt(lastIndex);
			}
		}
	}
	
	/**
	 * Every value ends with a comma, so closing drops it first: '[1,2,' becomes '[1,2],', whose
	 * new comma separates it from a following sibling.
	 */
	private static void appendCloseCharacter(final StringBuilder jsonContent, final boolean isArray) {
		removeLastComma(jsonContent);
		appendWith(jsonContent, (isArray ? ARRAY_CLOSE_ : OBJECT_CLOSE_), ',');
	}
	
	private static void appendWith(final StringBuilder jsonContent, final String valueString, final char termination) {
		if (jsonContent != null) {
			jsonContent.append(valueString).append(termination);
		}
	}
	
	/**
	 * add() runs before anything is written, so a failing operation writes no row and is not
	 * counted; the row is separator, '{', id (or null), ',', content (or null), '}'.
	 */
	private void addAndWrite(final String id, final JsonObject inputContent) throws Exception {
		final JsonObject outputContent = add(id, inputContent);

		if (isFirstLine) {
			isFirstLine = false;
		}
		else {
			outputStream.write(',');
		}
		outputStream.write(OBJECT_OPEN);
		CouchbaseUtil.writeJsonValue(outputStream, ID_KEY,      (id == null) ? null : CouchbaseUtil.escapeEnquote(id).getBytes());
		outputStream.write(',');
		CouchbaseUtil.writeJsonValue(outputStream, CONTENT_KEY, (outputContent == null) ? null : outputContent.toBytes());
		outputStream.write(OBJECT_CLOSE);
		statistic++;
	}
	
	protected JsonObject get(final String id) {
		final GetResult getResult = collection.get(id);
		return getResult.contentAsObject();
	}
	
	/**
	 * Merge rules. A null update keeps a copy of the original. A null original, or a different
	 * exact runtime class (e.g. a string against a number), gives JsonNull; two numbers of
	 * different classes (0.05 and 1) take the update. Object keys missing from
	 * the original are ignored. Arrays merge up to the shorter length and keep the original's
	 * tail: [1,2,3] with [9] gives [9,2,3], and [1] with [9,8] gives [9]. Other same-class values
	 * take the update.
	 */
	protected static Object updateJsonObject(Object originalObject, Object updateObject) {
		// Result when the update cannot be applied to the original value
		Object newObject = JsonNull.INSTANCE;
		
		if (CouchbaseUtil.isJsonValueNull(updateObject)) {
			newObject = CouchbaseUtil.copyJsonValue(originalObject);
		}
		else {
			if (!CouchbaseUtil.isJsonValueNull(originalObject)) {
				final String originalType = originalObject.getClass().toString();
				final String updateType = updateObject.getClass().toString();
				
				if (originalType.equals(updateType) || (originalObject instanceof Number && updateObject instanceof Number)) {
					if (originalObject instanceof JsonObject) {
						final JsonObject originalJsonObject = (JsonObject) originalObject;
						final JsonObject updateJsonObject = (JsonObject) updateObject;
						final JsonObject newJsonObject = (JsonObject) CouchbaseUtil.copyJsonValue(originalJsonObject);
						
						// Only the update's keys are visited, so keys found only in the original
						// stay as copied, and each shared key is replaced by the recursive merge
						// of its two values.
						for (String key : updateJsonObject.getNames()) {
							if (originalJsonObject.containsKey(key)) {
								final Object originalChild = originalJsonObject.get(key);
								final Object updateChild = updateJsonObject.get(key);
								final Object newChild = updateJsonObject(originalChild, updateChild);
								newJsonObject.put(key, newChild);
							}
						}
						newObject = newJsonObject;
					}
					else if (originalObject instanceof JsonArray) {
						final JsonArray originalJsonArray = (JsonArray) originalObject;
						final JsonArray updateJsonArray = (JsonArray) updateObject;
						
						final int originalSize = originalJsonArray.size();
						// The result always has originalSize elements, the merged prefix plus the
						// copied tail, so the array is sized for that.
						final JsonArray newJsonArray = JsonArray.create(originalSize);

						final int updateSize = updateJsonArray.size();
						final int minimalSize = Math.min(originalSize, updateSize);
						
						for (int elementIndex = 0; elementIndex < minimalSize; elementIndex++) {
							final Object originalElement = originalJsonArray.get(elementIndex);
							final Object updateElement = updateJsonArray.get(elementIndex);
							final Object newElement = updateJsonObject(originalElement, updateElement);
							newJsonArray.add(newElement);
						}
						if (originalSize > updateSize) {
							for (int elementIndex = minimalSize; elementIndex < originalSize; elementIndex++) {
								final Object originalElement = originalJsonArray.get(elementIndex);
								final Object newElement = CouchbaseUtil.copyJsonValue(originalElement);
								newJsonArray.add(newElement);
							}
						}
						newObject = newJsonArray;
					}
					else {
						newObject = updateObject;
					}
				}
			}
		}
		return newObject;
	}
	
	/**
	 * Returns what goes into the row's content; content is null for operations that need only the
	 * id.
	 */
	protected abstract JsonObject add(String id, JsonObject content) throws Exception;
	
	@Override
	protected void startObject() {
		if (COUCHBASE_NEW_DATA_LEVEL < depthLevel && jsonContent != null) { // to avoid the first open bracket {
			jsonContent.append(OBJECT_OPEN);
		}
	}
	
	@Override
	public void endObject() throws Exception {
		// For id-only operations the document's close adds its id, without content.
		if (operation.needIdOnly()) {
			if (depthLevel < COUCHBASE_NEW_DATA_LEVEL) {
				addAndWrite(id, null);
			}
		}
		else {
			// depthLevel is already lowered: 1 when the content object itself closes, more for
			// objects nested in it; closes of other objects in the document find jsonContent null
			// and append nothing.
			if (COUCHBASE_NEW_DATA_LEVEL <= depthLevel) {
				appendCloseCharacter(jsonContent, false); // close SUB-objects and OBJECT
	
				// ID of a new data is closed
				if (COUCHBASE_NEW_DATA_LEVEL == depthLevel) {
					if (jsonContent != null) {
						removeLastComma(jsonContent); // remove the last comma of the CONTENT
						// For content {"x":1} the builder ends in '1,' before this close, '1},'
						// after closing and '1}' once the comma is removed, ready to parse.
						final JsonObject content = JsonObject.fromJson(jsonContent.toString());

						addAndWrite(id, content);
						// The row is written: the document's other fields are not content, and its close adds no row
						id = null;
						jsonContent = null;
					}
				}
			}
			else {
				// A document with an id but no content key gets here with jsonContent null; one
				// whose content was already written had its id cleared.
				if (id != null) {
					if (jsonContent == null) { // the document have no content field
						addAndWrite(id, EMPTY_CONTENT);
					}
				}
			}
		}
		if (depthLevel < COUCHBASE_NEW_DATA_LEVEL) { // the document ends: the next one starts without id and content
			id = null;
			jsonContent = null;
		}
	}
	
	@Override
	protected void keyName(String key) {
		if (COUCHBASE_NEW_DATA_LEVEL == depthLevel) { // ID and CONTENT or ID / INDEX / SCORE
			// Every document-level key resets readId, so only the string right after the id key
			// becomes the id; the id must precede the content key, since the row uses the id held
			// when content closes.
			readId = CouchbaseUtil.ID_NODE_NAME.equals(key);

			if (CouchbaseUtil.CONTENT_NODE_NAME.equals(key)) {
				// Its opening '{' comes from startObject() at depth 2.
				jsonContent = new StringBuilder();
			}
		}
		else if (COUCHBASE_NEW_DATA_LEVEL < depthLevel) {
			appendWith(jsonContent, CouchbaseUtil.enquote(key), ':');
		}
	}

	@Override
	protected void valueFalse() {
		// Booleans, numbers and null skip the depth checks; only a null jsonContent keeps them out
		// when no content object is open.
		appendWith(jsonContent, FALSE, ',');
	}

	@Override
	protected void valueTrue() {
		appendWith(jsonContent, TRUE, ',');
	}

	@Override
	protected void valueNumber(Number valueNumber) {
		// Number.toString() gives the JSON text, e.g. 12 for a Long and 0.05 for a BigDecimal.
		appendWith(jsonContent, valueNumber.toString(), ',');
	}
	
	@Override
	protected void valueString(String valueString) {
		// At document level a string is kept only as the id; deeper strings go into the content
		// through escapeEnquote.
		if (COUCHBASE_NEW_DATA_LEVEL == depthLevel && readId) {
			id = valueString;
		}
		else if (COUCHBASE_NEW_DATA_LEVEL < depthLevel) {
			appendWith(jsonContent, CouchbaseUtil.escapeEnquote(valueString), ',');
		}
	}
	
	@Override
	protected void endArray() {
		if (COUCHBASE_NEW_DATA_LEVEL < depthLevel) {
			appendCloseCharacter(jsonContent, true);
		}
	}

	@Override
	protected void startArray() {
		if (COUCHBASE_NEW_DATA_LEVEL < depthLevel && jsonContent != null) { // to avoid the first open bracket [
			jsonContent.append(ARRAY_OPEN);
		}
	}
		
	@Override
	protected void valueNull() {
		appendWith(jsonContent, CouchbaseUtil.NULL, ',');
	}

	@Override
	protected void finalizeIntegration() throws Exception {
		// Runs once, after the last event.
		updateStatistics();
	}

}
