package com.torrimex.couchbase.transformation;

import com.couchbase.client.java.AsyncCluster;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.zenriza.engine.action.common.SecretValueImpl;
import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.core.UtilsService;
import com.torrimex.couchbase.common.handler.ClusterHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.UnaryOperator;

/**
 * The abstract Couchbase Transfomer. It connects to Couchbase Cluster and delegates the actual work to Couchbase integrators.
 */
public abstract class CouchbaseTransformer extends OutputStreamTransformer implements ClusterHandler {

	/** The user property name. */
	protected static final String USER = "user";

	/** The Constant PASSWORD. */
	protected static final String PASSWORD = "password";

	/** The connection url. */
	protected static final String CONNECTION_URL = "connectionURL";

	/** The Constant ONLY_ENABLE_PLAIN_SASL_MECHANISM. */
	protected static final String ONLY_ENABLE_PLAIN_SASL_MECHANISM = "onlyEnablePlainSaslMechanism";

	/** The transactional mode. */
	private static final String TRANSACTIONAL_MODE = "transactionalMode";

	/** The bucket name. */
	private static final String BUCKET_NAME = "bucketName";

	/** The scope name. */
	private static final String SCOPE_NAME = "scopeName";

	/** The collection name. */
	private static final String COLLECTION_NAME = "collectionName";

	/** The auhentication method. */
	private static final String AUHENTICATION_METHOD = "auhenticationMethod";

	/** The certificate path. */
	private static final String CERTIFICATE_PATH = "certificatePath";

	/** The cluster. */
	protected Cluster cluster = null;

	/** The async cluster. */
	protected AsyncCluster asyncCluster = null;

	/** The cluster environment. */
	protected ClusterEnvironment clusterEnvironment = null;

	/** The input stream. */
	protected InputStream inputStream = null;

	/** The output stream. */
	protected OutputStream outputStream = null;

	/** The transactional mode. */
	protected boolean transactionalMode = false;

	/** The bucket name. */
	protected String bucketName = null;

	/** The scope name. */
	protected String scopeName = null;

	/** The collection name. */
	protected String collectionName = null;

	/** The resolve external value function. */
	UnaryOperator<String> resolveExtValue = rawValue -> {
		try {
			// The value passes through the secret service, so encrypted values are decrypted
			// before use; any failure is rethrown as an IllegalArgumentException.
			return new SecretValueImpl(rawValue, UtilsService.getSecretService()::decryptString, UtilsService.getSecretService()::encryptString).resolveStringSecretValue();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	};

	/**
	 * Integrate with Couchbase.
	 */
	public abstract void integrate() throws Exception;

	/**
	 * Transform.
	 *
	 * @param inputStream
	 *            the input stream
	 * @param outputStream
	 *            the output stream
	 */
	public void transform(InputStream inputStream, OutputStream outputStream) throws Exception {

		// Initialize streams
		this.inputStream = inputStream;
		this.outputStream = outputStream;

		// Get connection info as Strings
		String connectionURL = getProperty(CONNECTION_URL);
		String auhenticationMethod = getProperty(AUHENTICATION_METHOD);
		String user = getProperty(USER);
		String password = getProperty(PASSWORD);
		String onlyEnablePlainSaslMechanism = getProperty(ONLY_ENABLE_PLAIN_SASL_MECHANISM);
		String certificatePath = getProperty(CERTIFICATE_PATH);

		// Get transactional mode and collection info
		String rawTransactionalMode = getProperty(TRANSACTIONAL_MODE);
		// A missing property means false; any value other than "true", ignoring case, also gives
		// false.
		this.transactionalMode = (rawTransactionalMode != null ? Boolean.valueOf(rawTransactionalMode) : false);
		this.bucketName = getProperty(BUCKET_NAME);
		this.scopeName = getProperty(SCOPE_NAME);
		this.collectionName = getProperty(COLLECTION_NAME);
		// The bucket, scope and collection are passed to connect only in transactional mode;
		// otherwise null is passed.
		ClusterHandler.BucketScopeCollection bucketScopeCollection = (this.transactionalMode ? new ClusterHandler.BucketScopeCollection(this.bucketName, this.scopeName, this.collectionName) : null);

		// Connect to Couchbase Cluster and integrate
		try {
			// Only the URL, user and password are resolved as secrets; the other connection
			// settings are passed raw.
			connect(this.resolveExtValue.apply(connectionURL), auhenticationMethod, this.resolveExtValue.apply(user), this.resolveExtValue.apply(password),
					onlyEnablePlainSaslMechanism, certificatePath, bucketScopeCollection);
			// integrate runs only after connect returns, so subclasses may rely on the cluster
			// fields being set.
			integrate();
		}

		// Disconnect
		finally {
			// disconnect runs even when connect or integrate throws, so it is also reached when
			// the connection was never established.
			disconnect();
		}
	}

	/**
	 * Sets the cluster and async.
	 *
	 * @param cluster
	 *            the new cluster and async
	 */
	@Override
	public final void setClusterAndAsync(Cluster cluster) {
		this.cluster = cluster;
		// The async view is taken from the same cluster so that both getters always refer to one
		// connection.
		this.asyncCluster = cluster.async();
	}

	/**
	 * Gets the cluster.
	 *
	 * @return the cluster
	 */
	@Override
	public final Cluster getCluster() {
		return this.cluster;
	}

	/**
	 * Gets the async cluster.
	 *
	 * @return the async cluster
	 */
	@Override
	public final AsyncCluster getAsyncCluster() {
		return this.asyncCluster;
	}

	/**
	 * Sets the cluster environment.
	 *
	 * @param clusterEnvironment
	 *            the new cluster environment
	 */
	@Override
	public final void setClusterEnvironment(ClusterEnvironment clusterEnvironment) {
		this.clusterEnvironment = clusterEnvironment;
	}

	/**
	 * Gets the cluster environment.
	 *
	 * @return the cluster environment
	 */
	@Override
	public final ClusterEnvironment getClusterEnvironment() {
		return this.clusterEnvironment;
	}
}
