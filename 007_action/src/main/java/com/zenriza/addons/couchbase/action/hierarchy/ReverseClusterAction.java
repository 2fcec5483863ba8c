package com.zenriza.addons.couchbase.action.hierarchy;

import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.manager.bucket.BucketManager;
import com.couchbase.client.java.manager.bucket.BucketSettings;
import com.couchbase.client.java.manager.collection.CollectionManager;
import com.couchbase.client.java.manager.collection.ScopeSpec;
import com.zenriza.addons.couchbase.action.ReverseCouchbaseAction;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reverses a whole cluster: one new bucket node per bucket reported by the cluster, each filled
 * with its scopes.
 */
public final class ReverseClusterAction extends ReverseCouchbaseAction {

	private final static String BUCKET_DEF_TYPE = "com.torrimex.couchbase.bucket";
	private final static String BUCKET_PHYSICAL_NAME = "bucketPhysicalName";

	@Override
	protected final Map<MdNode,MdNode> reverse() throws Exception {

		// Initialize the result
		final Map<MdNode,MdNode> reversedNodes = new HashMap<>();

		// Retrieve all buckets of the cluster
		final BucketManager bucketManager = this.cluster.buckets();
		final Map<String, BucketSettings> buckets = bucketManager.getAllBuckets();

		// Iteration order follows the map returned by getAllBuckets; an empty cluster yields an
		// empty result.
		for (final String bucketName : buckets.keySet()) {

			// Retrieve the existing bucket node, if any
			final MdNode oldBucketNode = this.rootNode.getNodeByName(ReverseClusterAction.BUCKET_DEF_TYPE, bucketName);

			// Open the bucket in the cluster
			final Bucket bucket = this.cluster.bucket(bucketName);

			// Create the new bucket node
			final MdNode newBucketNode = MdFactoryHelper.createMdNode(ReverseClusterAction.BUCKET_DEF_TYPE);
			// Attached as a substitute under the root rather than added directly; the result map
			// pairs it with the old node of the same name, which may be null for a new bucket.
			newBucketNode.setSubstituteContainer(this.rootNode);
			newBucketNode.setName(bucketName);

			// Set the bucket name
			newBucketNode.setAttribute(ReverseClusterAction.BUCKET_PHYSICAL_NAME, bucketName, false);

			// Get scope specs
			final CollectionManager collectionManager = bucket.collections();
			final List<ScopeSpec> scopeSpecs = collectionManager.getAllScopes();

			for (final ScopeSpec scopeSpec : scopeSpecs) {
				// The false flag and the ignored return value differ from the bucket action; here
				// the scopes hang under the new bucket node, so only the bucket node goes into the
				// result.
				this.reverseScope(newBucketNode, scopeSpec, false);
			}

			// Add the new bucket node as iso
			reversedNodes.put(newBucketNode, oldBucketNode);
		}

		return reversedNodes;
	}
}
