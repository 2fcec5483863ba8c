package com.torrimex.couchbase.transformation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.couchbase.client.core.error.DocumentExistsException;
import com.torrimex.couchbase.transformation.crud.CouchbaseCrudTransformer;
import com.torrimex.couchbase.transformation.query.CouchbaseFtsTransformer;
import com.torrimex.couchbase.transformation.query.n1ql.CouchbaseN1qlJsonTransformer;
import com.torrimex.couchbase.transformation.query.n1ql.CouchbaseN1qlXdiTransformer;
import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.host.RuntimeLauncher;
import com.zenriza.stubs.couchbase.CouchbaseServer;

/** The transformers as the runtime launcher creates them, against the stand-in server on the example data. */
class CouchbaseTransformersTest
{
	private static CouchbaseServer server;

	/** The server's certificate (PEM), made with its key pair by keytool. */
	private static Path certificate;

	private OutputStreamTransformer transformer;

	@BeforeAll
	static void startServer(@TempDir Path folder) throws Exception
	{
		server = new CouchbaseServer(Path.of("../stubs/couchbase-server/example.json"), "admin", "secret", 0, 0);
		Path keyStore = folder.resolve("server.p12");
		certificate = folder.resolve("server.pem");
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		for (String[] command : new String[][] {
				{ keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
						"-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", "changeit" },
				{ keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", "changeit", "-file", certificate.toString() } })
		{
			assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		}
		server.enableTls(keyStore, "changeit", 0, 0);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.stop();
	}

	/** Runs a transformer with the connection properties and the given ones; returns what it wrote. */
	private String run(Class<?> transformerClass, String input, String... properties) throws Exception
	{
		Properties settings = new Properties();
		// The manager port is named too: the SDK assumes 8091 until the cluster configuration tells otherwise
		settings.setProperty("connectionURL", "couchbase://127.0.0.1:" + server.getKvPort() + "=kv,127.0.0.1:" + server.getHttpPort() + "=manager");
		settings.setProperty("user", "admin");
		settings.setProperty("password", "secret");
		settings.setProperty("bucketName", "travel");
		settings.setProperty("scopeName", "inventory");
		settings.setProperty("collectionName", "airline");
		for (int i = 0; i < properties.length; i += 2)
		{
			settings.setProperty(properties[i], properties[i + 1]);
		}
		transformer = RuntimeLauncher.createTransformer(transformerClass.getName(), settings);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		transformer.transform(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)), out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private String crud(String operation, String input) throws Exception
	{
		return run(CouchbaseCrudTransformer.class, input, "couchbaseOperation", operation);
	}

	@Test
	void crudOperations() throws Exception
	{
		assertEquals("[{\"id\":\"c1\",\"content\":{\"name\":\"One\",\"rate\":0.05,\"tags\":[\"a\",\"b\"]}},{\"id\":\"c2\",\"content\":{\"name\":\"Two\"}}]",
				crud("upsert", "[{\"id\": \"c1\", \"content\": {\"name\": \"One\", \"tags\": [\"a\", \"b\"], \"rate\": 0.05}}, {\"id\": \"c2\", \"content\": {\"name\": \"Two\"}}]"));
		assertEquals(Map.of("COUCHBASE_UPSERT", 2L), transformer.getStatistics());
		crud("insert", "[{\"id\": \"c3\", \"content\": {\"name\": \"Three\"}}]");
		Exception exists = assertThrows(Exception.class, () -> crud("insert", "[{\"id\": \"c1\", \"content\": {}}]"));
		assertInstanceOf(DocumentExistsException.class, exists.getCause());
		crud("replace", "[{\"id\": \"c2\", \"content\": {\"name\": \"Deux\"}}]");
		assertEquals("[{\"id\":\"c1\",\"content\":{\"name\":\"Un\",\"rate\":1,\"tags\":[\"z\",\"b\"]}}]", crud("update", "[{\"id\": \"c1\", \"content\": {\"name\": \"Un\", \"tags\": [\"z\"], \"extra\": 1, \"rate\": 1}}]"));
		crud("remove", "[{\"id\": \"c3\"}]");
		assertEquals("[{\"id\":\"c1\",\"content\":{\"name\":\"Un\",\"rate\":1,\"tags\":[\"z\",\"b\"]}},{\"id\":\"c2\",\"content\":{\"name\":\"Deux\"}}]",
				crud("get", "[{\"id\": \"c1\"}, {\"id\": \"c2\"}]"));
		assertThrows(Exception.class, () -> crud("get", "[{\"id\": \"c3\"}]"));
		assertEquals("Unknown Couchbase operation: merge (expected upsert, insert, replace, remove, get or update).",
				assertThrows(Exception.class, () -> crud("merge", "[]")).getMessage());
	}

	@Test
	void transactionalUpsertAndUpdateInBatches() throws Exception
	{
		String[] transactional = { "couchbaseOperation", "upsert", "transactionalMode", "true", "batchSize", "2" };
		run(CouchbaseCrudTransformer.class, "[{\"id\": \"airline_10\", \"content\": {\"name\": \"Loop\", \"iata\": \"LO\"}}, {\"id\": \"x1\", \"content\": "
				+ "{\"name\": \"X\", \"iata\": \"XX\"}}, {\"id\": \"x2\", \"content\": {\"name\": \"Y\"}}]", transactional);
		assertEquals(Map.of("COUCHBASE_UPSERT", 3L), transformer.getStatistics());
		transactional[1] = "update";
		run(CouchbaseCrudTransformer.class, "[{\"id\": \"airline_10\", \"content\": {\"iata\": \"L1\"}}, {\"id\": \"x1\", \"content\": {\"iata\": \"X1\"}}, "
				+ "{\"id\": \"x2\", \"content\": {\"name\": \"Z\"}}]", transactional);
		assertEquals(Map.of("COUCHBASE_UPDATE", 3L), transformer.getStatistics());
		// The SDK's JsonObject, which the update goes through, orders the keys its own way
		assertEquals("[{\"id\":\"airline_10\",\"content\":{\"iata\":\"L1\",\"name\":\"Loop\"}},{\"id\":\"x1\",\"content\":{\"iata\":\"X1\",\"name\":\"X\"}},"
				+ "{\"id\":\"x2\",\"content\":{\"name\":\"Z\"}}]", crud("get", "[{\"id\": \"airline_10\"}, {\"id\": \"x1\"}, {\"id\": \"x2\"}]"));
	}

	/** Over TLS with the server's certificate; a transactional run (its environment holds both settings). */
	@Test
	void transactionalInsertOverTls() throws Exception
	{
		String[] tls = { "connectionURL", "couchbases://127.0.0.1:" + server.getKvTlsPort() + "=kv,127.0.0.1:" + server.getHttpsPort() + "=manager",
				"certificatePath", certificate.toString(), "couchbaseOperation", "insert", "transactionalMode", "true" };
		run(CouchbaseCrudTransformer.class, "[{\"id\": \"tls1\", \"content\": {\"name\": \"Safe\"}}]", tls);
		tls[5] = "get";
		assertEquals("[{\"id\":\"tls1\",\"content\":{\"name\":\"Safe\"}}]", run(CouchbaseCrudTransformer.class, "[{\"id\": \"tls1\"}]", tls));
	}

	@Test
	void n1qlRowsWithStatistics() throws Exception
	{
		String rows = run(CouchbaseN1qlXdiTransformer.class, "[{\"document\": {\"pCountry\": \"France\"}}, {\"document\": {\"pCountry\": \"Czechia\"}}]",
				"queryString", "SELECT name FROM travel.inventory.hotel WHERE country = 'pCountry' AND stars > 3");
		assertEquals("[{\"document\":{\"content\":{\"name\":\"Grand Hotel\"}}},{\"document\":{\"content\":{\"name\":\"Old Town Inn\"}}}]", rows);
		assertEquals(2L, transformer.getStatistics().get("RESULT_COUNT"));
		assertEquals(0L, transformer.getStatistics().get("ERROR_COUNT"));
	}

	@Test
	void n1qlExportToFilesAndJsonLines(@TempDir Path folder) throws Exception
	{
		String query = "SELECT h.name FROM travel.inventory.hotel AS h WHERE h.stars >= 4";
		run(CouchbaseN1qlJsonTransformer.class, "[]", "queryString", query, "exportFolder", folder.resolve("files").toString(),
				"exportedFilesPrefix", "hotels", "exportMethod", "Multiple output files (JSON Format)");
		assertEquals(List.of("{\"name\":\"Grand Hotel\"}", "{\"name\":\"Old Town Inn\"}"), contents(folder.resolve("files")));
		assertEquals(2L, transformer.getStatistics().get("OUT_NB_JSON_FILES"));
		run(CouchbaseN1qlJsonTransformer.class, "[]", "queryString", query, "exportFolder", folder.resolve("lines").toString(),
				"exportMethod", "Single output file (JSON Lines Format)");
		assertEquals(List.of("{\"name\":\"Grand Hotel\"}\n{\"name\":\"Old Town Inn\"}\n"), contents(folder.resolve("lines")));
	}

	private static List<String> contents(Path folder) throws Exception
	{
		try (var files = Files.list(folder))
		{
			return files.sorted().map(f -> {
				try
				{
					return Files.readString(f);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}).collect(Collectors.toList());
		}
	}

	@Test
	void fullTextSearchHits() throws Exception
	{
		String hits = run(CouchbaseFtsTransformer.class, "[{\"document\": {\"pWord\": \"+breakfast\"}}]", "index", "hotels", "queryType", "QUERYSTRING",
				"fields", "name, city", "queryString", "pWord -country:czechia");
		assertEquals("[{\"document\":{\"id\":\"hotel_1\",\"index\":\"hotels\",\"score\":S,\"content\":{\"name\":\"Grand Hotel\",\"city\":\"Paris\"}}}]",
				hits.replaceAll("\"score\":[0-9.E-]+", "\"score\":S"));
		assertEquals(1L, transformer.getStatistics().get("TOTAL_ROWS"));
		assertEquals(1L, transformer.getStatistics().get("SUCCESS_PARTITION_COUNT"));
	}

	@Test
	void documentWithoutContentOrIdStartsEmpty() throws Exception
	{
		crud("upsert", "[{\"id\": \"s1\", \"content\": {\"x\": 1}}, {\"id\": \"s2\"}]");
		assertEquals("[{\"id\":\"s2\",\"content\":{}}]", crud("get", "[{\"id\": \"s2\"}]"));
		// A document without id does not take the id of the one before it
		assertThrows(Exception.class, () -> crud("upsert", "[{\"id\": \"s5\"}, {\"content\": {\"x\": 5}}]"));
		assertEquals("[{\"id\":\"s5\",\"content\":{}}]", crud("get", "[{\"id\": \"s5\"}]"));
		// An object beside the content is not content, and the document gives one row
		assertEquals("[{\"id\":\"s4\",\"content\":{\"x\":1}}]", crud("upsert", "[{\"id\": \"s4\", \"content\": {\"x\": 1}, \"meta\": {\"y\": 2}}]"));
	}

	@Test
	void parameterValueGoesInAsGiven() throws Exception
	{
		assertEquals("[{\"document\":{\"content\":{\"v\":\"Cost $5 \\\\ each\"}}}]", run(CouchbaseN1qlXdiTransformer.class,
				"[{\"document\": {\"pValue\": \"Cost $5 \\\\ each\"}}]", "queryString", "SELECT 'pValue' AS v FROM travel.inventory.hotel LIMIT 1"));
	}

	@Test
	void controlCharactersInContentStayJson() throws Exception
	{
		crud("upsert", "[{\"id\": \"s3\", \"content\": {\"note\": \"one\\ntwo\\tend\"}}]");
		assertEquals("[{\"id\":\"s3\",\"content\":{\"note\":\"one\\ntwo\\tend\"}}]", crud("get", "[{\"id\": \"s3\"}]"));
	}
}
