/*
 * Drives the WSDL wizard, the WSDL properties page and the operation invoke page through the
 * designer launcher, as a user would. Each test writes a metadata file into its temporary folder
 * and opens a dialog on one of its nodes with run. It finds and presses widgets with the HTTP/REST
 * test helpers, then reloads the file from disk so the assertions see only what was saved. Two
 * tests serve the WSDL or its endpoints from a JDK HttpServer on a free loopback port and record
 * each request, so they check the traffic as well as the nodes. item looks up a row of the
 * wizard's tree by its label.
 */
package com.zenriza.addons.wsdl;

import static com.zenriza.addons.httprest.HttpRestReverseTest.names;
import static com.zenriza.addons.httprest.HttpRestWizardsTest.call;
import static com.zenriza.addons.httprest.HttpRestWizardsTest.select;
import static com.zenriza.addons.httprest.XmlWizardActionTest.button;
import static com.zenriza.addons.httprest.XmlWizardActionTest.find;
import static com.zenriza.addons.httprest.XmlWizardActionTest.findAll;
import static com.zenriza.addons.httprest.XmlWizardActionTest.launch;
import static com.zenriza.addons.httprest.XmlWizardActionTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.sun.net.httpserver.HttpServer;
import com.torrimex.md.MdNode;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.host.MetadataFile;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** WsdlWizard and WsdlPropertiesPage opened by the designer launcher on a WSDL node, driven as a user does. */
class WsdlWizardTest {

	/** A SOAP 1.1 document/literal port (embedded schema, soap:header) and an HTTP GET port with URL replacement. */
	private static final String WSDL = "<definitions targetNamespace='urn:w' xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:tns='urn:w'" //$NON-NLS-1$
			+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/' xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'>" //$NON-NLS-1$
			+ "<types><xs:schema targetNamespace='urn:w'><xs:element name='GetForecast'><xs:complexType><xs:sequence><xs:element name='city' type='xs:string'/>" //$NON-NLS-1$
			+ "</xs:sequence></xs:complexType></xs:element><xs:element name='Forecast' type='xs:decimal'/><xs:element name='Key' type='xs:string'/></xs:schema></types>" //$NON-NLS-1$
			+ "<message name='In'><part name='parameters' element='tns:GetForecast'/></message><message name='Out'><part name='parameters' element='tns:Forecast'/></message>" //$NON-NLS-1$
			+ "<message name='Header'><part name='key' element='tns:Key'/></message><message name='City'><part name='city' type='xs:string'/></message>" //$NON-NLS-1$
			+ "<portType name='P'><operation name='GetForecast'><input message='tns:In'/><output message='tns:Out'/></operation>" //$NON-NLS-1$
			+ "<operation name='GetCity'><input message='tns:City'/><output message='tns:Out'/></operation></portType>" //$NON-NLS-1$
			+ "<binding name='Soap' type='tns:P'><soap:binding style='document' transport='http://schemas.xmlsoap.org/soap/http'/><operation name='GetForecast'>" //$NON-NLS-1$
			+ "<soap:operation soapAction='urn:w/GetForecast'/><input><soap:body use='literal'/><soap:header message='tns:Header' part='key' use='literal'/></input>" //$NON-NLS-1$
			+ "<output><soap:body use='literal'/></output></operation></binding><binding name='Http' type='tns:P'><http:binding verb='GET'/><operation name='GetCity'>" //$NON-NLS-1$
			+ "<http:operation location='/city/(city)'/><input><http:urlReplacement/></input><output/></operation></binding>" //$NON-NLS-1$
			+ "<service name='Weather'><port name='SoapPort' binding='tns:Soap'><soap:address location='http://127.0.0.1:1/soap'/></port>" //$NON-NLS-1$
			+ "<port name='HttpPort' binding='tns:Http'><http:address location='http://127.0.0.1:1/http'/></port></service></definitions>"; //$NON-NLS-1$

	/**
	 * Envelope namespace shared by the request body typed into the invoke page and the reply the
	 * test server sends back.
	 */
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/"; //$NON-NLS-1$

	/**
	 * JUnit makes a new folder for each test, so the weather.wsdl and wsdl.xml of one test never
	 * meet another's.
	 */
	@TempDir
	Path dir;

