/*
 * Runs the Couchbase reverse actions through the designer launcher against a CouchbaseServer from
 * the test stubs, started once for the class from a JSON data file on free loopback ports. reverse
 * writes a cluster node with a connection URL for those ports, launches the action on the node at
 * an XPath and loads the saved file. The tests check the reversed structure, and one also asks the
 * query service whether automatically created indexes were dropped again.
 */
package com.zenriza.addons.couchbase.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.zenriza.host.DesignerLauncher;
import com.zenriza.host.MetadataFile;
import com.zenriza.stubs.couchbase.CouchbaseServer;

/** The actions as the designer launcher runs them, against the stand-in server on free loopback ports. */
class CouchbaseActionsTest
{
	/**
	 * Static because the BeforeAll method writes the data file into it; the tests share it, and
	 * each reverse overwrites couchbase.xml.
	 */
	@TempDir
	static Path dir;

	private static CouchbaseServer server;

	/**
	 * The password attribute in its stored, protected form, given to every reverse that must log
	 * in.
	 */
	private static final String PASSWORD = "<attr code='password'>{protected}c2VjcmV0</attr>";

	@BeforeAll
	static void startServer() throws Exception
	{
		// The data is written with single quotes, and each one is turned into a double quote to
		// make JSON. Buckets hold scopes, scopes hold collections, and collections hold documents
		// by key. primaryIndexes names the collections that already have an index, and
		// searchIndexes defines the books search index.
		Path data = Files.writeString(dir.resolve("data.json"), ("{'buckets': {"
				+ "'shop': {'sales': {'orders': {'o1': {'customer': 'alice', 'total': 12.5, 'lines': [{'item': 'pen', 'qty': 2}]},"
				+ " 'o2': {'customer': 'bob', 'total': 40, 'paid': true, 'lines': [{'item': 'ink', 'price': 8}]}},"
				+ " 'customers': {'alice': {'name': 'Alice'}, 'bob': {'name': 'Bob', 'vip': true}}}},"
				+ "'library': {'catalog': {'books': {'b1': {'title': 'Dune', 'year': 1965}, 'b2': {'title': 'Emma', 'author': {'name': 'Austen'}}}}}},"
				+ "'primaryIndexes': ['shop.sales.orders', 'library.catalog.books'],"
				+ "'searchIndexes': {'books': {'bucket': 'library', 'scope': 'catalog', 'collection': 'books'}}}").replace('\'', '"'));
		// The ports the server listens on are read back after start through getKvPort and
		// getHttpPort.
		server = new CouchbaseServer(data, "admin", "secret", 0, 0);
		server.start();
	}

	@AfterAll
	static void stopServer() throws Exception
	{
		server.stop();
	}

	/** Writes a cluster node with the given settings and children, runs the action on the node at xpath, and loads the result. */
	private static MdNode reverse(String xpath, String settings, String children) throws Exception
	{
		Path file = dir.resolve("couchbase.xml");
		Files.writeString(file, "<node type='com.torrimex.couchbase.cluster' name='Local'>"
				+ "<attr code='connectionURL'>couchbase://127.0.0.1:" + server.getKvPort() + "=kv,127.0.0.1:" + server.getHttpPort() + "=manager</attr>"
				+ "<attr code='user'>admin</attr>" + settings + children + "</node>");
		// The launcher's return value is not used; a failing action reaches the caller as
		// ExecuteException, which the wrong password test relies on.
		DesignerLauncher.launch(file.toString(), xpath, "action");
		return MetadataFile.load(file.toFile());
	}

	@Test
	void reverseClusterWithIndexCreatedAndDropped() throws Exception
	{
		// Reverses the whole cluster with a sample size of 10, automatic index creation and
		// removal of the created indexes.
		MdNode cluster = reverse(".", PASSWORD + "<attr code='reverseEngineeringSampleSize'>10</attr>"
				+ "<attr code='reverseEngineeringAutomaticIndexCreationMethod'>Automatically create necessary indexes</attr>"
				+ "<attr code='reverseEngineeringAutomaticIndexCleanup'>Remove the automatically created indexes</attr>", "");
		// Each bucket also gets its _default scope and collection; each entry joins the physical
		// names of bucket, scope and collection.
		assertEquals(Set.of("shop/_default/_default", "shop/sales/orders", "shop/sales/customers", "library/_default/_default", "library/catalog/books"),
				names(cluster, "bucket/scope/collection/concat(../../@bucketPhysicalName, '/', ../@scopePhysicalName, '/', @collectionPhysicalName)"));
		String orders = "bucket/scope/collection[@name='orders']/document/";
		// The document key becomes an id value of type string.
		assertEquals("string", cluster.evaluate(orders + "value[@name='id']/@type"));
		// both orders' lines merge into one item; 12.5 and 40 are both numbers
		assertEquals(Set.of("item:string", "price:number", "qty:number", "total:number"), names(cluster, orders
				+ "(object/array[@name='lines']/object/value | object/value[@name='total'])/concat(@name, ':', @type)"));
		assertEquals("boolean", cluster.evaluate("//collection[@name='customers']/document/object/value[@name='vip']/@type"));
		// customers was sampled through an index created for it, which is gone again; the one that was there stays
		assertEquals("fatal", query("SELECT * FROM shop.sales.customers"));
		assertEquals("success", query("SELECT * FROM shop.sales.orders"));
	}

