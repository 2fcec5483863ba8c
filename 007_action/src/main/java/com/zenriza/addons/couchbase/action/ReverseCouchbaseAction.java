/*
 * Reverse-engineers a Couchbase cluster into a metadata model. run climbs from the given node to
 * the model root that holds the cluster settings, evaluates the connection and sampling attributes
 * there, connects, and calls the subclass's reverse. That reverse builds scope, collection and
 * document nodes through reverseScope, reverseCollection and reverseDocument, and the result is
 * folded into the existing model by an IncrementalReverser. reverseDocument samples documents with
 * a query, merges them into one JSON shape with mergeJsonObject, and hands that shape to a JSON
 * reverser as the document's content node. The cluster fields are read by these helpers and must
 * be set by setClusterAndAsync before reverse runs.
 */
package com.zenriza.addons.couchbase.action;

import com.couchbase.client.core.error.IndexExistsException;
import com.couchbase.client.java.AsyncCluster;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonNull;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.manager.collection.CollectionSpec;
import com.couchbase.client.java.manager.collection.ScopeSpec;
import com.couchbase.client.java.manager.query.CreatePrimaryQueryIndexOptions;
import com.couchbase.client.java.manager.query.DropPrimaryQueryIndexOptions;
import com.couchbase.client.java.manager.query.QueryIndexManager;
import com.couchbase.client.java.query.QueryResult;
import com.zenriza.addons.json.JSONReverser;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.drarara.xdi.designer.core.models.MetaDataLinkCapability;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.engine.common.exceptions.SecretStatementException;
import com.torrimex.couchbase.common.CouchbaseUtil;
import com.torrimex.couchbase.common.handler.ClusterHandler;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ReverseCouchbaseAction implements IExecute, ClusterHandler {

	// Definitions types

	protected static final String SCOPE_DEF_TYPE = "com.torrimex.couchbase.scope";
	protected static final String COLLECTION_DEF_TYPE = "com.torrimex.couchbase.collection";
	protected static final String DOCUMENT_DEF_TYPE = "com.torrimex.couchbase.document";
	protected static final String ROOT_OBJECT_DEF_TYPE = "com.torrimex.json.rootObject";
	private static final String ROOT_ARRAY_DEF_TYPE = "com.torrimex.json.rootArray";
	private static final String ROOT_VALUE_DEF_TYPE = "com.torrimex.json.rootValue";
	private static final String OBJECT_DEF_TYPE = "com.torrimex.json.object";
	private static final String ARRAY_DEF_TYPE = "com.torrimex.json.array";
	private static final String VALUE_DEF_TYPE = "com.torrimex.json.value";
	protected static final String JSON_VALUE_DEF_TYPE = "com.torrimex.json.value";

	private static final String SCOPE_PHYSICAL_NAME = "scopePhysicalName";
	private static final String COLLECTION_PHYSICAL_NAME = "collectionPhysicalName";

	protected static final String DOCUMENT_NAME = "document";
	protected static final String TYPE_FIELD_NAME = "type";

	protected static final String STRING_TYPE_VALUE = "string";

	/**
	 * Placeholders are bucket, scope and collection, quoted as one keyspace path; for "shop",
	 * "sales", "orders" and a sample size of 10 the final text is SELECT * FROM
	 * `shop`.`sales`.`orders` LIMIT 10.
	 */
	private static final String SELECT_DOCUMENTS_QUERY = "SELECT * FROM `%s`.`%s`.`%s`";
	private static final String LIMIT_DOCUMENTS_QUERY = " LIMIT %d";
	protected static final String EMPTY_DOCUMENT = "{}";

	/**
	 * Cluster settings are evaluated against the model root found in run, taking the nearest
	 * cluster element at or above it.
	 */
	private static final String CONNECTION_URL_PARAMETER = "ancestor-or-self::cluster/@connectionURL";
	private static final String AUHENTICATION_METHOD = "ancestor-or-self::cluster/@auhenticationMethod";
	private static final String USER_PARAMETER = "ancestor-or-self::cluster/@user";
	public static final String PASSWORD_PARAMETER = "ancestor-or-self::cluster/@password";
	private static final String ONLY_ENABLE_PLAIN_SASL_MECHANISM_PARAMETER = "ancestor-or-self::cluster/@onlyEnablePlainSaslMechanism";
	private static final String CERTIFICATE_PATH_PARAMETER = "ancestor-or-self::cluster/@certificatePath";
	private static final String REVERSE_ENGINEERING_SAMPLE_SIZE = "ancestor-or-self::cluster/@reverseEngineeringSampleSize";
	private static final String REVERSE_ENGINEERING_AUTOMATIC_INDEX_CREATION_METHOD = "ancestor-or-self::cluster/@reverseEngineeringAutomaticIndexCreationMethod";
	private static final String REVERSE_ENGINEERING_AUTOMATIC_INDEX_CLEANUP = "ancestor-or-self::cluster/@reverseEngineeringAutomaticIndexCleanup";

	private static final String DOCUMENT_ENCODING = "UTF-8";

	private static final String AUTOMATICALLY_CREATE_NECESSARY_INDEXES = "Automatically create necessary indexes";
	private static final String REMOVE_THE_AUTOMATICALLY_CREATED_INDEXES = "Remove the automatically created indexes";

	/**
	 * Used for the sampling query; null until setClusterAndAsync is called, so reverseDocument
	 * needs a connection first.
	 */
	protected Cluster cluster = null;

	/**
	 * Its query index manager creates and drops the temporary primary indexes in reverseDocument.
	 */
	protected AsyncCluster asyncCluster = null;
	private ClusterEnvironment clusterEnvironment = null;

	protected MdNode rootNode = null;
	protected MdNode parentMdNode = null;
	/**
	 * Overwritten in run; zero or less means the sampling query gets no LIMIT and reads every
	 * document.
	 */
	protected int reverseEngineeringSampleSize = 10;
	private boolean reverseEngineeringAutomaticIndexCreationMethod = false;
	/**
	 * The default true does not persist: run sets this from the cluster attribute, so a missing or
	 * different value turns cleanup off.
	 */
	private boolean reverseEngineeringAutomaticIndexCleanup = true;

	@Override
	public final Object run(final Object object, final String configuration, final Map<String, String> params) throws ExecuteException {
		this.rootNode = (MdNode) object;

		// Cluster settings live on the model root, not on the node the action was started from.
		this.parentMdNode = getRoot(this.rootNode);

		// Follows metadata links to the base model's root; the loop stops at a node that links to
		// itself or is not linkable.
		while (this.parentMdNode instanceof MetaDataLinkCapability) {
			MetaDataLinkCapability mdlc = (MetaDataLinkCapability) this.parentMdNode;
			if (mdlc.getMetaDataLinkBaseRef() == this.parentMdNode) {
				break;
			}

			this.parentMdNode = getRoot((MdNode) mdlc.getMetaDataLinkBaseRef());
		}

		try {
			String connectionURL = parentMdNode.evaluate(CONNECTION_URL_PARAMETER);
			String auhenticationMethod = parentMdNode.evaluate(AUHENTICATION_METHOD);
			String user = parentMdNode.evaluate(USER_PARAMETER);
			String cryptedPassword = parentMdNode.evaluate(PASSWORD_PARAMETER);
			String onlyEnablePlainSaslMechanism = parentMdNode.evaluate(ONLY_ENABLE_PLAIN_SASL_MECHANISM_PARAMETER);
			String certificatePath = parentMdNode.evaluate(CERTIFICATE_PATH_PARAMETER);

			String rawReverseEngineeringSampleSize = parentMdNode.evaluate(REVERSE_ENGINEERING_SAMPLE_SIZE);
			// Any value that is null or does not match the integer pattern becomes 0, which
			// disables the LIMIT.
			this.reverseEngineeringSampleSize = rawReverseEngineeringSampleSize != null && CouchbaseUtil.INTEGER_PATTERN.matcher(rawReverseEngineeringSampleSize).matches() ? Integer.parseInt(rawReverseEngineeringSampleSize) : 0;

			String rawReverseEngineeringAutomaticIndexCreationMethod = parentMdNode.evaluate(REVERSE_ENGINEERING_AUTOMATIC_INDEX_CREATION_METHOD);
			// Only the exact option label enables index creation; any other value or null leaves
			// it off.
			this.reverseEngineeringAutomaticIndexCreationMethod = AUTOMATICALLY_CREATE_NECESSARY_INDEXES.equals(rawReverseEngineeringAutomaticIndexCreationMethod);

			String rawReverseEngineeringAutomaticIndexCleanup = parentMdNode.evaluate(REVERSE_ENGINEERING_AUTOMATIC_INDEX_CLEANUP);
			this.reverseEngineeringAutomaticIndexCleanup = REMOVE_THE_AUTOMATICALLY_CREATED_INDEXES.equals(rawReverseEngineeringAutomaticIndexCleanup);

			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");

			// Computed up front but only used on the path that needs no external resolution.
			String clearPassword = semaphoreManager.getStringAsciiInfo(cryptedPassword);

			// Values referencing external secrets are resolved inside a secured context
			final IExternalValueResolver resolver = E4InjectorHelper.getService(IExternalValueResolver.class);
			// When the URL, user or password refers to an external value, all three are resolved
			// and the password converted inside the secured runner before connecting; a failure
			// there is reported as a SecretStatementException.
			if (resolver.needResolution(connectionURL, user, cryptedPassword)) {
				resolver.executeSecured(new IExternalValueResolver.SecuredRunner() {

					public void run() throws Exception {
						String connectionURL2 = resolver.resolve(connectionURL);
						String user2 = resolver.resolve(user);
						String cryptedPassword2 = resolver.resolve(cryptedPassword);
						String clearPassword2 = semaphoreManager.getStringAsciiInfo(cryptedPassword2);
						connect(connectionURL2, auhenticationMethod, user2, clearPassword2, onlyEnablePlainSaslMechanism, certificatePath, null);
					}

					public Exception getFailure() {
						return new SecretStatementException();
					}
				});
			} else {
				connect(connectionURL, auhenticationMethod, user, clearPassword, onlyEnablePlainSaslMechanism, certificatePath, null);
			}

			// The subclass returns its reversed nodes, which the incremental reverser matches by
			// name against the existing model under rootNode.
			Map<MdNode, MdNode> reversedNodes = reverse();

			IncrementalReverser incrementalReverser = new IncrementalReverser(this.rootNode, reversedNodes, Collections.emptyList(), false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
			incrementalReverser.reverse();
		} catch (Exception e) {
			// Every failure, from attribute evaluation to the merge, reaches the caller as an
			// ExecuteException.
			throw new ExecuteException(e);
		} finally {
			// Runs on success and failure alike, so a connection opened above is released.
			disconnect();
		}

		return null;
	}

	/**
	 * Walks eContainer links upward while the container is still an MdNode and returns the topmost
	 * one; a node with no such container is returned unchanged.
	 */
	private MdNode getRoot(MdNode node) {
		while (node.eContainer() instanceof MdNode) {
			node = (MdNode) node.eContainer();
		}
		return node;
	}

	protected abstract Map<MdNode, MdNode> reverse() throws Exception;

	/**
	 * Builds a scope node under the bucket node and, for each collection of the scope, a
	 * collection node with its sampled document; child nodes are always added as real children
	 * (isBase false).
	 */
	protected MdNode reverseScope(MdNode bucketNode, ScopeSpec scopeSpec, boolean isBase) throws Exception {
		String bucketName = bucketNode.getName();

		String scopeName = scopeSpec.name();

		// Create the Scope MdNode within the Bucket MdNode
		MdNode scopeNode = createNode(SCOPE_DEF_TYPE, scopeName, bucketNode, isBase);
		scopeNode.setAttribute(SCOPE_PHYSICAL_NAME, scopeName, false);

		Set<CollectionSpec> collectionSpecs = scopeSpec.collections();
		for (CollectionSpec collectionSpec : collectionSpecs) {
			String collectionName = collectionSpec.name();

			// Create Collection MdNode within the Scope MdNode
			reverseCollection(bucketName, scopeNode, collectionName, false);
		}

		return scopeNode;
	}

	/**
	 * The scope name for the query is read back from the scope node, so it equals the name given
	 * when that node was created.
	 */
	protected MdNode reverseCollection(String bucketName, MdNode scopeNode, String collectionName, boolean isBase) throws Exception {
		// Create Collection MdNode within the Scope MdNode
		MdNode collectionNode = createNode(COLLECTION_DEF_TYPE, collectionName, scopeNode, isBase);
		collectionNode.setAttribute(COLLECTION_PHYSICAL_NAME, collectionName, false);

		String scopeName = scopeNode.getName();

		reverseDocument(bucketName, scopeName, collectionNode, false);

		return collectionNode;
	}

	protected MdNode reverseDocument(String bucketName, String scopeName, MdNode collectionNode, boolean isBase) throws Exception {
		String collectionName = collectionNode.getName();

		// Created per call; it wraps the async cluster's index manager and is needed for both
		// creation and cleanup below.
		QueryIndexManager queryIndexManager = new QueryIndexManager(this.asyncCluster.queryIndexes());
		boolean createdIndex = false;

		// Each collection gets one document node that always carries a string "id" value, whether
		// or not any documents are sampled.
		MdNode documentNode = createNode(DOCUMENT_DEF_TYPE, DOCUMENT_NAME, collectionNode, isBase);

		createDocumentValue("id", STRING_TYPE_VALUE, documentNode);

		if (this.reverseEngineeringAutomaticIndexCreationMethod) {
			try {
				// ignoreIfExists is false so an existing primary index raises
				// IndexExistsException; createdIndex then stays false and the cleanup below never
				// drops an index this method did not create.
				CreatePrimaryQueryIndexOptions createPrimaryQueryIndexOptions = CreatePrimaryQueryIndexOptions.createPrimaryQueryIndexOptions().ignoreIfExists(false).scopeName(scopeName).collectionName(collectionName);
				queryIndexManager.createPrimaryIndex(bucketName, createPrimaryQueryIndexOptions);

				createdIndex = true;
			} catch (IndexExistsException e) {
				createdIndex = false;
			} catch (Exception e) {
				throw e;
			}
		}

		StringBuilder selectQuery = new StringBuilder(String.format(SELECT_DOCUMENTS_QUERY, bucketName, scopeName, collectionName));
		if (this.reverseEngineeringSampleSize > 0) {
			selectQuery.append(String.format(LIMIT_DOCUMENTS_QUERY, this.reverseEngineeringSampleSize));
		}

		try {
			QueryResult selectResult = this.cluster.query(selectQuery.toString());
			List<JsonObject> documents = selectResult.rowsAsObject();

			JsonObject mergedJsonContent = JsonObject.create();

			// Rows from SELECT * wrap each document under the collection name; rows whose value
			// there is not a JSON object are skipped, and an empty collection leaves the merged
			// content as an empty object.
			if (!documents.isEmpty()) {
				for (JsonObject document : documents) {
					Object documentContent = document.get(collectionName);
					if (documentContent instanceof JsonObject) {
						JsonObject toMergeJsonContent = document.getObject(collectionName);
						// Each sample is merged into the running result; two objects merge into an
						// object, so the cast guard keeps the previous result if that ever fails.
						Object mergedResult = mergeJsonObject(toMergeJsonContent, mergedJsonContent);
						if (mergedResult instanceof JsonObject) {
							mergedJsonContent = (JsonObject) mergedResult;
						}
					}
				}
			}

			addContentNode(documentNode, mergedJsonContent);
		} finally {
			// The index is dropped only after the sampling query, because that query may need it, and
			// also when the query or the merge throws.
			if (this.reverseEngineeringAutomaticIndexCleanup && createdIndex) {
				DropPrimaryQueryIndexOptions dropPrimaryQueryIndexOptions = DropPrimaryQueryIndexOptions.dropPrimaryQueryIndexOptions().scopeName(scopeName).collectionName(collectionName);
				queryIndexManager.dropPrimaryIndex(bucketName, dropPrimaryQueryIndexOptions);
			}
		}

		return documentNode;
	}

	/**
	 * Adds a named value node under the document node and records its JSON type in the type
	 * attribute.
	 */
	protected static void createDocumentValue(String nodeName, String nodeType, MdNode documentNode) {
		MdNode documentValue = createNode(JSON_VALUE_DEF_TYPE, nodeName, documentNode, false);
		documentValue.setAttribute(TYPE_FIELD_NAME, nodeType, false);
	}

	/**
	 * With isBase the new node only gets the parent as its substitute container and is not added
	 * to the parent's children; otherwise it becomes a child. The name is set after attaching
	 * either way.
	 */
	protected static MdNode createNode(String defType, String name, MdNode parent, boolean isBase) {
		MdNode node = MdFactoryHelper.createMdNode(defType);
		if (isBase) {
			node.setSubstituteContainer(parent);
		} else {
			parent.getNode().add(node);
		}
		node.setName(name);

		return node;
	}

	/**
	 * Serializes the JSON value to UTF-8 text and lets a JSONReverser parse it into a node tree
	 * named "content"; a null value adds nothing.
	 */
	protected static void addContentNode(MdNode parent, Object jsonRawData) throws Exception {
		JSONReverser jsonReverser = new JSONReverser();
		jsonReverser.setParentNode(parent);

		if (jsonRawData != null) {
			InputStream inputStream = new ByteArrayInputStream(jsonRawData.toString().getBytes(DOCUMENT_ENCODING));

			MdNode contentNode = jsonReverser.reverse(inputStream, DOCUMENT_ENCODING);
			contentNode.setName("content");
			String originalDefType = contentNode.getDefType();
			if (originalDefType != null) {
				String defType = originalDefType;
				// The reverser yields root-level types, but this content sits inside a document
				// node, so root object, array and value types are renamed to their nested
				// counterparts; any other type is kept.
				switch (defType) {
				case ROOT_ARRAY_DEF_TYPE:
					defType = ARRAY_DEF_TYPE;
					break;
				case ROOT_VALUE_DEF_TYPE:
					defType = VALUE_DEF_TYPE;
					break;
				case ROOT_OBJECT_DEF_TYPE:
					defType = OBJECT_DEF_TYPE;
					break;
				}
				contentNode.setDefType(defType);
			}

			// The content node is both given the parent as substitute container and added to the
			// parent's children.
			contentNode.setSubstituteContainer(parent);
			parent.getNode().add(contentNode);
		}
	}

	/**
	 * Merges one sampled JSON value into the schema built so far and returns a new value; neither
	 * input is modified, because objects and arrays are copied before they are changed. A null on
	 * one side yields a copy of the other side, and when both are null the result is JsonNull.
	 * When both are non-null but of different classes, such as a string against a number, the
	 * result is also JsonNull, so the conflicting field loses its type. Two numbers of different
	 * classes (40 and 12.5) agree.
	 */
	protected static Object mergeJsonObject(Object toMergeObject, Object alreadyMergedObject) {
		Object mergedObject = JsonNull.INSTANCE;

		// Sample missing or null, earlier result present: keep a copy of the earlier result.
		if (CouchbaseUtil.isJsonValueNull(toMergeObject) && !CouchbaseUtil.isJsonValueNull(alreadyMergedObject)) {
			mergedObject = CouchbaseUtil.copyJsonValue(alreadyMergedObject);
		} else if (!CouchbaseUtil.isJsonValueNull(toMergeObject)) {
			if (CouchbaseUtil.isJsonValueNull(alreadyMergedObject)) {
				mergedObject = CouchbaseUtil.copyJsonValue(toMergeObject);
			} else {
				String toMergeType = toMergeObject.getClass().toString();
				String alreadyMergedType = alreadyMergedObject.getClass().toString();

				// Different classes stop here with JsonNull, as with {"a":1} then {"a":"x"} giving
				// a = JsonNull; a key only in the new sample, such as "b":true, is copied in at
				// the object step below.
				if (toMergeType.equals(alreadyMergedType) || (toMergeObject instanceof Number && alreadyMergedObject instanceof Number)) {
					if (toMergeObject instanceof JsonObject) {
						JsonObject toMergeJsonObject = (JsonObject) toMergeObject;

						JsonObject alreadyMergedJsonObject = (JsonObject) alreadyMergedObject;

						JsonObject mergedJsonObject = (JsonObject) CouchbaseUtil.copyJsonValue(alreadyMergedJsonObject);

						// Keys from the earlier result are kept through the copy, so a field seen
						// in any sample stays in the schema.
						for (String key : toMergeJsonObject.getNames()) {
							Object toMergeValue = toMergeJsonObject.get(key);

							if (!alreadyMergedJsonObject.containsKey(key)) {
								Object copiedValue = CouchbaseUtil.copyJsonValue(toMergeValue);
								mergedJsonObject.put(key, copiedValue);
							} else {
								Object alreadyMergedValue = alreadyMergedJsonObject.get(key);

								Object mergedChild = mergeJsonObject(toMergeValue, alreadyMergedValue);

								mergedJsonObject.put(key, mergedChild);
							}
						}

						mergedObject = mergedJsonObject;
					} else if (toMergeObject instanceof JsonArray) {
						JsonArray toMergeJsonArray = (JsonArray) toMergeObject;

						JsonArray alreadyMergedJsonArray = (JsonArray) alreadyMergedObject;

						// Arrays collapse to one representative element: every earlier element,
						// then every new one, is folded in from JsonNull. For [1] and ["x"]: 1
						// joins JsonNull as 1, then "x" against 1 gives JsonNull, so the result is
						// [JsonNull].
						Object mergedJsonElement = JsonNull.INSTANCE;
						for (Object alreadyMergedElement : alreadyMergedJsonArray) {
							mergedJsonElement = mergeJsonObject(alreadyMergedElement, mergedJsonElement);
						}
						for (Object toMergeElement : toMergeJsonArray) {
							mergedJsonElement = mergeJsonObject(toMergeElement, mergedJsonElement);
						}

						JsonArray mergedJsonArray = JsonArray.create(1);
						mergedJsonArray.add(mergedJsonElement);

						mergedObject = mergedJsonArray;
					} else {
						// Scalars of matching kind take the latest sample's value itself, not a
						// copy; 40 then 12.5 yields 12.5.
						mergedObject = toMergeObject;
					}
				}
			}
		}

		return mergedObject;
	}

	/**
	 * Stores the blocking cluster and derives the async view from it, so both fields always refer
	 * to the same connection.
	 */
	public final void setClusterAndAsync(Cluster cluster) {
		this.cluster = cluster;
		this.asyncCluster = cluster.async();
	}

	public final Cluster getCluster() {
		return this.cluster;
	}

	public final AsyncCluster getAsyncCluster() {
		return this.asyncCluster;
	}

	public final void setClusterEnvironment(ClusterEnvironment clusterEnvironment) {
		this.clusterEnvironment = clusterEnvironment;
	}

	public final ClusterEnvironment getClusterEnvironment() {
		return this.clusterEnvironment;
	}
}
