/*
 * Reverses a full-text search query node into a document node. reverse reads the index, query
 * type, fields and sample limit from the ftsQuery ancestor, then substitutes each mapping value
 * into the query string. It then creates the document node with its id, index and score values,
 * runs the search, and merges the fields of every hit into one JSON object that becomes the
 * document content. The instance fields carry state between these steps, so setSearchRows relies
 * on getUserParameters and the query string having been set first.
 */
package com.zenriza.addons.couchbase.action.query;

import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.search.SearchOptions;
import com.couchbase.client.java.search.result.SearchResult;
import com.couchbase.client.java.search.result.SearchRow;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.QueryType;
import com.torrimex.couchbase.common.handler.query.FtsUtil;
import com.torrimex.couchbase.common.handler.query.QueryHandler;
import com.torrimex.md.MdNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReverseFtsAction extends ReverseQueryAction implements QueryHandler<SearchRow> {

	private static final String INDEX_PARAMETER = "ancestor-or-self::ftsQuery/@index";
	private static final String QUERY_TYPE_PARAMETER = "ancestor-or-self::ftsQuery/@queryType";
	private static final String FIELDS_PARAMETER = "ancestor-or-self::ftsQuery/@fields";
	private static final String FTS_QUERY_PARAMETER = "ancestor-or-self::ftsQuery/@queryString";
	private static final String NUMBER_TYPE_VALUE = "number";
	private static final String NAME_ATTRIBUT_EXCLUSE = "' and @name!='";
	private static final String FTS_MAPPING_PARAMETERS = "./document/*"+
			"[name()='value"+NAME_ATTRIBUT_EXCLUSE+
			String.join(NAME_ATTRIBUT_EXCLUSE, CouchbaseUtil.QUERY_EXCLUDE_PARAMETERS)+"']";

	private String index = null;
	private QueryType queryType  = null;
	private SearchOptions ftsOptions = null;
	private List<SearchRow> searchRows = null;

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
				// A parameter with no reverse value leaves the query string unchanged.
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

		// Stores the search rows that getQueryRows returns, so it must run before
		// processQueryRows.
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
	public List<SearchRow> getQueryRows() {

		return this.searchRows;
	}


	/* (non-Javadoc)
	* @see com.torrimex.couchbase.common.handler.query.QueryHandler#processQueryRow(java.lang.Object)
	*/
	@Override
	public void processQueryRow(final SearchRow queryRow) throws Exception {

		// Each hit contributes its fields, decoded as a JSON object, and these are folded into the
		// running merged object.
		final JsonObject toMergeContentNode = queryRow.fieldsAs(JsonObject.class);
		this.mergedContentNode = (JsonObject)this.mergeJsonObject(toMergeContentNode, this.mergedContentNode);
	}


	@Override
	protected String getQueryString() throws Exception {
		return this.rootNode.evaluate(FTS_QUERY_PARAMETER);

	}

	@Override
	protected void getUserParameters() throws Exception {
		this.index = this.rootNode.evaluate(INDEX_PARAMETER);
		final String rawQueryType = this.rootNode.evaluate(QUERY_TYPE_PARAMETER);
		this.queryType = CouchbaseUtil.setQueryType(rawQueryType);
		final String fields = this.rootNode.evaluate(FIELDS_PARAMETER);
		this.ftsOptions = FtsUtil.getFtsOptions(fields);

		// A positive sample size caps the hits through the search options limit, so the cap goes
		// with the request; zero or less keeps the options as built from the fields.
		if (this.reverseEngineeringSampleSize > 0) {
			this.ftsOptions = this.ftsOptions.limit(this.reverseEngineeringSampleSize);
		}

	}

	@Override
	protected List<MdNode> getMappingParameters() throws Exception {
		return this.rootNode.evaluateMdSet(FTS_MAPPING_PARAMETERS);
	}

	@Override
	protected void createExtraNodes() {

		// The extra values are added only when the document node exists, so reverse must create
		// that node first.
		if (this.newDocumentNode != null) {
			this.createDocumentValue("id", STRING_TYPE_VALUE, this.newDocumentNode);
			this.createDocumentValue("index", STRING_TYPE_VALUE, this.newDocumentNode);
			this.createDocumentValue("score", NUMBER_TYPE_VALUE, this.newDocumentNode);
		}

	}

	@Override
	protected void setSearchRows() throws Exception {
		final SearchResult ftsResult = FtsUtil.runFtsQuery(this.queryType, this.queryString,
				this.cluster, this.index,this.ftsOptions);
		this.searchRows = ftsResult.rows();

	}

}