	@Test
	void theWizardMergesTheReverseKeepingTheUncheckedRows() throws Exception {
		// The WSDL is read from this local file, whose path becomes the url attribute of the root
		// node written below.
		Path wsdl = Files.writeString(dir.resolve("weather.wsdl"), WSDL); //$NON-NLS-1$
		// an earlier reverse left two parts that the WSDL no longer has
		Path md = Files.writeString(dir.resolve("wsdl.xml"), "<node type='com.torrimex.wsdl.wsdl' name='Weather'><attr code='url'>" + wsdl //$NON-NLS-1$ //$NON-NLS-2$
				+ "</attr><node type='com.torrimex.wsdl.service' name='Weather'><node type='com.torrimex.wsdl.port' name='SoapPort'>" //$NON-NLS-1$
				+ "<node type='com.torrimex.wsdl.operation' name='GetForecast'><node type='com.torrimex.wsdl.input'><node type='com.torrimex.wsdl.part' name='legacy'/>" //$NON-NLS-1$
				+ "</node><node type='com.torrimex.wsdl.output'><node type='com.torrimex.wsdl.part' name='old'/></node></node></node></node></node>"); //$NON-NLS-1$
		// Wizard mode on the root node. The steps press the properties button labelled
		// Messages.WsdlPropertiesComposite_7 and go to the next page. They expand and check every
		// row of the difference tree, then uncheck only the legacy part before Finish.
		run(md, ".", "wizard", dialog -> { //$NON-NLS-1$ //$NON-NLS-2$
			press(find(dialog.getShell(), Button.class, b -> Messages.WsdlPropertiesComposite_7.equals(b.getText())));
			press(button(dialog, IDialogConstants.NEXT_LABEL));
			press(button(dialog, "Expand all")); //$NON-NLS-1$
			press(button(dialog, "Check all")); //$NON-NLS-1$
			Tree tree = find(dialog.getShell(), Tree.class, t -> true);
			// item searches the whole tree depth first, so the row is found at any level; it
			// returns null when no label matches, and the next line would then fail.
			TreeItem legacy = item(tree.getItems(), "legacy (part) removed"); //$NON-NLS-1$
			// setChecked alone raises no event in SWT, so the test also sends the Selection event
			// with detail CHECK and the item, as a click on the box does, letting the wizard's
			// listeners learn of the change.
			legacy.setChecked(false);
			Event uncheck = new Event();
			uncheck.detail = SWT.CHECK;
			uncheck.item = legacy;
			tree.notifyListeners(SWT.Selection, uncheck);
			press(button(dialog, IDialogConstants.FINISH_LABEL));
		});
		// The file is loaded afresh after the dialog closed, and the port is reached by its name
		// under the service.
		MdNode soap = MetadataFile.load(md.toFile()).evaluateMdNode("service/port[@name='SoapPort']"); //$NON-NLS-1$
		// The address comes from the soap:address location of SoapPort in the WSDL.
		assertEquals("http://127.0.0.1:1/soap", soap.getAttributeValueByShortCode("address")); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode input = soap.evaluateMdNode("operation[@name='GetForecast']/input"); //$NON-NLS-1$
		// legacy is kept, and stays first, because its row was unchecked; the reverse adds the
		// body part parameters and the header part key after it.
		assertEquals(List.of("legacy", "parameters", "key"), names(input.getNode())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The third child is the part that comes from soap:header, marked by its binding type.
		assertEquals("soap:header", input.getNode().get(2).getAttributeValueByShortCode("bindingType")); //$NON-NLS-1$ //$NON-NLS-2$
		// The element part carries the embedded schema: GetForecast's sequence holds city, whose
		// xs:string type is stored without its prefix.
		assertEquals("string", input.evaluateMdNode("part[@name='parameters']/element/sequence/element[@name='city']").getAttributeValueByShortCode("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// On the output the checked removal went through: old is gone and only parameters, from
		// message Out, is left.
		assertEquals(List.of("parameters"), names(soap.evaluateMdNode("operation/output").getNode())); //$NON-NLS-1$ //$NON-NLS-2$
		// the URL replacement part under the binding type that the invoke wizard knows
		MdNode getCity = soap.evaluateMdNode("../port[@name='HttpPort']/operation[@name='GetCity']"); //$NON-NLS-1$
		// The HTTP operation's address is the http:operation location as written, its placeholder
		// in parentheses included.
		assertEquals("/city/(city)", getCity.getAttributeValueByShortCode("address")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http:urlReplacement", getCity.evaluateMdNode("input/part").getAttributeValueByShortCode("bindingType")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void thePropertyPageShowsTheSettingsAndReversesOverHttpWithTheSecurityNode() throws Exception {
		// Holds the Authorization header of each WSDL fetch; the assertion after the dialog
		// expects exactly one fetch, carrying Basic credentials.
		List<String> authorizations = new ArrayList<>();
		// Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		// The context matches every path under /weather and the handler ignores the query, so the
		// ?wsdl request gets the WSDL text.
		server.createContext("/weather", exchange -> { //$NON-NLS-1$
			authorizations.add(exchange.getRequestHeaders().getFirst("Authorization")); //$NON-NLS-1$
			byte[] body = WSDL.getBytes(StandardCharsets.UTF_8);
			// The length is the exact byte count of the body, so the client reads it to its end
			// before the exchange closes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/weather?wsdl"; //$NON-NLS-1$ //$NON-NLS-2$
		// The root points at the served URL and holds a basicauth node with a user name and
		// password. It also holds a service named Old, which the WSDL does not define.
		Path md = Files.writeString(dir.resolve("wsdl.xml"), "<node type='com.torrimex.wsdl.wsdl' name='Weather'><attr code='url'>" + url //$NON-NLS-1$ //$NON-NLS-2$
				+ "</attr><node type='com.torrimex.wsdl.basicauth' name='Api user' id='sec'><attr code='userName'>alice</attr>" //$NON-NLS-1$
				+ "<attr code='password'>pa55</attr></node><node type='com.torrimex.wsdl.service' name='Old'/></node>"); //$NON-NLS-1$
		// Collects what the page shows in its first two editable fields, compared once the dialog
		// has closed.
		List<String> shown = new ArrayList<>();
		try {
			run(md, ".", "properties", dialog -> { //$NON-NLS-1$ //$NON-NLS-2$
				List<Text> texts = findAll(dialog.getShell(), Text.class);
				// Read-only texts are dropped, so index 0 and 1 are the name and URL fields,
				// expected to show Weather and the URL.
				texts.removeIf(t -> !t.getEditable());
				shown.add(texts.get(0).getText());
				shown.add(texts.get(1).getText());
				// The security type combo is the one that offers Basic; select changes it without
				// any event, so a Selection event is sent by hand to let the page react.
				Combo type = find(dialog.getShell(), Combo.class, c -> c.indexOf("Basic") >= 0); //$NON-NLS-1$
				type.select(type.indexOf("Basic")); //$NON-NLS-1$
				type.notifyListeners(SWT.Selection, new Event());
				// the delete option checked with the keyboard (no mouse event)
				Button delete = find(dialog.getShell(), Button.class, b -> Messages.WsdlPropertiesComposite_5.equals(b.getText()));
				delete.setSelection(true);
				press(delete);
				// The reverse runs with the delete option on, which is why Old is gone from the
				// file afterwards.
				press(find(dialog.getShell(), Button.class, b -> Messages.WsdlPropertiesComposite_7.equals(b.getText())));
				press(dialog.getShell().getDefaultButton());
			});
		} finally {
			// Stops the server even when a step in the dialog failed, without waiting for open
			// exchanges.
			server.stop(0);
		}
		assertEquals(List.of("Weather", url), shown); //$NON-NLS-1$
		// The header is the Basic prefix plus Base64 of userName:password from the basicauth node;
		// a list of one entry shows the WSDL was fetched once.
		assertEquals(List.of("Basic " + Base64.getEncoder().encodeToString("alice:pa55".getBytes(StandardCharsets.UTF_8))), authorizations); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode root = MetadataFile.load(md.toFile());
		// Only Weather is left: the delete option removed Old, which the served WSDL does not
		// define.
		assertEquals(List.of("Weather"), names(root.getNodeByCode("com.torrimex.wsdl.service"))); //$NON-NLS-1$ //$NON-NLS-2$
		MdNode port = root.evaluateMdNode("service[@name='Weather']/port[@name='SoapPort']"); //$NON-NLS-1$
		// assertSame proves the port's httpAuthorization is a reference to the basicauth node of
		// the loaded tree, set because Basic was chosen on the page.
		assertSame(root.getNodeByName("com.torrimex.wsdl.basicauth", "Api user"), port.getAttributeByShortCode("httpAuthorization").getRef()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// SoapPort's binding is SOAP, so no HTTP verb is stored on it.
		assertNull(port.getAttributeValueByShortCode("verb")); //$NON-NLS-1$
	}

	@Test
	void invokeCallsASoapOperationThroughTheProxyAndReversesTheEnvelopeAndTheProxyStaysOnReopen() throws Exception {
		// The handler runs on the server's dispatcher thread while the test thread reads the list,
		// hence a copy-on-write list.
		List<String> requests = new CopyOnWriteArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); //$NON-NLS-1$
		server.createContext("/", exchange -> { //$NON-NLS-1$
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
			// The one server plays both parts: /token answers a bearer token t1 as JSON, and every
			// other path answers a SOAP envelope holding Forecast 12.5.
			boolean token = exchange.getRequestURI().getPath().equals("/token"); //$NON-NLS-1$
			byte[] body = (token ? "{\"access_token\": \"t1\", \"token_type\": \"bearer\"}" //$NON-NLS-1$
					: "<s:Envelope xmlns:s='" + SOAP + "'><s:Body><w:Forecast xmlns:w='urn:w'>12.5</w:Forecast></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$ //$NON-NLS-2$
			// The content type is what the merged result part records, text/xml for the SOAP
			// reply.
			exchange.getResponseHeaders().add("Content-Type", token ? "application/json" : "text/xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String address = "127.0.0.1:" + server.getAddress().getPort(); //$NON-NLS-1$
		Path wsdl = Files.writeString(dir.resolve("weather.wsdl"), WSDL.replace("127.0.0.1:1/", address + "/")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// client credentials sent as parameters by their flags; the proxy is the service itself
		Path md = Files.writeString(dir.resolve("wsdl.xml"), "<node type='com.torrimex.wsdl.wsdl' name='Weather'><attr code='url'>" + wsdl //$NON-NLS-1$ //$NON-NLS-2$
				+ "</attr><node type='com.torrimex.wsdl.oauth2' name='Client'><attr code='flowType'>Client Credentials Grant</attr><attr code='clientId'>app</attr>" //$NON-NLS-1$
				+ "<attr code='clientSecret'>s</attr><attr code='tokenEndpoint'>http://" + address + "/token</attr><attr code='useClientId4TokenGeneration'>true</attr>" //$NON-NLS-1$ //$NON-NLS-2$
				+ "<attr code='useClientSecret4TokenGeneration'>true</attr></node><node type='com.torrimex.http.proxy' name='Local proxy'><attr code='host'>127.0.0.1</attr>" //$NON-NLS-1$
				+ "<attr code='port'>" + server.getAddress().getPort() + "</attr></node></node>"); //$NON-NLS-1$ //$NON-NLS-2$
		// Typed into the body field; the recorded request must show it byte for byte.
		String envelope = "<s:Envelope xmlns:s='" + SOAP + "'><s:Body><w:GetForecast xmlns:w='urn:w'><city>Lyon</city></w:GetForecast></s:Body></s:Envelope>"; //$NON-NLS-1$ //$NON-NLS-2$
		// Matches the GetForecast operation wherever the first reverse put it.
		String operation = "//operation[@name='GetForecast']"; //$NON-NLS-1$
		List<String> proxies = new ArrayList<>();
		try {
			// The first dialog only reverses the WSDL, so the operation nodes exist for the invoke
			// pages that follow.
			run(md, ".", "properties", dialog -> { //$NON-NLS-1$ //$NON-NLS-2$
				press(find(dialog.getShell(), Button.class, b -> Messages.WsdlPropertiesComposite_7.equals(b.getText())));
				press(dialog.getShell().getDefaultButton());
			});
			run(md, operation, "action", dialog -> { //$NON-NLS-1$
				// The invoke page is set to POST with a text/xml content type, and the envelope
				// goes into the body field, the only text with a horizontal scroll bar.
				select(dialog, 0, "POST"); //$NON-NLS-1$
				find(dialog.getShell(), Combo.class, c -> c.indexOf("application/xml") >= 0).setText("text/xml"); //$NON-NLS-1$ //$NON-NLS-2$
				find(dialog.getShell(), Text.class, t -> (t.getStyle() & SWT.H_SCROLL) != 0).setText(envelope);
				// the HTTP headers list (two columns, under its add and delete buttons)
				Table headers = find(dialog.getShell(), Table.class, t -> t.getColumnCount() == 2 && t.getParent().getChildren()[0] instanceof ToolBar);
				((ToolBar) headers.getParent().getChildren()[0]).getItem(0).notifyListeners(SWT.Selection, new Event());
				// The first tool item adds a header row whose data is a String[] of name and
				// value, filled in place; the SOAPAction in the recorded request shows the page
				// sends it.
				String[] header = (String[]) headers.getItem(0).getData();
				header[0] = "SOAPAction"; //$NON-NLS-1$
				header[1] = "urn:w/GetForecast"; //$NON-NLS-1$
				// OAuth 2.0 with the Client node makes the page fetch a token first; Local proxy
				// routes the calls through the server itself.
				select(dialog, 0, "OAuth 2.0"); //$NON-NLS-1$
				select(dialog, 0, "Client"); //$NON-NLS-1$
				select(dialog, 0, "Local proxy"); //$NON-NLS-1$
				// call sends the request; Next, Check all and Finish then merge the response into
				// the operation's output.
				call(dialog);
				press(button(dialog, IDialogConstants.NEXT_LABEL));
				press(button(dialog, "Check all")); //$NON-NLS-1$
				press(button(dialog, IDialogConstants.FINISH_LABEL));
			});
			// opened again, the page shows the proxy that the port keeps
			run(md, operation, "action", dialog -> { //$NON-NLS-1$
				// Reads the proxy combo as the reopened page shows it.
				proxies.add(find(dialog.getShell(), Combo.class, c -> c.indexOf("Local proxy") >= 0).getText()); //$NON-NLS-1$
				press(button(dialog, IDialogConstants.CANCEL_LABEL));
			});
			// the HTTP GET operation at /city/(city), its part's value typed in
			run(md, "//operation[@name='GetCity']", "action", dialog -> { //$NON-NLS-1$ //$NON-NLS-2$
				// WSDL mode: the Name and Value columns
				Table parameters = find(dialog.getShell(), Table.class,
						t -> t.getColumnCount() > 1 && com.zenriza.addons.httprest.wizard.Messages.RestConnectionUI_21.equals(t.getColumn(1).getText()));
				// Clicks two pixels inside the Value cell of the first row, with the row selected
				// first, which opens a Text editor inside the table; DefaultSelection, as Enter
				// does, commits the typed value.
				Rectangle value = parameters.getItem(0).getBounds(1);
				Event click = new Event();
				click.button = 1;
				click.x = value.x + 2;
				click.y = value.y + 2;
				parameters.setSelection(0);
				parameters.notifyListeners(SWT.MouseDown, click);
				Text editor = find(parameters, Text.class, t -> true);
				editor.setText("Lyon"); //$NON-NLS-1$
				editor.notifyListeners(SWT.DefaultSelection, new Event());
				// The GET reaches the server with a path-only URI: the port address /http plus the
				// location with (city) replaced, /http/city/Lyon.
				call(dialog);
				// Cancel leaves the file as the SOAP invoke saved it.
				press(button(dialog, IDialogConstants.CANCEL_LABEL));
			});
		} finally {
			// Stops the server whichever dialog step failed.
			server.stop(0);
		}
		String url = "http://" + address; //$NON-NLS-1$
		// Three requests in order. First comes the client credentials grant, with id and secret as
		// form parameters and no headers. Then the SOAP POST, with its action and the token t1 as
		// bearer. Last comes the GET.
		assertEquals(List.of("POST " + url + "/token null null grant_type=client_credentials&client_id=app&client_secret=s", //$NON-NLS-1$ //$NON-NLS-2$
				"POST " + url + "/soap/ urn:w/GetForecast Bearer t1 " + envelope, "GET /http/city/Lyon null null "), requests); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The proxy saved by the SOAP invoke came back when the page was reopened.
		assertEquals(List.of("Local proxy"), proxies); //$NON-NLS-1$
		MdNode result = MetadataFile.load(md.toFile()).evaluateMdNode(operation + "/output/part[@name='result']"); //$NON-NLS-1$
		// The result part stores the reply's content type and, in document order, the element
		// names of the envelope.
		assertEquals("text/xml Envelope Body Forecast", result.evaluate("string-join((@contentType, .//element/@name), ' ')")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Runs the launcher on the node at that XPath; the steps drive its dialog once it is open. */
	private static void run(Path md, String xpath, String mode, Consumer<Window> steps) throws Exception {
		// launch returns the launcher's exit status, expected to be 0. mode picks what opens on
		// the node (wizard, properties or action in these tests), and steps receive the opened
		// window.
		assertEquals(0, launch(Window.class, steps, md.toString(), xpath, mode));
	}

	/**
	 * Depth first over the items and their children, returning the first whose label equals text,
	 * or null. For a root whose child reads legacy (part) removed, the root fails the equality,
	 * the recursion into its items finds the child, and the loop returns it at once.
	 */
	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			TreeItem found = text.equals(item.getText()) ? item : item(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
