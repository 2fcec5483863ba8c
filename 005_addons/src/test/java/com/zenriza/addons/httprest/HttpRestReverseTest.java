/*
 * Covers three paths. OpenAPI reverse into REST metadata, JSON schema conversion into a JSON node
 * tree, and turning security nodes into HTTP authentication. The reverse tests read SPEC either
 * from a temporary file or from a local HttpServer set up by start, which answers through reply;
 * stop shuts that server down after each test. rest and security build the metadata trees, and
 * security passes password-typed attributes through SemaphoreManagerI before storing them.
 * Expected values such as the OAuth 1 signature are recomputed here, so any change to parameter
 * order, encoding or the signing key fails the test.
 */
package com.zenriza.addons.httprest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarara.xdi.base.core.auth.AuthenticationInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.PropertyType;
import com.zenriza.addons.httprest.internal.JsonSchemaReverserComponent;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OpenAPI reverse, JSON schema conversion and authentication of HTTP calls. */
public class HttpRestReverseTest {

	/**
	 * Two paths are defined. POST /pets takes a Pet request body and answers 201. GET
	 * /pets/{petId} has a path parameter petId and a query parameter full, and answers 200 with a
	 * Pet. Both bodies reach Pet, an object with an integer id and a string name, through $ref.
	 */
	private static final String SPEC = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},\"paths\":{" //$NON-NLS-1$
			+ "\"/pets\":{\"post\":{\"requestBody\":{\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}," //$NON-NLS-1$
			+ "\"responses\":{\"201\":{\"description\":\"created\"}}}}," //$NON-NLS-1$
			+ "\"/pets/{petId}\":{\"get\":{\"parameters\":[{\"name\":\"petId\",\"in\":\"path\",\"required\":true,\"schema\":{}},"
			+ "{\"name\":\"full\",\"in\":\"query\",\"schema\":{}}]," //$NON-NLS-1$
			+ "\"responses\":{\"200\":{\"description\":\"a pet\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}}," //$NON-NLS-1$
			+ "\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"integer\"},\"name\":{\"type\":\"string\"}}}}}}"; //$NON-NLS-1$

	/**
	 * JUnit creates and removes this directory for each test.
	 */
	@TempDir
	Path dir;

	/**
	 * Set only by start. Tests that never start a server leave it null, which stop checks before
	 * stopping.
	 */
	private HttpServer server;

	@AfterEach
	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Reverses SPEC from a file URI and checks the result. Path nodes and parameters must keep
	 * document order, and the path parameter must keep its location. $ref must resolve to a
	 * rootObject named after the schema, with integer mapped to type number.
	 */
	@Test
	void reverseFromAFileGivesPathsOperationsParametersBodiesAndResponses() throws Exception {
		Path spec = Files.writeString(dir.resolve("pets.json"), SPEC); //$NON-NLS-1$
		MdNode rest = rest(spec.toUri().toString());

		new ReverseOpenApiAction().run(rest, null, Map.of());

		assertEquals(List.of("/pets", "/pets/{petId}"), names(rest.getNode())); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode get = rest.evaluateMdNode("path[@name='/pets/{petId}']/operation[@name='GET']"); //$NON-NLS-1$
		List<MdNode> parameters = get.evaluateMdSet("parameters/parameter"); //$NON-NLS-1$
		assertEquals(List.of("petId", "full"), names(parameters)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("path", parameters.get(0).getAttributeValueByShortCode("location")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(parameters.get(0).getAttributeValueByShortCode("method")); // the name is the node's name only //$NON-NLS-1$
		MdNode pet = get.evaluateMdNode("responses/response[@name='200']/content/rootObject"); //$NON-NLS-1$
		assertEquals("Pet", pet.getName()); //$NON-NLS-1$
		assertEquals(List.of("id", "name"), names(pet.getNode())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("number", pet.getNode().get(0).getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$
		// XPath string() returns the name attribute of the request body's root object as text, so
		// an unresolved reference gives an empty string and fails.
		assertEquals("Pet", rest.evaluate("string(path[@name='/pets']/operation/requestbody/content/rootObject/@name)")); //$NON-NLS-1$ //$NON-NLS-2$

		// Reversed again, the nodes are merged, not added twice.
		new ReverseOpenApiAction().run(rest, null, Map.of());
		assertEquals(2, rest.getNode().size());

		// A Windows drive path after "file:" is read as a file (here a missing one), not refused as a URL.
		rest.setAttribute("reverseUrl", "file:C:\\specs\\pets.json", false); //$NON-NLS-1$ //$NON-NLS-2$
		// The read failure reaches the caller as an ExecuteException whose cause is the
		// IOException of the missing file.
		assertInstanceOf(IOException.class, assertThrows(ExecuteException.class, () -> new ReverseOpenApiAction().run(rest, null, Map.of())).getCause());
	}

	@Test
	void reverseOverHttpSendsTheBasicCredentialsOfTheSecurityNode() throws Exception {
		String expected = "Basic " + Base64.getEncoder().encodeToString("alice:pa55".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		// The handler answers 200 with SPEC only when the Authorization header equals the expected
		// Basic value, and 401 otherwise. The reverse therefore succeeds only if the credentials
		// of the referenced security node are sent.
		start(exchange -> reply(exchange, expected.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, SPEC)); //$NON-NLS-1$
		// The server was started on port 0, so the real port is read from its bound address.
		MdNode rest = rest("http://127.0.0.1:" + server.getAddress().getPort() + "/openapi.json"); //$NON-NLS-1$ //$NON-NLS-2$
		// The basic node is a sibling of the REST root in the same folder. Its password is stored
		// in protected form through setSemaphore(true, ...), and the expected header is built from
		// the plain value.
		MdNode basic = MdFactoryHelper.createMdNode("com.torrimex.security.basic", (MdNode) rest.eContainer()); //$NON-NLS-1$
		basic.setAttribute("userName", "alice", false); //$NON-NLS-1$ //$NON-NLS-2$
		basic.setAttribute("password", new SemaphoreManagerI().setSemaphore(true, "pa55"), false); //$NON-NLS-1$ //$NON-NLS-2$
		rest.setRefAttribute("security", basic, false); //$NON-NLS-1$

		new ReverseOpenApiAction().run(rest, null, Map.of());

		assertEquals(List.of("/pets", "/pets/{petId}"), names(rest.getNode())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void jsonSchemaWithDefsAndRefBecomesAJsonNodeTree() throws Exception {
		// The description holds escaped quotes to check that the parser copes with them. home
		// refers to #/$defs/address and must become an inline object node with its three
		// properties. integer becomes type number, and an array keeps the array def type.
		String schema = "{\"type\":\"object\",\"description\":\"a \\\"person\\\"\",\"properties\":{\"name\":{\"type\":\"string\"}," //$NON-NLS-1$
				+ "\"home\":{\"$ref\":\"#/$defs/address\"}},\"$defs\":{\"address\":{\"type\":\"object\",\"properties\":{" //$NON-NLS-1$
				+ "\"city\":{\"type\":\"string\"},\"zip\":{\"type\":\"integer\"},\"lines\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}}}}}}"; //$NON-NLS-1$

		MdNode root = new JsonSchemaReverserComponent().convertJsonSchema(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8)), 2, "UTF-8"); //$NON-NLS-1$

		assertEquals("com.torrimex.json.rootObject", root.getDefType()); //$NON-NLS-1$
		assertEquals(List.of("name", "home"), names(root.getNode())); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode home = root.getNode().get(1);
		assertEquals("com.torrimex.json.object", home.getDefType()); //$NON-NLS-1$
		assertEquals(List.of("city", "zip", "lines"), names(home.getNode())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("number", home.getNode().get(1).getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("com.torrimex.json.array", home.getNode().get(2).getDefType()); //$NON-NLS-1$

		// Properties without a type keyword make an object; a property named "definitions" stays a property.
		schema = "{\"properties\":{\"definitions\":{\"properties\":{\"word\":{\"type\":\"string\"}}},\"home\":{\"$ref\":\"#/definitions/address\"}}," //$NON-NLS-1$
				+ "\"definitions\":{\"address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}"; //$NON-NLS-1$
		// Here the reference points into #/definitions. The top-level definitions keyword is used
		// to resolve home, while the property that happens to be named definitions is converted
		// like any other object property.
		root = new JsonSchemaReverserComponent().convertJsonSchema(new ByteArrayInputStream(schema.getBytes(StandardCharsets.UTF_8)), 2, "UTF-8"); //$NON-NLS-1$
		assertEquals("com.torrimex.json.rootObject", root.getDefType()); //$NON-NLS-1$
		assertEquals(List.of("definitions", "home"), names(root.getNode())); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("word"), names(root.getNode().get(0).getNode())); //$NON-NLS-1$
		assertEquals(List.of("city"), names(root.getNode().get(1).getNode())); //$NON-NLS-1$
	}

	/**
	 * Each security def type is checked against the authentication it must produce: Basic, OAuth 1
	 * with HMAC-SHA1, a fixed OAuth 2 bearer token, an OAuth 2 token fetched with the client
	 * credentials grant, and NTLM.
	 */
	@Test
	void eachSecurityNodeGivesTheAuthenticationOfItsScheme() throws Exception {
		URL url = new URL("http://127.0.0.1/photos?size=original"); //$NON-NLS-1$
		MdNode basic = security("com.torrimex.wsdl.basicauth", "userName", "alice", "password", "pa55"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// The expected value is a fixed literal, so any change in how user and password are joined
		// or encoded fails here.
		assertEquals("Basic YWxpY2U6cGE1NQ==", header(basic, url)); //$NON-NLS-1$

		MdNode oauth = security("com.torrimex.security.oauth", "consumerKey", "ck", "consumerSecret", "cs", "token", "tk", "tokenSecret", "ts", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
				"signatureMethod", "HMAC-SHA1"); //$NON-NLS-1$ //$NON-NLS-2$
		// TreeMap keeps the parameters sorted by key, which is the order the normalized parameter
		// string needs.
		Map<String, String> sent = new TreeMap<>();
		// Each key="value" pair in the header is collected, and its value is percent-decoded back
		// to plain text.
		Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header(oauth, url)); //$NON-NLS-1$
		while (m.find()) {
			sent.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		// The signature is removed because it is not part of what is signed. The URL's query
		// parameter size is added because it is.
		String signature = sent.remove("oauth_signature"); //$NON-NLS-1$
		sent.put("size", "original"); //$NON-NLS-1$ //$NON-NLS-2$
		String normalized = sent.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&")); //$NON-NLS-1$ //$NON-NLS-2$
		Mac mac = Mac.getInstance("HmacSHA1"); //$NON-NLS-1$
		// The HMAC key is the consumer secret and the token secret joined by &, here "cs&ts".
		mac.init(new SecretKeySpec("cs&ts".getBytes(StandardCharsets.UTF_8), "HmacSHA1")); //$NON-NLS-1$ //$NON-NLS-2$
		// The base string is the method, the encoded URL without its query, and the encoded
		// parameter string, joined by &. The parameter string, for example
		// "oauth_consumer_key=ck&...&size=original", is encoded once more as a whole.
		String base = "GET&http%3A%2F%2F127.0.0.1%2Fphotos&" + URLEncoder.encode(normalized, StandardCharsets.UTF_8); //$NON-NLS-1$
		assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))), signature);
		assertEquals("tk", sent.get("oauth_token")); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals("Bearer at1", header(security("com.torrimex.wsdl.oauth2", "accessToken", "at1"), url)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		List<String> forms = new ArrayList<>();
		// The handler records each posted form body and answers with a token. The client
		// credentials node must request a token from tokenEndpoint and then put the fetched token
		// in its Bearer header.
		start(exchange -> {
			forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reply(exchange, 200, "{\"access_token\":\"fetched\",\"token_type\":\"bearer\"}"); //$NON-NLS-1$
		});
		MdNode oauth2 = security("com.torrimex.security.oauth2", "flowType", "Client Credentials Grant", "clientId", "app", "clientSecret", "sec", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				"useClientId4TokenGeneration", "true", "useClientSecret4TokenGeneration", "true", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"tokenEndpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/token"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("Bearer fetched", header(oauth2, url)); //$NON-NLS-1$
		// Exactly one token request was made, and its form fields were sent in this order.
		assertEquals(List.of("grant_type=client_credentials&client_id=app&client_secret=sec"), forms); //$NON-NLS-1$

		AuthenticationInfo ntlm = Md2AuthenticationFactory.getAuthenticationInfo(
				security("com.torrimex.security.ntlm", "userName", "bob", "password", "pw", "domain", "CORP"), url, "GET", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		assertEquals("CORP\\bob:pw", ((NtlmAuthentication) ntlm).getAuthenticator().requestPasswordAuthenticationInstance("h", null, 80, "http", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"", "NTLM", null, java.net.Authenticator.RequestorType.SERVER).getUserName() + ":" + String.valueOf(((NtlmAuthentication) ntlm).getPassword())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** A REST root in a metadata tree, reversing from that URL. */
	private static MdNode rest(String reverseUrl) {
		// The root sits under a fresh folder, so a test can add security nodes beside it through
		// eContainer.
		MdNode rest = MdFactoryHelper.createMdNode("com.torrimex.http.rest", MdFactoryHelper.createMdNode("com.torrimex.folder")); //$NON-NLS-1$ //$NON-NLS-2$
		rest.setName("Pets"); //$NON-NLS-1$
		rest.setAttribute("reverseUrl", reverseUrl, false); //$NON-NLS-1$
		rest.setAttribute("recursivityDepth", "2", false); //$NON-NLS-1$ //$NON-NLS-2$
		return rest;
	}

	/** A security node with these attributes (code, value, ...); passwords stored protected. */
	private static MdNode security(String defType, String... attributes) throws Exception {
		MdNode node = MdFactoryHelper.createMdNode(defType);
		// attributes is read in pairs of code and value. An odd count would index past the end.
		// Attributes whose level type is PASSWORD are stored in protected form, as the wizards
		// store them.
		for (int i = 0; i < attributes.length; i += 2) {
			String value = node.getLevel().getAttributeByShortCode(attributes[i]).getType() == PropertyType.PASSWORD
					? new SemaphoreManagerI().setSemaphore(true, attributes[i + 1]) : attributes[i + 1];
			node.setAttribute(attributes[i], value, false);
		}
		return node;
	}

	private static String header(MdNode security, URL url) throws Exception {
		// The method is always GET, which matches the base string the OAuth 1 check rebuilds.
		return Md2AuthenticationFactory.getAuthenticationInfo(security, url, "GET", null).getAuthenticationHeaderValue(null); //$NON-NLS-1$
	}

	/**
	 * Keeps node order, so the assertions also check ordering. It is public so other tests can
	 * reuse it.
	 */
	public static List<String> names(List<MdNode> nodes) {
		return nodes.stream().map(MdNode::getName).collect(Collectors.toList());
	}

	private void start(HttpHandler handler) throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		server.createContext("/", handler); //$NON-NLS-1$
		server.start();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		// The length sent is the UTF-8 byte count, not the character count. close ends the
		// exchange so the client sees the full body.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
