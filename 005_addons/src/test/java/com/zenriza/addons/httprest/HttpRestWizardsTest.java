/*
 * Drives the REST wizards and actions end to end through the designer launcher, against an
 * in-process HttpServer on a loopback port. Most tests write a metadata XML file into the
 * temporary directory and launch a wizard or action on a node picked by a selector. The steps then
 * press its controls as a user would, using XmlWizardActionTest's helpers, and the test reloads
 * the file with MetadataFile to check what was stored. The server logs each request URI in calls,
 * which tests compare with the exact paths expected. The start and stop hooks give every test a
 * fresh server on a new port.
 */
package com.zenriza.addons.httprest;

import static com.zenriza.addons.httprest.HttpRestReverseTest.names;
import static com.zenriza.addons.httprest.XmlWizardActionTest.button;
import static com.zenriza.addons.httprest.XmlWizardActionTest.find;
import static com.zenriza.addons.httprest.XmlWizardActionTest.launch;
import static com.zenriza.addons.httprest.XmlWizardActionTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.torrimex.md.MdNode;
import com.zenriza.addons.httprest.wizard.DemoWizard;
import com.zenriza.addons.httprest.wizard.Messages;
import com.zenriza.host.MetadataFile;
import com.zenriza.md.ui.editor.ui.MdWizard;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HttpRestWizard, InvokeWSAction and RestWizard, the HTTP REST demo: through the designer launcher, against a local service. */
public class HttpRestWizardsTest {