	/** The strings of an XPath, in any order (a JSON object's members have none). */
	private static Set<String> names(MdNode node, String xpath) throws Exception
	{
		// Set.copyOf also drops duplicates, so a name found in several documents counts once.
		return Set.copyOf(node.evaluateMdStringList(xpath));
	}

	/** The status of a statement run by the query service. */
	private static String query(String statement) throws Exception
	{
		// Authenticates with the user and password the server was started with.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getHttpPort() + "/query/service"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes()))
				.POST(HttpRequest.BodyPublishers.ofString("{\"statement\": \"" + statement + "\"}")).build();
		String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		// Keeps only the value of status, e.g. {"status":"success",...} gives success; the pattern
		// expects no space after the colon, and a body it does not match comes back whole.
		return body.replaceAll("(?s).*\"status\":\"(\\w+)\".*", "$1");
	}

	@Test
	void reverseScopeAddsItsCollections() throws Exception
	{
		// The XPath picks the catalog scope of the library bucket, so only that scope's
		// collections are reversed.
		MdNode cluster = reverse("bucket/scope", PASSWORD, "<node type='com.torrimex.couchbase.bucket' name='library'>"
				+ "<node type='com.torrimex.couchbase.scope' name='catalog'/></node>");
		assertEquals("books", cluster.evaluate("bucket/scope/collection/@name"));
		// // reaches nested members too, so the author's name member is listed.
		assertEquals(Set.of("title", "year", "author", "name"), names(cluster, "//collection/document/object//*/@name"));
	}

	@Test
	void reverseN1qlWithParametersAndNoSampleSize() throws Exception
	{
		// no reverseEngineeringSampleSize: every row is read
		MdNode query = reverse("n1qlQuery", PASSWORD, "<node type='com.torrimex.couchbase.n1qlQuery' name='orders'>"
				+ "<attr code='n1qlQuery'>SELECT * FROM shop.sales.orders WHERE customer = pCustomer OR total &gt; pMin</attr>"
				+ "<node type='com.torrimex.couchbase.document' name='document'>"
				+ "<node type='com.torrimex.couchbase.value' name='pCustomer'><attr code='reverseValue'>'alice'</attr></node>"
				+ "<node type='com.torrimex.couchbase.value' name='pMin'><attr code='reverseValue'>20</attr></node></node></node>").evaluateMdNode("n1qlQuery");
		// pCustomer matches o1 and pMin of 20 matches o2, whose total is 40, so the members of
		// both documents merge; SELECT * nests each row under orders, the keyspace name.
		assertEquals(Set.of("customer", "lines", "item", "qty", "price", "paid", "total"), names(query, "document/object/object[@name='orders']//*/@name"));
	}

	@Test
	void reverseFtsHits() throws Exception
	{
		// Full-text query on the books index for the words held in pWords, asking for the title
		// and year fields.
		MdNode query = reverse("ftsQuery", PASSWORD, "<node type='com.torrimex.couchbase.ftsQuery' name='books'>"
				+ "<attr code='index'>books</attr><attr code='queryType'>QUERYSTRING</attr><attr code='fields'>title, year</attr>"
				+ "<attr code='queryString'>pWords</attr><node type='com.torrimex.couchbase.document' name='document'>"
				+ "<node type='com.torrimex.couchbase.value' name='pWords'><attr code='reverseValue'>dune emma</attr></node></node></node>")
				.evaluateMdNode("ftsQuery");
		// the parameter stays beside the hit's values
		assertEquals(List.of("pWords:", "id:string", "index:string", "score:number"), query.evaluateMdStringList("document/value/concat(@name, ':', @type)"));
		// The stored fields are typed from the hits: title as string, year as number.
		assertEquals(Set.of("title:string", "year:number"), names(query, "document/object/value/concat(@name, ':', @type)"));
	}

	@Test
	void wrongPasswordFails()
	{
		// the SDK retries a refused login until the request times out (75 s by default)
		System.setProperty("com.couchbase.env.timeout.managementTimeout", "3s");
		try
		{
			// A plain, wrong password; the cause's message carries AUTHENTICATION_ERROR.
			ExecuteException e = assertThrows(ExecuteException.class, () -> reverse(".", "<attr code='password'>wrong</attr>", ""));
			assertTrue(e.getCause().getMessage().contains("AUTHENTICATION_ERROR"));
		}
		finally
		{
			// Cleared so later tests get the default timeout back.
			System.clearProperty("com.couchbase.env.timeout.managementTimeout");
		}
	}
}
