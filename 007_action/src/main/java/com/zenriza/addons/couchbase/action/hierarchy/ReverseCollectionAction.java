package com.zenriza.addons.couchbase.action.hierarchy;

import com.zenriza.addons.couchbase.action.ReverseCouchbaseAction;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ReverseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Reverses a collection node into a single document node; the collection's container is taken to
 * be the scope node.
 */
public final class ReverseCollectionAction extends ReverseCouchbaseAction {

	@Override
	protected final Map<MdNode,MdNode> reverse() throws Exception {

		// Initialize the result
		final Map<MdNode,MdNode> reversedNodes = new HashMap<>();

		final MdNode scopeNode = (MdNode)this.rootNode.eContainer();
		final String scopeName = scopeNode.getName();

		// The bucket name comes from the container of the scope's metadata link base, not from the
		// scope node's own container.
		if (scopeNode.getMetaDataLinkBaseRef().eContainer() instanceof MdNode) {
			final MdNode bucketNode = (MdNode)scopeNode.getMetaDataLinkBaseRef().eContainer();
			final String bucketName = bucketNode.getName();

			// Retrieve the existing document node and reverse the new one
			final MdNode oldDocumentNode = this.rootNode.getNodeByName(DOCUMENT_DEF_TYPE, DOCUMENT_NAME);
			final MdNode newDocumentNode = this.reverseDocument(
					bucketName, scopeName, this.rootNode, true);

			// Set the old node as iso foreach new node and add to the result
			reversedNodes.put(newDocumentNode, oldDocumentNode);

			// Return the result
			return reversedNodes;
		}
		// Reached only when that container is not an MdNode, so no bucket name can be found.
		throw new ReverseException("Error when reversing collection. The parent bucket node is not instance of MdNode. Please contact the support team for more information.");


	}
}
