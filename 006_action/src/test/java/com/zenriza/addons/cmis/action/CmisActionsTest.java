/*
 * Runs the CMIS reverse actions against a server jar started once for the whole class, as a
 * separate Java process on a free loopback port. Before each test the metadata is loaded afresh,
 * pointed at the server's AtomPub URL and reversed in full, so every test starts from the same
 * tree. The tests then reverse again at repository, type container or document level and check
 * that nodes are merged rather than duplicated.
 */
package com.zenriza.addons.cmis.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.zenriza.host.MetadataFile;

/** Runs the actions as the designer launcher does, on the README's metadata, against the in-memory server. */
class CmisActionsTest {

	/**
	 * Shared by all tests; started before the first and destroyed after the last.
	 */
	private static Process server;
	private static String url;
	private static final String DOC = "repository/object[@name='cmis:document']";
	private static final String PROPERTY = "com.torrimex.cmis.document.property";
	/**
	 * Reloaded before each test, so changes made by one test are gone in the next.
	 */
	private MdNode root;

	@BeforeAll
	static void startServer() throws Exception {
		int port;
		// A socket on port 0 gets a free port and is closed at once, leaving the port for the
		// server process to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Runs the jar with the JVM running the tests; its output and errors go to server.log,
		// which the failure message names.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/cmis-server/jetty-runner.jar",
				"--host", "127.0.0.1", "--port", "" + port, "cmis-server/cmis.xml").redirectErrorStream(true)
				.redirectOutput(new File("target/cmis-server/server.log")).start();
		url = "http://127.0.0.1:" + port + "/atom11";
		// Polls up to 240 times, 500 ms apart, so about 120 seconds, sending fixed Basic
		// credentials until the URL answers HTTP 200; a refused connection counts as not yet up.
		for (int i = 0; i < 240; i++) {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				c.setRequestProperty("Authorization", "Basic dGVzdDp0ZXN0");
				if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return;
				}
			} catch (java.io.IOException e) {
				// not up yet
			}
			Thread.sleep(500);
		}
		throw new IllegalStateException("CMIS server did not start, see target/cmis-server/server.log");
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void reverse() throws Exception {
		root = MetadataFile.load(new File("cmis-server/metadata.xml"));
		root.setAttribute("cmisUrl", url, false);
		new ReverseDocAction().run(root, null, Map.of());
	}

	@Test
	void reverseServerBuildsRepositoryTypes() throws Exception {
		// The setup already reversed once; the expected list of exactly four objects shows the
		// second pass merged into them.
		new ReverseDocAction().run(root, null, Map.of()); // a second reverse merges into the same nodes
		assertEquals("A1", root.evaluate("repository[@name='Apache Chemistry OpenCMIS InMemory Repository']/@cmisRepositoryId"));
		assertEquals(List.of("cmis:folder", "cmis:document", "cmis:secondary", "cmis:relationship"),
				root.evaluateMdStringList("repository/object/@name"));
		MdNode document = root.evaluateMdNode(DOC);
		// 13 internal properties, with cmis:name at position 0 and cmis:objectId at 1; the set
		// check then shows that no two internal or user properties share a position.
		assertEquals("13", document.evaluate("string(count(internalProperty))"));
		assertEquals(0, document.getNodeByName(PROPERTY, "cmis:name").getPosition().intValue());
		assertEquals(1, document.getNodeByName(PROPERTY, "cmis:objectId").getPosition().intValue());
		Set<BigInteger> positions = new HashSet<>();
		List<MdNode> columns = document.evaluateMdSet("internalProperty|property");
		columns.forEach(n -> positions.add(n.getPosition()));
		assertEquals(columns.size(), positions.size());
		// a subtype keeps its own properties only, with the file handling ones of its base type
		MdNode level1 = document.evaluateMdNode("object[@name='DocumentTopLevel']/object[@name='DocumentLevel1']");
		assertEquals(List.of("StringPropLevel1"), level1.evaluateMdStringList("property/@name"));
		assertEquals("13 Document type with inherited properties, Level 2", level1.evaluate("concat(count(internalProperty), ' ', @cmisName)"));
		assertEquals("integer item", document.evaluate("object[@name='ComplexType']/property[@name='IntPropMV']/concat(@type, ' ', propertyItem/@name)"));
		assertEquals(Set.of("cmis:sourceId", "cmis:targetId"),
				Set.copyOf(root.evaluateMdStringList("repository/object[@name='cmis:relationship']/property/@name")));
		assertEquals("CrossReferenceKind", root.evaluate("repository/object[@name='cmis:relationship']/object/property/@name"));
	}

	@Test
	void reReverseRepository() throws Exception {
		MdNode repository = root.evaluateMdNode("repository");
		// The secondary type is removed and the repository reversed alone: the type comes back,
		// and the repository count stays 1.
		repository.getNode().remove(root.evaluateMdNode("repository/object[@name='cmis:secondary']"));
		new ReverseDocActionOnRepository().run(repository, null, Map.of());
		assertEquals("1 MySecondaryType", root.evaluate("concat(count(repository), ' ', repository/object[@name='cmis:secondary']/object/@name)"));
	}

	@Test
	void reReverseTypeContainer() throws Exception {
		MdNode container = root.evaluateMdNode("repository/object[@name='cmis:relationship']");
		// With the container emptied, its own reverse rebuilds the subtypes, and the repository
		// still has four objects.
		container.getNode().clear();
		new ReverseDocActionOnTypeContainer().run(container, null, Map.of());
		assertEquals("4 CrossReferenceKind", root.evaluate("concat(count(repository/object), ' ', "
				+ "repository/object[@name='cmis:relationship']/object[@name='CrossReferenceType']/property/@name)"));
	}

	@Test
	void reReverseDocumentByItsTypeId() throws Exception {
		MdNode type = root.evaluateMdNode(DOC + "/object[@name='MyDocType1']");
		// Renamed and emptied, the type is still found by its type id: the reverse restores its
		// name and children, and only one MyDocType1 exists.
		type.setName("My renamed type");
		type.getNode().clear();
		new ReverseDocActionOnDocument().run(type, null, Map.of());
		assertEquals("MyDocType1 13 MyDocType1.1.2", type.evaluate("concat(@name, ' ', count(internalProperty), ' ', "
				+ "object[@name='MyDocType1.1']/object[last()]/@cmisObjectTypeId)"));
		assertEquals("1", root.evaluate("string(count(" + DOC + "/object[@name='MyDocType1']))"));
	}

	@Test
	void wrongUrlFails() throws Exception {
		// Only the path of the URL changes, so the host answers, but both actions end in
		// ExecuteException.
		root.setAttribute("cmisUrl", url.replace("atom11", "nothing"), false);
		assertThrows(ExecuteException.class, () -> new ReverseDocAction().run(root, null, Map.of()));
		assertThrows(ExecuteException.class, () -> new ReverseDocActionOnRepository().run(root.evaluateMdNode("repository"), null, Map.of()));
	}
}
