/*
 * Reverses a N1QL query node into a document node. reverse takes the query text from the n1qlQuery
 * ancestor and substitutes each value child's reverse value into it before creating the document
 * node. It then runs the query through the async cluster with metrics enabled, trims the rows to
 * the sample size, and merges every row into one JSON object that becomes the document content.
 * Unlike the full-text action, it reads no user parameters and adds no extra document values.
 */
package com.zenriza.addons.couchbase.action.query;

import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryOptions;
import com.couchbase.client.java.query.QueryResult;
import com.torrimex.couchbase.common.handler.query.QueryHandler;
import com.torrimex.md.MdNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReverseN1qlAction extends ReverseQueryAction implements QueryHandler<JsonObject>{

	private static final String N1QL_QUERY_PARAMETER = "ancestor-or-self::n1qlQuery/@n1qlQuery";
	/**
	 * Selects every value child of document, with no names excluded.
	 */
	private static final String N1QL_MAPPING_PARAMETERS ="./document/*[name()='value']";

	/**
	 * Built once with metrics turned on and shared by every query this class runs.
	 */
	private static final QueryOptions QUERY_OPTIONS = QueryOptions.queryOptions().metrics(true);

	private List<JsonObject> jsonObjects =null;

	@Override
	protected final Map<MdNode,MdNode> reverse() throws Exception {
		// Initialize the result
		final Map<MdNode,MdNode> reversedNodes = new HashMap<>();

		this.getUserParameters();
		this.queryString = this.getQueryString();
		final List<MdNode> mappingParameters = this.getMappingParameters();

		if (!mappingParameters.isEmpty()) {
			for (final MdNode mappingParameter: mappingParameters) {
				final String value = mappingParameter.evaluate(REVERSE_VALUE_PARAMETER);
				if (value != null) {
					final String name = mappingParameter.getName();
					this.queryString = this.parametrizedQuery(this.queryString, name, value);
				}
			}
		}

		// Create the document node if does not exist
		final MdNode oldDocumentNode = this.rootNode.getNodeByName(DOCUMENT_DEF_TYPE, DOCUMENT_NAME);
		this.newDocumentNode = this.createNode(
				DOCUMENT_DEF_TYPE, DOCUMENT_NAME, this.rootNode, true);

		this.createExtraNodes();

		this.setSearchRows();
		Object jsonRawData=EMPTY_DOCUMENT;
		this.processQueryRows();

		if (this.mergedContentNode!=null) {
			jsonRawData=this.mergedContentNode;
		}
		this.addContentNode(this.newDocumentNode, jsonRawData);

		// Set the old node as iso foreach new node and add to the result
		reversedNodes.put(this.newDocumentNode, oldDocumentNode);

		return reversedNodes;
	}


	/* (non-Javadoc)
	* @see com.torrimex.couchbase.common.handler.query.QueryHandler#getQueryRows()
	*/
	@Override
	public List<JsonObject> getQueryRows() {
		return this.jsonObjects;
	}


	/* (non-Javadoc)
	* @see com.torrimex.couchbase.common.handler.query.QueryHandler#processQueryRow(java.lang.Object)
	*/
	@Override
	public void processQueryRow(final JsonObject queryRow) throws Exception {
		
		// Each row is already a JSON object, so it is merged as is into the running result.
		this.mergedContentNode = (JsonObject)this.mergeJsonObject(queryRow, this.mergedContentNode);
	}


	@Override
	protected String getQueryString() throws Exception {
		return this.rootNode.evaluate(N1QL_QUERY_PARAMETER);
	}

	@Override
	protected void getUserParameters() {
		// No parameters
	}

	
	@Override
	protected List<MdNode> getMappingParameters() throws Exception {
		return this.rootNode.evaluateMdSet(N1QL_MAPPING_PARAMETERS);
	}

	@Override
	protected void createExtraNodes() {
		// Nothing to do
	}

	@Override
	protected void setSearchRows() throws Exception {
		// get() blocks until the async query completes and rethrows its failure, so a failed query
		// ends reverse with an exception.
		final QueryResult n1qlResult = this.asyncCluster.query(this.queryString,QUERY_OPTIONS).get();
		this.jsonObjects = n1qlResult.rowsAsObject();

		final int n1qlRowsNumber = this.jsonObjects.size();

		// Truncation happens only when there are more rows than the sample size, so a smaller
		// result is kept whole; a sample size of 0 (no setting) keeps every row.
		if (this.reverseEngineeringSampleSize > 0 && this.reverseEngineeringSampleSize<n1qlRowsNumber) {
			// subList returns a view of the first sample-size rows; with 1000 rows and a size of
			// 100, rows 0 to 99 are kept.
			this.jsonObjects = this.jsonObjects.subList(0, this.reverseEngineeringSampleSize);
		}

	}

}
