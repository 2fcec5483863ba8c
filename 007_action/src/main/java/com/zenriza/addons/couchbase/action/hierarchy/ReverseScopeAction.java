/*
 * Reverses a scope node. The bucket is taken from the container of the root node's link base
 * reference, and the matching scope is looked up in that bucket's scope list. Each collection of
 * that scope is rebuilt under the root through reverseCollection and paired with the existing
 * child of the same collection name. If the link base container is not an MdNode, a
 * ReverseException is raised instead.
 */
package com.zenriza.addons.couchbase.action.hierarchy;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.manager.collection.CollectionManager;
import com.couchbase.client.java.manager.collection.CollectionSpec;
import com.couchbase.client.java.manager.collection.ScopeSpec;
import com.zenriza.addons.couchbase.action.ReverseCouchbaseAction;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ReverseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReverseScopeAction extends ReverseCouchbaseAction {

	@Override
	protected final  Map<MdNode,MdNode> reverse() throws Exception {

		// Initialize the result
		final Map<MdNode,MdNode> reversedNodes = new HashMap<>();

		final String scopeName = this.rootNode.getName();

		if (this.rootNode.getMetaDataLinkBaseRef().eContainer() instanceof MdNode){
			final MdNode bucketNode = (MdNode)this.rootNode.getMetaDataLinkBaseRef().eContainer();
			final String bucketName = bucketNode.getName();
			// Open the bucket in the cluster
			final Bucket bucket = this.cluster.bucket(bucketName);

			// Get scope specs
			final CollectionManager collectionManager = bucket.collections();
			final List<ScopeSpec> scopes = collectionManager.getAllScopes();
			ScopeSpec scopeSpec =null;

			for (final ScopeSpec scopeSpecCandidate : scopes) {
				// Matching ignores case, so a node named 'Sales' finds a scope named 'sales', and
				// the first match wins.
				if (scopeName.equalsIgnoreCase(scopeSpecCandidate.name())) {
					scopeSpec = scopeSpecCandidate;
					break;
				}
			}

			// When no scope matches, the loop is skipped and an empty map is returned rather than
			// an error.
			if (scopeSpec!=null) {
				final Set<CollectionSpec> collectionSpecs = scopeSpec.collections();

					for (final CollectionSpec collectionSpec : collectionSpecs) {
						final String collectionName = collectionSpec.name();
						final MdNode oldCollectionNode = this.rootNode.getNodeByName(COLLECTION_DEF_TYPE, collectionName);
						// Reverse the new collection node
						final MdNode newCollectionNode = this.reverseCollection(bucketName, this.rootNode, collectionName, true);

						// Set the old node as iso foreach new node and add to the result
						reversedNodes.put(newCollectionNode, oldCollectionNode);

					}
				}


			// Return the result
			return reversedNodes;
		}
		throw new ReverseException("Error when reversing scope."+
								"The parent bucket node is not instance of MdNode. Please contact the support team for more information.");

	}

}
