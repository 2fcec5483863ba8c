package com.zenriza.stubs.couchbase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for a Couchbase Server, one node on 127.0.0.1, that the Couchbase SDK connects to with
 * couchbase://127.0.0.1:KV_PORT. It holds in memory the buckets, scopes, collections, documents,
 * primary indexes and full-text index definitions loaded from a JSON file:
 *
 * <pre>
 * {"buckets": {"BUCKET": {"SCOPE": {"COLLECTION": {"DOCUMENT_ID": {...}}}}},
 *  "primaryIndexes": ["BUCKET.SCOPE.COLLECTION"],
 *  "searchIndexes": {"INDEX": {"bucket": "BUCKET", "scope": "SCOPE", "collection": "COLLECTION"}}}
 * </pre>
 *
 * Every bucket also has the scope and collection _default. The data service (key-value binary
 * protocol) is {@link KvService}; one HTTP port serves the management REST API (/pools/default/buckets...), the
 * query service (/query/service, a plain subset of N1QL: {@link N1ql}) and the search service
 * (/api/index/NAME/query, query-string queries). The user and password it accepts are given on its
 * command line; with a key store there too, it also serves them over TLS (couchbases://...).
 */
public class CouchbaseServer
{
	static final ObjectMapper MAPPER = new ObjectMapper();

	static final String HOST = "127.0.0.1";

	/** Common flags of a JSON document, as the SDK's JSON transcoder writes them. */
	static final int JSON_FLAGS = 0x02000000;

	static final byte DATATYPE_JSON = 0x01;

	private static final long BUCKET_RAM_QUOTA = 100L * 1024 * 1024;

	final String user;

	final String password;

	final Map<String, Bucket> buckets = new LinkedHashMap<>();

	final Map<String, JsonNode> searchIndexes = new LinkedHashMap<>();

	private final AtomicLong cas = new AtomicLong(System.currentTimeMillis() * 1_000_000L);

	private final KvService kv;

	private final HttpServer http;

	private KvService kvTls;

	private HttpsServer https;

	public CouchbaseServer(Path dataFile, String user, String password, int kvPort, int httpPort) throws IOException
	{
		this.user = user;
		this.password = password;
		JsonNode data = MAPPER.readTree(dataFile.toFile());
		data.path("buckets").fields().forEachRemaining(b -> {
			Bucket bucket = new Bucket(b.getKey());
			bucket.collection("_default", "_default");
			b.getValue().fields().forEachRemaining(s -> s.getValue().fields().forEachRemaining(c -> {
				Collection collection = bucket.collection(s.getKey(), c.getKey());
				c.getValue().fields().forEachRemaining(d -> collection.documents.put(d.getKey(),
						new Document(bytes(d.getValue()), JSON_FLAGS, DATATYPE_JSON, nextCas())));
			}));
			buckets.put(bucket.name, bucket);
		});
		for (JsonNode keyspace : data.path("primaryIndexes"))
		{
			String[] path = keyspace.asText().split("\\.");
			Bucket bucket = buckets.get(path[0]);
			Collection collection = bucket == null ? null : path.length == 1 ? bucket.find(0) : path.length == 3 ? bucket.find(path[1], path[2]) : null;
			if (collection == null)
			{
				throw new IllegalArgumentException("no collection " + keyspace.asText());
			}
			collection.primaryIndex = "#primary";
		}
		data.path("searchIndexes").fields().forEachRemaining(i -> searchIndexes.put(i.getKey(), i.getValue()));
		kv = new KvService(this, new ServerSocket(kvPort, 50, InetAddress.getByName(HOST)));
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "http");
			thread.setDaemon(true);
			return thread;
		}));
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3)
		{
			System.err.println("usage: CouchbaseServer DATA.json USER PASSWORD [KV_PORT [HTTP_PORT [KEYSTORE KEYSTORE_PASSWORD [KV_TLS_PORT [HTTPS_PORT]]]]]");
			System.exit(2);
		}
		CouchbaseServer server = new CouchbaseServer(Path.of(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 11210,
				args.length > 4 ? Integer.parseInt(args[4]) : 8091);
		if (args.length > 6)
		{
			server.enableTls(Path.of(args[5]), args[6], args.length > 7 ? Integer.parseInt(args[7]) : 11207, args.length > 8 ? Integer.parseInt(args[8]) : 18091);
		}
		server.start();
		System.out.println("Couchbase Server stand-in: couchbase://" + HOST + ":" + server.getKvPort() + " (HTTP services on port " + server.getHttpPort() + ")");
		if (server.kvTls != null)
		{
			System.out.println("over TLS: couchbases://" + HOST + ":" + server.getKvTlsPort() + " (HTTPS services on port " + server.getHttpsPort() + ")");
		}
	}

	/**
	 * Serves the key-value, management, query and search services over TLS too, with the key pair and
	 * certificate of a key store (PKCS12 or JKS), and names their ports in the cluster configuration.
	 */
	public void enableTls(Path keyStore, String keyStorePassword, int kvTlsPort, int httpsPort) throws IOException
	{
		try
		{
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(KeyStore.getInstance(keyStore.toFile(), keyStorePassword.toCharArray()), keyStorePassword.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			kvTls = new KvService(this, context.getServerSocketFactory().createServerSocket(kvTlsPort, 50, InetAddress.getByName(HOST)));
			https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			https.createContext("/", this::handle);
			https.setExecutor(http.getExecutor());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("cannot read the key store " + keyStore, e);
		}
	}

	public void start()
	{
		kv.start();
		http.start();
		if (kvTls != null)
		{
			kvTls.start();
			https.start();
		}
	}

	public void stop() throws IOException
	{
		kv.stop();
		http.stop(0);
		if (kvTls != null)
		{
			kvTls.stop();
			https.stop(0);
		}
	}

	public int getKvPort()
	{
		return kv.getPort();
	}

	public int getHttpPort()
	{
		return http.getAddress().getPort();
	}

	public int getKvTlsPort()
	{
		return kvTls.getPort();
	}

	public int getHttpsPort()
	{
		return https.getAddress().getPort();
	}

	long nextCas()
	{
		return cas.incrementAndGet();
	}

	static byte[] bytes(JsonNode json)
	{
		try
		{
			return MAPPER.writeValueAsBytes(json);
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	// Model

	static class Bucket
	{
		final String name;

		/** Scopes by name, each with its collections by name. */
		final Map<String, Map<String, Collection>> scopes = new LinkedHashMap<>();

		private int nextCollectionId = 8;

		Bucket(String name)
		{
			this.name = name;
		}

		Collection collection(String scope, String name)
		{
			return scopes.computeIfAbsent(scope, s -> new LinkedHashMap<>()).computeIfAbsent(name,
					n -> new Collection(scope, name, "_default".equals(scope) && "_default".equals(name) ? 0 : nextCollectionId++));
		}

		Collection find(String scope, String name)
		{
			return scopes.getOrDefault(scope, Map.of()).get(name);
		}

		Collection find(int id)
		{
			return scopes.values().stream().flatMap(s -> s.values().stream()).filter(c -> c.id == id).findFirst().orElse(null);
		}

		/** The collections manifest uid: the last collection id given. */
		long manifestUid()
		{
			return nextCollectionId - 1;
		}

		String uuid()
		{
			return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
		}
	}

	static class Collection
	{
		final String scope;

		final String name;

		final int id;

		/** Documents by id, in id order (as a primary index scan gives them). */
		final Map<String, Document> documents = new ConcurrentSkipListMap<>();

		/** Deleted documents that keep extended attributes (created as deleted by a sub-document mutation). */
		final Map<String, Document> tombstones = new ConcurrentSkipListMap<>();

		/** The name of the primary index, null when there is none. */
		volatile String primaryIndex;

		Collection(String scope, String name, int id)
		{
			this.scope = scope;
			this.name = name;
			this.id = id;
		}
	}

	/** A stored document: the value, flags and datatype as the client wrote them, its CAS and extended attributes. */
	static class Document
	{
		final byte[] value;

		final int flags;

		final int datatype;

		final long cas;

		private final ObjectNode xattrs;

		Document(byte[] value, int flags, int datatype, long cas)
		{
			this(value, flags, datatype, cas, null);
		}

		Document(byte[] value, int flags, int datatype, long cas, ObjectNode xattrs)
		{
			this.value = value;
			this.flags = flags;
			this.datatype = datatype;
			this.cas = cas;
			this.xattrs = xattrs;
		}

		/** The extended attributes by name (a full-document write keeps none). */
		ObjectNode xattrs()
		{
			return xattrs != null ? xattrs : MAPPER.createObjectNode();
		}

		/** The value as JSON, or null when it is not JSON. */
		JsonNode json()
		{
			try
			{
				return MAPPER.readTree(value);
			}
			catch (IOException e)
			{
				return null;
			}
		}
	}

	// Cluster configuration

	/**
	 * The cluster configuration: this node and the ports of its services (with TLS, their TLS ports
	 * too), and, for a selected bucket, its capabilities and the vBucket map (1024 vBuckets, all on
	 * this node).
	 */
	ObjectNode clusterConfig(Bucket bucket)
	{
		ObjectNode config = MAPPER.createObjectNode();
		// The revision stays 1 because this configuration never changes. A real server raises rev
		// whenever its configuration changes.
		config.put("rev", 1).put("revEpoch", 1);
		ObjectNode node = config.putArray("nodesExt").addObject();
		node.put("thisNode", true).put("hostname", HOST);
		ObjectNode services = node.putObject("services").put("kv", getKvPort()).put("mgmt", getHttpPort()).put("n1ql", getHttpPort()).put("fts", getHttpPort());
		if (kvTls != null)
		{
			services.put("kvSSL", getKvTlsPort()).put("mgmtSSL", getHttpsPort()).put("n1qlSSL", getHttpsPort()).put("ftsSSL", getHttpsPort());
		}
		if (bucket != null)
		{
			config.put("name", bucket.name).put("uuid", bucket.uuid()).put("nodeLocator", "vbucket").put("bucketType", "membase");
			config.putArray("bucketCapabilities").add("collections").add("couchapi").add("cccp").add("nodesExt").add("cbhello").add("xattr")
					.add("tombstonedUserXAttrs");
			config.putArray("nodes").addObject().put("hostname", HOST + ":" + getHttpPort()).putObject("ports").put("direct", getKvPort());
			ObjectNode map = config.putObject("vBucketServerMap");
			map.put("hashAlgorithm", "CRC").put("numReplicas", 0).putArray("serverList").add(HOST + ":" + getKvPort());
			ArrayNode vBuckets = map.putArray("vBucketMap");
			for (int i = 0; i < 1024; i++)
			{
				vBuckets.addArray().add(0);
			}
		}
		return config;
	}

	// HTTP services

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(authorization))
			{
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Couchbase Server\"");
				send(exchange, 401, MAPPER.createObjectNode().put("error", "authentication failed"));
				return;
			}
			String path = exchange.getRequestURI().getPath();
			String[] parts = path.replaceAll("^/+|/+$", "").split("/");
			String method = exchange.getRequestMethod();
			// Only POST is served here, while the real query service also takes read-only
			// statements over GET.
			if ("POST".equals(method) && "/query/service".equals(path))
			{
				query(exchange, MAPPER.readTree(exchange.getRequestBody()));
			}
			else if ("POST".equals(method) && parts.length == 4 && "api".equals(parts[0]) && "index".equals(parts[1]) && "query".equals(parts[3]))
			{
				search(exchange, parts[2], MAPPER.readTree(exchange.getRequestBody()));
			}
			else if ("GET".equals(method) && "pools".equals(parts[0]))
			{
				JsonNode answer = management(parts);
				send(exchange, answer == null ? 404 : 200, answer == null ? MAPPER.getNodeFactory().textNode("Requested resource not found.") : answer);
			}
			else
			{
				send(exchange, 404, MAPPER.getNodeFactory().textNode("Not found."));
			}
		}
		catch (IOException | RuntimeException e)
		{
			send(exchange, 400, MAPPER.createObjectNode().put("error", String.valueOf(e.getMessage())));
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException
	{
		byte[] bytes = bytes(body);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** GET /pools/default/buckets[/NAME[/scopes]]; null when not found. */
	private JsonNode management(String[] parts)
	{
		if (parts.length < 3 || !"default".equals(parts[1]) || !"buckets".equals(parts[2]))
		{
			return null;
		}
		if (parts.length == 3)
		{
			ArrayNode all = MAPPER.createArrayNode();
			buckets.values().forEach(b -> all.add(bucketSettings(b)));
			return all;
		}
		Bucket bucket = buckets.get(parts[3]);
		if (bucket == null || parts.length > 5 || (parts.length == 5 && !"scopes".equals(parts[4])))
		{
			return null;
		}
		return parts.length == 4 ? bucketSettings(bucket) : manifest(bucket);
	}

	private ObjectNode bucketSettings(Bucket bucket)
	{
		ObjectNode settings = MAPPER.createObjectNode();
		settings.put("name", bucket.name).put("uuid", bucket.uuid()).put("bucketType", "membase").put("nodeLocator", "vbucket");
		settings.put("replicaNumber", 0).put("replicaIndex", false).put("maxTTL", 0).put("compressionMode", "passive");
		settings.put("conflictResolutionType", "seqno").put("evictionPolicy", "valueOnly").put("durabilityMinLevel", "none");
		settings.put("storageBackend", "couchstore");
		settings.putObject("controllers");
		// Every bucket reports the same fixed 100 MiB quota. A real server reports the quota each
		// bucket was given.
		settings.putObject("quota").put("ram", BUCKET_RAM_QUOTA).put("rawRAM", BUCKET_RAM_QUOTA);
		return settings;
	}

	private ObjectNode manifest(Bucket bucket)
	{
		ObjectNode manifest = MAPPER.createObjectNode().put("uid", Long.toHexString(bucket.manifestUid()));
		ArrayNode scopes = manifest.putArray("scopes");
		int scopeUid = 0;
		for (Map.Entry<String, Map<String, Collection>> scope : bucket.scopes.entrySet())
		{
			ObjectNode s = scopes.addObject().put("name", scope.getKey()).put("uid", Integer.toHexString(scopeUid++));
			ArrayNode collections = s.putArray("collections");
			for (Collection collection : scope.getValue().values())
			{
				collections.addObject().put("name", collection.name).put("uid", Integer.toHexString(collection.id)).put("maxTTL", 0).put("history", false);
			}
		}
		return manifest;
	}

	/** POST /query/service: runs the statement and answers its rows, status, errors and metrics. */
	private void query(HttpExchange exchange, JsonNode request) throws IOException
	{
		long start = System.nanoTime();
		ObjectNode response = MAPPER.createObjectNode();
		response.put("requestID", UUID.randomUUID().toString());
		if (request.has("client_context_id"))
		{
			response.set("clientContextID", request.get("client_context_id"));
		}
		int status = 200;
		long size = 0;
		long count = 0;
		long errors = 0;
		try
		{
			N1ql.Result result = new N1ql(this, request).execute();
			response.set("signature", result.signature);
			ArrayNode results = response.putArray("results");
			for (JsonNode row : result.rows)
			{
				results.add(row);
				size += bytes(row).length;
				count++;
			}
			response.put("status", "success");
		}
		catch (N1ql.QueryException e)
		{
			status = e.httpStatus;
			errors = 1;
			response.putArray("results");
			response.put("status", "fatal");
			response.putArray("errors").addObject().put("code", e.code).put("msg", e.getMessage());
		}
		String elapsed = String.format(Locale.ROOT, "%.6fms", (System.nanoTime() - start) / 1e6);
		ObjectNode metrics = response.putObject("metrics");
		metrics.put("elapsedTime", elapsed).put("executionTime", elapsed).put("resultCount", count).put("resultSize", size);
		metrics.put("mutationCount", 0).put("sortCount", 0).put("errorCount", errors).put("warningCount", 0);
		send(exchange, status, response);
	}

	/**
	 * POST /api/index/NAME/query: a query-string query ("word", "field:word", "+must", "-mustNot";
	 * case-blind words) over the documents of the collection the index definition names. Beside a
	 * "+" term, plain words are optional and only add to the score. A hit's
	 * score adds, for each matching term, its count in the document times its rarity in the
	 * collection.
	 */
	private void search(HttpExchange exchange, String indexName, JsonNode request) throws IOException
	{
		long start = System.nanoTime();
		JsonNode definition = searchIndexes.get(indexName);
		Bucket bucket = definition == null ? null : buckets.get(definition.path("bucket").asText());
		Collection collection = bucket == null ? null
				: bucket.find(definition.path("scope").asText("_default"), definition.path("collection").asText("_default"));
		if (collection == null)
		{
			send(exchange, 400, MAPPER.createObjectNode().put("error", "rest_index: Query, indexName: " + indexName + ", err: index not found")
					.put("status", "fail"));
			return;
		}
		List<String[]> terms = new ArrayList<>();
		for (String token : request.path("query").path("query").asText().trim().split("\\s+"))
		{
			char occur = token.isEmpty() ? ' ' : token.charAt(0);
			String term = occur == '+' || occur == '-' ? token.substring(1) : token;
			int colon = term.indexOf(':');
			if (!term.isEmpty())
			{
				terms.add(new String[] { occur == '+' || occur == '-' ? String.valueOf(occur) : "", colon > 0 ? term.substring(0, colon) : null,
						(colon > 0 ? term.substring(colon + 1) : term).toLowerCase(Locale.ROOT) });
			}
		}
		Map<String, JsonNode> documents = new LinkedHashMap<>();
		collection.documents.forEach((id, d) -> documents.put(id, d.json()));
		double[] rarity = new double[terms.size()];
		for (int t = 0; t < terms.size(); t++)
		{
			String[] term = terms.get(t);
			long withTerm = documents.values().stream().filter(d -> count(d, term) > 0).count();
			// Scores are the raw count times log(1 + documents / documents with the term), with no
			// field-length or query normalisation. Their values therefore differ from those of the
			// real search service, whose scoring also normalises by field length.
			rarity[t] = Math.log(1 + (double) documents.size() / Math.max(1, withTerm));
		}
		List<ObjectNode> hits = new ArrayList<>();
		// one plain word must match only where there is no "+" term; "-" terms alone match every other document
		boolean shouldRequired = terms.stream().anyMatch(t -> t[0].isEmpty()) && terms.stream().noneMatch(t -> "+".equals(t[0]));
		for (Map.Entry<String, JsonNode> document : documents.entrySet())
		{
			double score = 0;
			boolean matched = !shouldRequired;
			boolean rejected = terms.isEmpty();
			for (int t = 0; t < terms.size(); t++)
			{
				String[] term = terms.get(t);
				int count = count(document.getValue(), term);
				rejected |= "+".equals(term[0]) ? count == 0 : "-".equals(term[0]) && count > 0;
				matched |= term[0].isEmpty() && count > 0;
				score += "-".equals(term[0]) ? 0 : count * rarity[t];
			}
			if (matched && !rejected)
			{
				ObjectNode hit = MAPPER.createObjectNode().put("index", indexName).put("id", document.getKey()).put("score", score);
				ObjectNode fields = MAPPER.createObjectNode();
				for (JsonNode field : request.path("fields"))
				{
					if ("*".equals(field.asText()))
					{
						document.getValue().fields().forEachRemaining(f -> fields.set(f.getKey(), f.getValue()));
					}
					else if (N1ql.path(document.getValue(), field.asText()) != null)
					{
						fields.set(field.asText(), N1ql.path(document.getValue(), field.asText()));
					}
				}
				if (request.has("fields"))
				{
					hit.set("fields", fields);
				}
				hits.add(hit);
			}
		}
		hits.sort(Comparator.comparingDouble((ObjectNode h) -> -h.get("score").asDouble()).thenComparing(h -> h.get("id").asText()));
		int from = Math.min(hits.size(), request.path("from").asInt(0));
		int size = request.path("size").asInt(10);
		ObjectNode response = MAPPER.createObjectNode();
		response.putObject("status").put("total", 1).put("failed", 0).put("successful", 1);
		response.set("request", request);
		ArrayNode page = response.putArray("hits");
		hits.subList(from, Math.min(hits.size(), from + size)).forEach(page::add);
		response.put("total_hits", hits.size());
		response.put("max_score", hits.stream().mapToDouble(h -> h.get("score").asDouble()).max().orElse(0));
		response.put("took", System.nanoTime() - start);
		response.putNull("facets");
		send(exchange, 200, response);
	}

	/** How often the term's word is among the words of the document (or of its field). */
	private static int count(JsonNode document, String[] term)
	{
		JsonNode value = term[1] == null ? document : N1ql.path(document, term[1]);
		List<String> words = new ArrayList<>();
		words(value, words);
		return (int) words.stream().filter(term[2]::equals).count();
	}

	private static void words(JsonNode value, List<String> words)
	{
		if (value == null)
		{
			return;
		}
		if (value.isContainerNode())
		{
			for (Iterator<JsonNode> it = value.elements(); it.hasNext();)
			{
				words(it.next(), words);
			}
		}
		else
		{
			for (String word : value.asText().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
			{
				if (!word.isEmpty())
				{
					words.add(word);
				}
			}
		}
	}
}
