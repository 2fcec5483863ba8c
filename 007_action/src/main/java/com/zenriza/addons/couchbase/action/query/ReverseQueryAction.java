/*
 * Base for query-driven reverse actions, holding the document node, query string and merged JSON
 * that subclasses fill in during reverse. The abstract hooks supply the query text, parameters,
 * mapping nodes, extra values and rows.
 */
package com.zenriza.addons.couchbase.action.query;

import com.couchbase.client.java.json.JsonObject;
import com.zenriza.addons.couchbase.action.ReverseCouchbaseAction;
import com.torrimex.md.MdNode;

import java.util.List;

public abstract class ReverseQueryAction extends ReverseCouchbaseAction {

	protected static final String REVERSE_VALUE_PARAMETER = "@reverseValue";

	protected MdNode newDocumentNode=null;
	protected String queryString = null;
	protected JsonObject mergedContentNode = JsonObject.create();

	protected abstract String getQueryString() throws Exception;
	protected abstract void getUserParameters() throws Exception;
	protected abstract List<MdNode> getMappingParameters() throws Exception;
	protected abstract void createExtraNodes();
	protected abstract void setSearchRows() throws Exception;



}
