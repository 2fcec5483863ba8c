/*
 * Runs the Elasticsearch reverse actions on the sample shipped on the class path, against an
 * ElasticsearchServer from the test stubs started once for the class from the sample's data.json.
 * Before each test the sample metadata is loaded again and its httpUrl pointed at that server. The
 * tests reverse a server, an index or a search and check the typed nodes, and the last one runs
 * the demo wizard through the launcher.
 */
package com.zenriza.addons.elasticsearch.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.zenriza.addons.elasticsearch.wizard.DemoWizard;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.MetadataFile;
import com.zenriza.stubs.elasticsearch.ElasticsearchServer;

/** Runs the actions as the designer launcher does, on the shipped sample, against the stand-in server. */
class ElasticsearchActionsTest {

	/**
	 * Class path prefix of the sample's files.
	 */
	private static final String SAMPLE = "samples/Sample - ElasticSearch/";
	private static ElasticsearchServer es;
	/**
	 * The metadata root; the HTTP server is es.
	 */
	private MdNode server;

	@BeforeAll
	static void startServer() throws Exception {
		// Started on port 0; the port it got is read through getPort.
		es = new ElasticsearchServer(sample("data.json").toPath(), 0);
		es.start();
	}

	@AfterAll
	static void stopServer() {
		es.stop();
	}

	@BeforeEach
	void load() throws Exception {
		server = MetadataFile.load(sample("elasticsearch.xml"));
		server.setAttribute("httpUrl", "http://127.0.0.1:" + es.getPort(), false);
	}

	private static File sample(String name) throws Exception {
		// Path.of turns the resource URL into a file path, which needs the sample to sit in a
		// folder rather than inside a jar.
		return Path.of(ElasticsearchActionsTest.class.getClassLoader().getResource(SAMPLE + name).toURI()).toFile();
	}

	@Test
	void reverseIndexThroughAliasMergesTypedJson() throws Exception {
		MdNode index = server.getNodeByName("com.torrimex.elasticsearch.index", "movies");
		new ReverseDocAction().run(index, null, Map.of());
		// movies is an alias; the reverse records films, the index behind it.
		assertEquals("films", index.evaluate("@indexes"));
		String doc = "type[@name='films']/object[@name='document']/";
		// The values come in document order: title a string, year a number, color a boolean.
		assertEquals("string number boolean", String.join(" ", index.evaluateMdStringList(
				doc + "value[@name=('title','year','color')]/@type")));
		// the cast items of all hits merge into one item holding every member
		assertEquals("name born", String.join(" ", index.evaluateMdStringList(doc + "array[@name='cast']/object[@name='item']/*/@name")));
	}

	@Test
	void reverseIndexNamedApartFromItsPhysicalName() throws Exception {
		MdNode index = server.getNodeByName("com.torrimex.elasticsearch.index", "movies");
		// With the name changed, the reverse must go by physicalName to reach movies.
		index.setName("Movies");
		index.setAttribute("physicalName", "movies", false);
		new ReverseDocAction().run(index, null, Map.of());
		assertEquals("films", index.evaluate("@indexes"));
	}

	@Test
	void reverseServerAddsEveryIndex() throws Exception {
		new ReverseDocAction().run(server, null, Map.of());
		// The films index is added under its physical name.
		assertEquals("films", server.evaluate("index[@name='films']/@physicalName"));
		// name() yields the node kind, so tags is stored as an array.
		assertEquals("array", server.evaluate("name(index[@name='books']/type/object[@name='document']/*[@name='tags'])"));
	}

	@Test
	void reverseServerOnMappingsOfSeveralKeysAddsOneTypePerIndex(@TempDir Path dir) throws Exception {
		Path data = dir.resolve("data.json");
		// mappings has two keys here, dynamic and properties, and still one type is expected for
		// the index.
		Files.writeString(data, "{\"books\": {\"mappings\": {\"dynamic\": \"strict\", \"properties\": {\"title\": {\"type\": \"text\"}}},"
				+ " \"documents\": {\"b1\": {\"title\": \"The Long Goodbye\"}}}}");
		ElasticsearchServer strict = new ElasticsearchServer(data, 0);
		strict.start();
		try {
			server.setAttribute("httpUrl", "http://127.0.0.1:" + strict.getPort(), false);
			new ReverseDocAction().run(server, null, Map.of());
		} finally {
			// The extra server stops even if the reverse fails.
			strict.stop();
		}
		assertEquals("1", server.evaluate("string(count(index[@name='books']/type))"));
	}

	@Test
	void reverseSearchWithParameter() throws Exception {
		MdNode search = server.getNodeByName("com.torrimex.elasticsearch.search", "films by genre");
		new ReverseSearchAction().run(search, null, Map.of());
		// The hit's document is typed from the matching documents.
		assertEquals("string", search.evaluate("array[@name='hits']/object[@name='hit']/object[@name='document']/value[@name='genre']/@type"));
		// only the drama films match: none of their cast carries "born"
		assertNull(search.evaluate("array[@name='hits']//object[@name='item']/value[@name='born']/@name"));
		// Aggregation buckets are reversed too, with the year keys as numbers.
		assertEquals("number", search.evaluate("object[@name='aggregations']/object[@name='years']/array[@name='buckets']/object/value[@name='key']/@type"));
	}

	@Test
	void missingUrlStops() {
		// A null value removes the URL, so the action stops with exactly this message.
		server.setAttribute("httpUrl", null, false);
		ExecuteException e = assertThrows(ExecuteException.class, () -> new ReverseDocAction().run(server, null, Map.of()));
		assertEquals("The server has no HTTP URL (httpUrl): set it before reversing.", e.getMessage());
	}

	@Test
	void demoImportCopiesSample(@TempDir Path workspace) throws Exception {
		// The wizard copies the sample into the workspace named by this property, which is cleared
		// in finally so it does not reach other tests.
		System.setProperty("designer.workspace", workspace.toString());
		try {
			// --finish is passed to the launcher with the wizard's class name, and 0 is the
			// expected exit status.
			assertEquals(0, DesignerLauncher.launch("new", DemoWizard.class.getName(), "--finish"));
		} finally {
			System.clearProperty("designer.workspace");
		}
		assertTrue(Files.exists(workspace.resolve("Sample - ElasticSearch/elasticsearch.xml")));
	}
}