	/**
	 * The handler compares the Authorization header with this exact value, and its credentials
	 * match those in SECURITY. A request is therefore authorized only when the wizard sends the
	 * credentials of that security node, as "Basic " plus Base64 of user:password in UTF-8.
	 */
	private static final String AUTHORIZATION = "Basic " + Base64.getEncoder().encodeToString("alice:pa55".getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Security node with id sec, so that an attribute written as ref='sec' points at it. It is
	 * pasted into several metadata files.
	 */
	private static final String SECURITY = "<node type='com.torrimex.security.basic' name='Api user' id='sec'><attr code='userName'>alice</attr>" //$NON-NLS-1$
			+ "<attr code='password'>pa55</attr></node>"; //$NON-NLS-1$

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards; it holds the metadata
	 * files and the key store.
	 */
	@TempDir
	Path dir;

	private HttpServer server;

	/**
	 * Base URL with the port picked at start; the specification's server URL and the metadata url
	 * attributes are built from it.
	 */
	private String base;

	/**
	 * The server's handler threads add to this list while the test thread reads it; a
	 * copy-on-write list keeps that consistent and keeps requests in arrival order.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();

	/** The service: its OpenAPI specification, a pet as JSON (an array after white space) and, on another path, as XML; Basic credentials wanted. */
	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		base = "http://127.0.0.1:" + server.getAddress().getPort(); //$NON-NLS-1$
		// Minimal OpenAPI 3.0 document: one GET on /pets/{petId} with a required path parameter,
		// and a server URL of base + "/api", which the wizard must store as url.
		String spec = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Pets\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + base + "/api\"}]," //$NON-NLS-1$ //$NON-NLS-2$
				+ "\"paths\":{\"/pets/{petId}\":{\"get\":{\"parameters\":[{\"name\":\"petId\",\"in\":\"path\",\"required\":true,\"schema\":{}}]," //$NON-NLS-1$
				+ "\"responses\":{\"200\":{\"description\":\"a pet\"}}}}}}"; //$NON-NLS-1$
		// One context on "/" serves every path not claimed by a more specific context, such as
		// /slow in a later test.
		server.createContext("/", exchange -> { //$NON-NLS-1$
			// The URI string keeps the query, so a logged entry reads like "/api/pets?b=2&c=3" and
			// is compared as is.
			String path = exchange.getRequestURI().toString();
			calls.add(path);
			boolean authorized = AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization")); //$NON-NLS-1$
			// Checked in this order: no matching header gives a 401 with "no", then the
			// specification, then a /xml suffix, else JSON. For example, an authorized
			// /api/pets/7/xml gets XML, while /api/pets/7 gets an array after a newline and two
			// spaces.
			String[] reply = !authorized ? new String[] { "text/plain", "no" } : path.equals("/openapi.json") ? new String[] { "application/json", spec } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					: path.endsWith("/xml") ? new String[] { "application/xml", "<pet id='7'><name>Rex</name></pet>" } //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							: new String[] { "application/json", "\n  [{\"id\": 7, \"name\": \"Rex\"}]" }; //$NON-NLS-1$ //$NON-NLS-2$
			byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", reply[0]); //$NON-NLS-1$
			// The length is the body's byte count, so the 401 reply also carries its short body.
			exchange.sendResponseHeaders(authorized ? 200 : 401, body.length);
			// Closing the response stream completes the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@AfterEach
	void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	void httpRestWizardReversesTheSpecificationAndKeepsSecurityAndStoresWhenReopened() throws Exception {
		// An empty PKCS12 store saved with a password, so that the store nodes point at a file
		// that really loads.
		Path store = dir.resolve("trust.p12"); //$NON-NLS-1$
		KeyStore keyStore = KeyStore.getInstance("PKCS12"); //$NON-NLS-1$
		keyStore.load(null, null);
		try (OutputStream out = Files.newOutputStream(store)) {
			keyStore.store(out, "changeit".toCharArray()); //$NON-NLS-1$
		}
		// %s takes the node name, so the Keys and Trust nodes share one file.
		String stores = "<node type='com.torrimex.certificatesAndKeys.store' name='%s'><attr code='filePath'>" + store //$NON-NLS-1$
				+ "</attr><attr code='type'>PKCS12</attr><attr code='password'>changeit</attr></node>"; //$NON-NLS-1$
		// The rest node has no url yet; the wizard must take it from the specification.
		Path md = Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='Pets'><attr code='recursivityDepth'>2</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ SECURITY + String.format(stores, "Keys") + String.format(stores, "Trust") + "</node>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Launched in wizard mode on the file root; Finish gives status 0. Both store combos offer
		// both names, so the index picks the first for Keys and the second for Trust. "Check all"
		// accepts every change on the diff page.
		assertEquals(0, launch(WizardDialog.class, dialog -> {
			select(dialog, 0, "Api user"); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			find(dialog.getShell(), Text.class, t -> t.isVisible() && t.getEditable()).setText(base + "/openapi.json"); //$NON-NLS-1$
			select(dialog, 0, "Keys"); //$NON-NLS-1$
			select(dialog, 1, "Trust"); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			press(button(dialog, "Check all")); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.FINISH_LABEL));
		}, md.toString(), ".", "wizard")); //$NON-NLS-1$ //$NON-NLS-2$

		MdNode rest = MetadataFile.load(md.toFile());
		// The url comes from the specification's server entry, not from the address of the
		// specification itself.
		assertEquals(base + "/api", rest.getAttributeValueByShortCode("url")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("path", rest.evaluate("string(path[@name='/pets/{petId}']/operation[@name='GET']/parameters/parameter[@name='petId']/@location)")); //$NON-NLS-1$ //$NON-NLS-2$
		// Each of the three attributes must hold a reference to the node chosen in its combo.
		assertEquals(List.of("Api user", "Keys", "Trust"), Arrays.asList("security", "keystore", "truststore").stream() //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.map(code -> ((MdNode) rest.getAttributeByShortCode(code).getRef()).getName()).collect(Collectors.toList()));

		// Opened again, the wizard shows the stores it saved.
		List<String> shown = new ArrayList<>();
		// Closing with Cancel gives status 1 here, against 0 for Finish.
		assertEquals(1, launch(WizardDialog.class, dialog -> {
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			// Both store combos offer "Trust", so indexes 0 and 1 read the two combos in order.
			for (int i = 0; i < 2; i++) {
				shown.add(combo(dialog, i, "Trust").getText()); //$NON-NLS-1$
			}
			press(button(dialog, IDialogConstants.CANCEL_LABEL));
		}, md.toString(), ".", "wizard")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(List.of("Keys", "Trust"), shown); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void invokeCallsTheOperationWithItsCredentialsAndReversesTheJsonOrXmlResponse() throws Exception {
		// GET with a path parameter petId defaulting to 7; the same markup goes under two paths.
		String operation = "<node type='com.torrimex.http.rest.operation' name='GET'><attr code='method'>GET</attr><node type='com.torrimex.http.rest.parameters'>" //$NON-NLS-1$
				+ "<node type='com.torrimex.http.rest.parameter' name='petId'><attr code='location'>path</attr><attr code='default'>7</attr></node></node></node>"; //$NON-NLS-1$
		Path md = Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='Pets'><attr code='url'>" + base + "/api</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<attr code='security' ref='sec'/>" + SECURITY + "<node type='com.torrimex.http.rest.path' name='/pets/{petId}'><attr code='path'>/pets/{petId}</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ operation + "</node><node type='com.torrimex.http.rest.path' name='/pets/{petId}/xml'><attr code='path'>/pets/{petId}/xml</attr>" //$NON-NLS-1$
				+ operation + "</node></node>"); //$NON-NLS-1$

		// Each loop launches the action on the operation of one path, whose name is placed inside
		// the selector.
		for (String path : List.of("/pets/{petId}", "/pets/{petId}/xml")) { //$NON-NLS-1$ //$NON-NLS-2$
			assertEquals(0, launch(WizardDialog.class, dialog -> {
				// call sends the request and waits for it to end; Next then shows the reversed
				// response for checking.
				call(dialog);
				press(button(dialog, IDialogConstants.NEXT_LABEL));
				press(button(dialog, "Check all")); //$NON-NLS-1$
				press(button(dialog, IDialogConstants.FINISH_LABEL));
			}, md.toString(), "path[@name='" + path + "']/operation", "action")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		// {petId} is filled with the default 7 and joined to the base URL's /api. Exactly two
		// requests, in order, so the specification was never fetched here.
		assertEquals(List.of("/api/pets/7", "/api/pets/7/xml"), calls); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode rest = MetadataFile.load(md.toFile());
		// The JSON reply lands under response 200, media type JSON. Its root is an array even
		// though white space comes before the bracket.
		MdNode json = rest.evaluateMdNode("path[@name='/pets/{petId}']/operation/responses/response[@code='200']/content[@mediaType='JSON']/*"); //$NON-NLS-1$
		assertEquals("com.torrimex.json.rootArray", json.getDefType()); //$NON-NLS-1$
		// Value types are read from the values: 7 becomes number and "Rex" becomes string.
		assertEquals("id:number name:string", json.evaluate("string-join(object/value/concat(@name, ':', @type), ' ')")); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode xml = rest.evaluateMdNode("path[@name='/pets/{petId}/xml']/operation/responses/response/content[@mediaType='XML']/element"); //$NON-NLS-1$
		assertEquals("pet", xml.getName()); //$NON-NLS-1$
		assertEquals("id name", xml.evaluate("string-join(.//(attribute|element)/@name, ' ')")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void aSendBoxShowsAndSetsTheParameterOfItsRowAfterADeletion() throws Exception {
		// Three query parameters, a=1, b=2 and c=3, and no security node. The server answers 401,
		// but the URI is logged all the same, and only that is checked.
		Path md = Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='Pets'><attr code='url'>" + base + "/api</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<node type='com.torrimex.http.rest.path' name='/pets'><attr code='path'>/pets</attr><node type='com.torrimex.http.rest.operation' name='GET'>" //$NON-NLS-1$
				+ "<attr code='method'>GET</attr><node type='com.torrimex.http.rest.parameters'>" + query("a", "1") + query("b", "2") + query("c", "3") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
				+ "</node></node></node></node>"); //$NON-NLS-1$
		launch(WizardDialog.class, dialog -> {
			// The parameters table is found by the header of its first column.
			Table table = find(dialog.getShell(), Table.class, t -> t.getColumnCount() > 0 && Messages.RestConnectionUI_25.equals(t.getColumn(0).getText()));
			// c not sent, then a deleted: c shows in the second row, whose box the user checks again
			click(sendBox(table, 2));
			// Row 0 (a) is selected, then the tool item with tool tip RestConnectionUI_19 is
			// fired.
			table.setSelection(0);
			toolItem(dialog, Messages.RestConnectionUI_19).notifyListeners(SWT.Selection, new Event());
			// sendBox matches boxes by position, so this re-checks whichever box now lies over row
			// 1; the expected query shows it must be c's.
			click(sendBox(table, 1));
			call(dialog);
			press(button(dialog, IDialogConstants.CANCEL_LABEL));
		}, md.toString(), "//operation", "action"); //$NON-NLS-1$ //$NON-NLS-2$
		// a is gone, and b and c are both sent, in table order.
		assertEquals(List.of("/api/pets?b=2&c=3"), calls); //$NON-NLS-1$
	}

	@Test
	void stopDuringACallGivesTheWizardBackAtOnce() throws Exception {
		// A more specific context takes /slow from the "/" handler. It waits 3 s before a reply
		// with no body, and keeps the interrupt flag if woken early.
		server.createContext("/slow", exchange -> { //$NON-NLS-1$
			calls.add(exchange.getRequestURI().toString());
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		// The url has no /api, so the request path is just /slow.
		Path md = Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='Pets'><attr code='url'>" + base + "</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<node type='com.torrimex.http.rest.path' name='/slow'><attr code='path'>/slow</attr><node type='com.torrimex.http.rest.operation' name='GET'>" //$NON-NLS-1$
				+ "<attr code='method'>GET</attr></node></node></node>"); //$NON-NLS-1$
		// An array, so that the lambda can store the elapsed time.
		long[] stopped = new long[1];
		launch(WizardDialog.class, dialog -> {
			// The item with tool tip WSController_8 starts the call, the same one call uses.
			// Events are then pumped until the server logs the request, for at most 10 s.
			toolItem(dialog, Messages.WSController_8).notifyListeners(SWT.Selection, new Event());
			Display display = dialog.getShell().getDisplay();
			for (long end = System.currentTimeMillis() + 10000; calls.isEmpty() && System.currentTimeMillis() < end;) {
				display.readAndDispatch();
			}
			long start = System.currentTimeMillis();
			// The item with tool tip WSController_9 is fired, and its handler's time is measured,
			// since notifyListeners runs it before returning.
			toolItem(dialog, Messages.WSController_9).notifyListeners(SWT.Selection, new Event());
			stopped[0] = System.currentTimeMillis() - start;
			press(button(dialog, IDialogConstants.CANCEL_LABEL));
		}, md.toString(), "//operation", "action"); //$NON-NLS-1$ //$NON-NLS-2$
		// One request only: stopping does not send it again.
		assertEquals(List.of("/slow"), calls); //$NON-NLS-1$
		// The assertion allows up to 10 s.
		assertTrue(stopped[0] < 10000, stopped[0] + " ms"); //$NON-NLS-1$
	}

	@Test
	void invokeAnOperationRightUnderTheRestNodeAndOnAShorterResourcePath() throws Exception {
		// Operations with no path above them, one of them with no method.
		String operation = "<node type='com.torrimex.http.rest.operation' name='GET'><attr code='method'>GET</attr></node>"; //$NON-NLS-1$
		// Both operations sit right under the rest node, and POST has no method attribute.
		Path md = Files.writeString(dir.resolve("rest.xml"), "<node type='com.torrimex.http.rest' name='Pets'><attr code='url'>" + base + "/api</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<attr code='security' ref='sec'/>" + SECURITY + operation + "<node type='com.torrimex.http.rest.operation' name='POST'/></node>"); //$NON-NLS-1$ //$NON-NLS-2$
		// The selector picks the GET operation out of the two.
		assertEquals(0, launch(WizardDialog.class, dialog -> {
			call(dialog);
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			press(button(dialog, "Check all")); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.FINISH_LABEL));
		}, md.toString(), "operation[@name='GET']", "action")); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode rest = MetadataFile.load(md.toFile());
		// Reversing the response keeps both operations, in their order.
		assertEquals(List.of("GET", "POST"), names(rest.getNodeByCode("com.torrimex.http.rest.operation"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("com.torrimex.json.rootArray", rest.evaluateMdNode("operation/responses/response[@code='200']/content/*").getDefType()); //$NON-NLS-1$ //$NON-NLS-2$

		// Nested paths, the resource path typed shorter than they are; with a space, the URL shown has it encoded.
		Files.writeString(md, "<node type='com.torrimex.http.rest' name='Pets'><attr code='url'>" + base + "/api</attr><attr code='security' ref='sec'/>" //$NON-NLS-1$ //$NON-NLS-2$
				+ SECURITY + "<node type='com.torrimex.http.rest.path' name='/pets'><attr code='path'>/pets</attr><node type='com.torrimex.http.rest.path' name='/{petId}'>" //$NON-NLS-1$
				+ "<attr code='path'>/{petId}</attr>" + operation + "</node></node></node>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Cleared so that only the second launch's requests are compared.
		calls.clear();
		String[] shown = new String[1];
		assertEquals(0, launch(WizardDialog.class, dialog -> {
			// The resource field shows the nested paths /pets and /{petId} joined into one.
			Text resource = find(dialog.getShell(), Text.class, t -> "/pets/{petId}".equals(t.getText())); //$NON-NLS-1$
			resource.setText("/my pets"); //$NON-NLS-1$
			// The URL field is read as the first text that starts with http and contains pets,
			// while the resource still holds a space.
			shown[0] = find(dialog.getShell(), Text.class, t -> t.getText().startsWith("http") && t.getText().contains("pets")).getText(); //$NON-NLS-1$ //$NON-NLS-2$
			// A resource shorter than the nested paths is set before calling.
			resource.setText("/mypets"); //$NON-NLS-1$
			call(dialog);
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			press(button(dialog, "Check all")); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.FINISH_LABEL));
		}, md.toString(), "//operation", "action")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(shown[0].endsWith("/my%20pets"), shown[0]); //$NON-NLS-1$
		// The typed resource replaces the joined path, so no {petId} is filled in.
		assertEquals(List.of("/api/mypets"), calls); //$NON-NLS-1$
		rest = MetadataFile.load(md.toFile());
		// The result is stored under a path whose path attribute is /mypets, holding a GET with a
		// 200 response.
		assertEquals("GET", rest.evaluate("string(path[@path='/mypets']/operation[responses/response/@code='200']/@method)")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void aNewWsdlCredentialGetsTheNextFreeName() throws Exception {
		// Two NTLM credentials already use newAuthentication and newAuthentication_1; the proxy is
		// there to be chosen before the new credential is added.
		Path md = Files.writeString(dir.resolve("wsdl.xml"), "<node type='com.torrimex.folder' name='Project'><node type='com.torrimex.wsdl.wsdl' name='Service'>" //$NON-NLS-1$
				+ "<node type='com.torrimex.wsdl.ntlm' name='newAuthentication'/><node type='com.torrimex.wsdl.ntlm' name='newAuthentication_1'/>" //$NON-NLS-1$
				+ "<node type='com.torrimex.http.proxy' name='Local proxy'/><node type='com.torrimex.wsdl.port' name='port'><node type='com.torrimex.wsdl.operation' name='op'/></node></node></node>"); //$NON-NLS-1$
		// name[0] is the new credential's name and name[1] is the proxy combo's text afterwards.
		String[] name = new String[2];
		Throwable[] failure = new Throwable[1];
		launch(WizardDialog.class, dialog -> {
			select(dialog, 0, "Local proxy"); //$NON-NLS-1$
			Combo type = find(dialog.getShell(), Combo.class, c -> Arrays.asList(c.getItems()).contains("NTLM")); //$NON-NLS-1$
			type.select(type.indexOf("NTLM")); //$NON-NLS-1$
			type.notifyListeners(SWT.Selection, new Event());
			// Registered before the add button is pressed, so any second wizard dialog that opens
			// is driven as soon as it shows.
			XmlWizardActionTest.when(WizardDialog.class, d -> d != dialog, ntlm -> {
				// The name is read from the wizard's node before Finish.
				name[0] = ((MdWizard) ntlm.getCurrentPage().getWizard()).getNode().getName();
				press(button(ntlm, IDialogConstants.FINISH_LABEL));
			}, failure);
			// The add button is found by the identity of its image with RestCollapsableUI.addIcon.
			press(find(dialog.getShell(), Button.class, b -> b.getImage() == com.zenriza.addons.httprest.wizard.RestCollapsableUI.addIcon));
			// the proxy stays chosen once the new credential is finished
			name[1] = combo(dialog, 0, "Local proxy").getText(); //$NON-NLS-1$
			press(button(dialog, IDialogConstants.CANCEL_LABEL));
		}, md.toString(), "//operation", "action", "com.zenriza.addons.httprest.wizard.InvokeWSAction"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// After newAuthentication and newAuthentication_1, the next free name is
		// newAuthentication_2.
		assertEquals(List.of("newAuthentication_2", "Local proxy"), Arrays.asList(name)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void demoImportCopiesTheSampleProject() throws Exception {
		// The property sends the sample project into the temporary directory; it is cleared in
		// finally so that later tests do not see it.
		System.setProperty("designer.workspace", dir.toString()); //$NON-NLS-1$
		try {
			// Launched in "new" mode with DemoWizard and --finish, so no steps are needed.
			assertEquals(0, com.zenriza.host.DesignerLauncher.launch("new", DemoWizard.class.getName(), "--finish")); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			System.clearProperty("designer.workspace"); //$NON-NLS-1$
		}
		MdNode sample = MetadataFile.load(dir.resolve("Sample - HTTP REST/rest.xml").toFile()); //$NON-NLS-1$
		// Only the loopback prefix is checked, not the port.
		assertTrue(sample.getAttributeValueByShortCode("url").startsWith("http://127.0.0.1:")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("GET", sample.evaluate("string(path/operation/@method)")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Presses the tool item that calls the operation, then handles events until the call is over and the item enabled again. */
	public static void call(Window dialog) {
		// Every tool bar under the shell is scanned, and the last item with that tool tip wins.
		// The dialog must show one, or run stays null.
		ToolItem run = null;
		for (ToolBar bar : XmlWizardActionTest.findAll(dialog.getShell(), ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				run = Messages.WSController_8.equals(item.getToolTipText()) ? item : run;
			}
		}
		run.notifyListeners(SWT.Selection, new Event());
		Display display = dialog.getShell().getDisplay();
		// The loop waits while the item is disabled, at most 30 s, and sleeps when no event is
		// pending. If the item is still enabled right after selection, it returns at once.
		for (long end = System.currentTimeMillis() + 30000; !run.isEnabled() && System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** A query parameter with its default value. */
	private static String query(String name, String value) {
		return "<node type='com.torrimex.http.rest.parameter' name='" + name + "'><attr code='location'>query</attr><attr code='default'>" + value + "</attr></node>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The send box that shows in that row of the parameters table (the one on top). */
	private static Button sendBox(Table table, int row) {
		// The boxes are separate buttons laid over the table. The one whose bounds meet the row's
		// first cell, both in table coordinates, is taken.
		return find(table, Button.class, b -> b.getBounds().intersects(table.getItem(row).getBounds(0)));
	}

	/** Toggles a check box, as a click does. */
	private static void click(Button box) {
		// setSelection fires no event, so the state is flipped first and then press sends the
		// Selection event that listeners read it from.
		box.setSelection(!box.getSelection());
		press(box);
	}

	/** The tool item with that tool tip. */
	public static ToolItem toolItem(Window dialog, String toolTip) {
		// The first match in findAll's nearest-first order is returned; with none, the
		// AssertionError carries the tool tip.
		for (ToolBar bar : XmlWizardActionTest.findAll(dialog.getShell(), ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (toolTip.equals(item.getToolTipText())) {
					return item;
				}
			}
		}
		throw new AssertionError(toolTip);
	}

	/** The index-th combo that offers that item. */
	private static Combo combo(Window dialog, int index, String item) {
		// The index counts only combos offering the item, nearest first; too few combos make get
		// throw.
		return XmlWizardActionTest.findAll(dialog.getShell(), Combo.class).stream().filter(c -> Arrays.asList(c.getItems()).contains(item))
				.collect(Collectors.toList()).get(index);
	}

	/** Chooses the item in the index-th combo that offers it, as a user does. */
	public static void select(Window dialog, int index, String item) {
		Combo combo = combo(dialog, index, item);
		// select fires no event, so the Selection event is sent by hand, as a user's choice would
		// send it.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}
}
