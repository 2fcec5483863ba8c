/*
 * Connects to and disconnects from a Couchbase cluster through default methods, while implementers
 * store the Cluster, its async view and any custom ClusterEnvironment through the abstract
 * accessors. connect first builds credentials. It then adds a transaction metadata keyspace and a
 * TLS trust certificate to one environment builder when they are given, and builds that
 * environment only if at least one was added. disconnect closes the cluster first, then shuts down
 * the environment that connect created.
 */
package com.torrimex.couchbase.common.handler;

import com.couchbase.client.core.env.PasswordAuthenticator;
import com.couchbase.client.core.env.SecurityConfig;
import com.couchbase.client.core.msg.kv.DurabilityLevel;
import com.couchbase.client.java.AsyncCluster;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.ClusterOptions;
import com.couchbase.client.java.env.ClusterEnvironment;
import com.couchbase.client.java.transactions.TransactionKeyspace;
import com.couchbase.client.java.transactions.config.TransactionsConfig;

import java.nio.file.Paths;

public interface ClusterHandler {

	/**
	 * Names the bucket, scope and collection that hold transaction metadata. The fields cannot be
	 * changed after construction.
	 */
	static class BucketScopeCollection {

		private String bucket;

		private String scope;

		private String collection;

		public BucketScopeCollection(String bucket, String scope, String collection) {
			this.bucket = bucket;
			this.scope = scope;
			this.collection = collection;
		}

		public String getBucket() {
			return bucket;
		}

		public String getScope() {
			return scope;
		}

		public String getCollection() {
			return collection;
		}
	}

	public static final String SEMAPHORE_MESSAGE = "Incorrect Semaphore";
	
	// Couchbase

	public void setClusterAndAsync(Cluster cluster);

	public Cluster getCluster();

	public AsyncCluster getAsyncCluster();

	public void setClusterEnvironment(ClusterEnvironment clusterEnvironment);

	public ClusterEnvironment getClusterEnvironment();

	public default void connect(String connectionURL, String auhenticationMethod, String user, String password,
			String rawOnlyEnablePlainSaslMechanism,
			String certificatePath,
			BucketScopeCollection bucketScopeCollection)
			throws Exception {

		ClusterOptions clusterOptions = null;
		
		// Create Credentials
		
		Boolean onlyEnablePlainSaslMechanism = Boolean.valueOf(rawOnlyEnablePlainSaslMechanism);
		
		if (onlyEnablePlainSaslMechanism != null && onlyEnablePlainSaslMechanism) {
			
			PasswordAuthenticator authenticator = PasswordAuthenticator.builder()
			        .username(user)
			        .password(password)
			        .onlyEnablePlainSaslMechanism()
			        .build();
			clusterOptions = ClusterOptions.clusterOptions(authenticator);
		
		} else {
		
			clusterOptions = ClusterOptions.clusterOptions(user, password);
		}
		
		// Stays false when neither transactions nor TLS is set up. In that case no environment is
		// built, the setter is not called, and the cluster uses its default environment.
		boolean initializedEnvironment = false;
		
		ClusterEnvironment.Builder clusterEnvironmentBuilder = ClusterEnvironment.builder();
		
		// Couchbase Transaction
		
		if (bucketScopeCollection != null) {
						
			// Transaction metadata goes to this keyspace, with durability level NONE.
			TransactionKeyspace keyspace = TransactionKeyspace.create(
					bucketScopeCollection.getBucket(), 
					bucketScopeCollection.getScope(), 
					bucketScopeCollection.getCollection());
			
			// In the built environment, which TLS also uses: options take a built environment or a consumer, not both
			clusterEnvironmentBuilder.transactionsConfig(
	                TransactionsConfig.durabilityLevel(DurabilityLevel.NONE)
	                .metadataCollection(keyspace));
			initializedEnvironment = true;
			
		}
		
		// TLS Certificate
		
		// Check TLS Certificate
		
		if (certificatePath != null && !certificatePath.trim().isEmpty()) {
			
			clusterEnvironmentBuilder = clusterEnvironmentBuilder
				.securityConfig(
						SecurityConfig
						.enableTls(true)
						.trustCertificate(Paths.get(certificatePath)) // Java 7 
						);

			// Update initialization
			
			initializedEnvironment = true;
		}

		// Build
		
		if (initializedEnvironment) {
						
			// An environment built here is owned by this handler, so it is stored for disconnect
			// to shut down.
			ClusterEnvironment clusterEnvironment = clusterEnvironmentBuilder.build();

			clusterOptions.environment(clusterEnvironment);
			
			// Set Cluster Environment
			
			setClusterEnvironment(clusterEnvironment);
		}

		// Connect
		
		Cluster cluster = Cluster.connect(connectionURL, clusterOptions);

		// Set Cluster
		
		setClusterAndAsync(cluster);
	}

	public default void disconnect() {

		Cluster cluster = getCluster();
		// Both null checks let disconnect run even when connect never finished or built no custom
		// environment. The cluster is closed before its environment is shut down.
		if (cluster != null) {
			cluster.disconnect();
		}
		
		ClusterEnvironment clusterEnvironment = getClusterEnvironment();
		if (clusterEnvironment != null) {
			clusterEnvironment.shutdown();
		}
	}

}
