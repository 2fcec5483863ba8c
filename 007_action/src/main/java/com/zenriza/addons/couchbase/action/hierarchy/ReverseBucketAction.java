/*
 * Reverses a bucket node by opening the cluster bucket named after the root node and listing all
 * of its scopes. Each scope is rebuilt under the root through the inherited reverseScope. The new
 * scope node is mapped to the existing child that has the same scope name.
 */
package com.zenriza.addons.couchbase.action.hierarchy;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.manager.collection.CollectionManager;
import com.couchbase.client.java.manager.collection.ScopeSpec;
import com.zenriza.addons.couchbase.action.ReverseCouchbaseAction;
import com.torrimex.md.MdNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReverseBucketAction extends ReverseCouchbaseAction {

	@Override
	protected final  Map<MdNode,MdNode> reverse() throws Exception {

		// Initialize the result
		final Map<MdNode,MdNode> reversedNodes = new HashMap<>();

		final String bucketName = this.rootNode.getName();
		// The root node's name must match a bucket in the cluster, because no other lookup is
		// made.
		final Bucket bucket = this.cluster.bucket(bucketName);

		// Get scope specs
		final CollectionManager collectionManager = bucket.collections();
		final List<ScopeSpec> scopeSpecs = collectionManager.getAllScopes();

		for (final ScopeSpec scopeSpec : scopeSpecs) {
			final String scopeName = scopeSpec.name();
			final MdNode oldScopeNode = this.rootNode.getNodeByName(SCOPE_DEF_TYPE, scopeName);
			final MdNode newScopeNode = this.reverseScope(this.rootNode, scopeSpec, true);

			reversedNodes.put(newScopeNode, oldScopeNode);
		}

		// Return the result
		return reversedNodes;
	}
}
