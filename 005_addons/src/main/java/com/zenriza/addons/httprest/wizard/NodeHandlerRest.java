/*
 * Turns stored REST metadata nodes into wizard state and turns the wizard's edits back into nodes.
 * fillBean starts from a chosen node and climbs to its root. It follows metadata-link base
 * references across sub-descriptions, then fills the controller's bean with the endpoint, resource
 * path, method, parameters, TLS flags, a dummy request body and response media types. getNewNode
 * goes the other way: it copies the root, resource-path chain and operation into a new tree,
 * updated from the invocation input and the controller's last result. The controller holds the
 * shared state: fillBean stores the root and the security, proxy, keystore and truststore
 * references there, and createMdNode reads them back.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.wizard.InvocationUI.MimeType;
import com.zenriza.addons.httprest.wizard.RestWizardBean.Parameter;
import com.zenriza.addons.httprest.wizard.RestWizardControler.BindingType;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InputHint;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InvocationInput;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InvokeResult;
import com.zenriza.addons.json.actions.ReverseJsonAction;
import com.zenriza.addons.xml.XmlStreamReverser;
import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventWriter;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdAttributeReader.UnknownTechPropertyException;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.ecore.EObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Node handler for trees whose root is a REST description; tree building relies on
 * createOrCopyNode, findFirstNode and deepCopyNode.
 */
public class NodeHandlerRest extends AbstractNodeHandler {

	/**
	 * Set once by the constructor; supplies the bean, the input hint, the last invocation result
	 * and the authentication, proxy and store nodes.
	 */
	RestWizardControler controler;
	/**
	 * Definition-type codes compared with getDefType() and passed to getNodeByCode(); HTTP_REST
	 * marks the root of a main REST description.
	 */
	private static final String HTTP_REST_PATH = "com.torrimex.http.rest.path";
	private static final String HTTP_REST_PARAMETERS = "com.torrimex.http.rest.parameters";
	private static final String HTTP_REST_PARAMETER = "com.torrimex.http.rest.parameter";
	private static final String HTTP_REST_RESPONSES = "com.torrimex.http.rest.responses";
	private static final String HTTP_REST_RESPONSE = "com.torrimex.http.rest.response";
	private static final String HTTP_REST_OPERATION = "com.torrimex.http.rest.operation";
	private static final String HTTP_REST_REQUEST_BODY = "com.torrimex.http.rest.requestbody";
	private static final String HTTP_REST = "com.torrimex.http.rest";

	private final Logger logger = LogManager.getLogger(getClass());

	public NodeHandlerRest(RestWizardControler controler) {
		this.controler = controler;
	}

	/**
	 * Reads everything from the selected node and its ancestors, then writes it into the
	 * controller's bean; parameters are added while reading, the remaining bean fields at the end.
	 */
	@Override
	public void fillBean(MdNode reversedMdNode) {

		RestWizardBean bean = this.controler.getBean();
		InputHint hint = this.controler.getHint();

		// Set once the climb below passes through at least one sub-description whose base
		// reference points elsewhere.
		boolean reversedNodeIsSubMd = false;

		List<String> resourcePaths = new ArrayList<String>();
		List<String> endpointResourcePaths = new ArrayList<String>();

		// The selected node's own resource-path segments, collected deepest first.
		MdNode rootMdNode = reversedMdNode;
		resourcePaths.addAll(getPaths(reversedMdNode));

		// Climbs to the topmost node; if its base reference is itself, it is the main description.
		// Otherwise the base node's path segments go to the endpoint list and the climb continues
		// from the base's root, so chained sub-descriptions are all crossed.
		do {
			rootMdNode = getRoot(rootMdNode);
			EObject baseRef = rootMdNode.getMetaDataLinkBaseRef();
			if (baseRef == rootMdNode) {
				break;
			} else {
				reversedNodeIsSubMd = true;
				endpointResourcePaths.addAll(getPaths((MdNode) baseRef));
				rootMdNode = getRoot((MdNode) baseRef);
			}
		} while (true);

		this.controler.setRootMdNode(rootMdNode);

		// Endpoint and authentication come from the base description in this case, so the wizard
		// must not edit them.
		if (reversedNodeIsSubMd) {
			bean.disableEndpointEditing();
			bean.disableAuthenticationEditing();
		}

		// Reloads the list of available credentials into the controller before the security
		// reference is read below.
		refreshExistingAuthenticationMdNode(rootMdNode);

		// getPaths yields the deepest segment first. Example: root > path "/api" > path "users" >
		// operation gives ["users", "/api"], reversed to ["/api", "users"], built as "/api/users".
		Collections.reverse(resourcePaths);
		String resourcePath = buildResourcePath(resourcePaths);
		bean.setHttpResourcePath(resourcePath);

		Collections.reverse(endpointResourcePaths);
		// The url attribute of the root is followed by the base description's path segments and a
		// trailing slash. Example: url "base" and segments ["/v1"] give "base/v1/".
		String endpointUrl = buildEndpointUrl(rootMdNode, endpointResourcePaths);
		bean.setHttpEndpoint(endpointUrl);

		// An operation without a method, or with an empty one, is treated as GET;
		// addOtherMethodNodes uses the same default.
		String method = readAttribute("method", reversedMdNode);
		if (method == null || method.isEmpty()) {
			method = "GET";
		}

		// The bean is only changed when the root has a non-empty value; Boolean.valueOf yields
		// true only for "true" in any letter case.
		String enableCertificateVerification = rootMdNode.getAttributeValueByShortCode("enableCertificateVerification");
		if (enableCertificateVerification != null && !enableCertificateVerification.isEmpty()) {
			bean.setEnableCertificateVerification(Boolean.valueOf(enableCertificateVerification));
		}

		String enableHostnameVerification = rootMdNode.getAttributeValueByShortCode("enableHostnameVerification");
		if (enableHostnameVerification != null && !enableHostnameVerification.isEmpty()) {
			bean.setEnableHostnameVerification(Boolean.valueOf(enableHostnameVerification));
		}

		// Names of {placeholders} in the resource path. Each one declared as a path parameter is
		// removed below, so the set ends up holding the undeclared ones.
		Set<String> pathParams = new HashSet<>();

		// Multiple url parameters
		Pattern pattern = Pattern.compile("\\{([^/]*)\\}");
		// The group cannot contain '/', so each match stays inside one path segment;
		// "/users/{id}/items/{itemId}" yields id and itemId.
		Matcher matcher = pattern.matcher(bean.getHttpResourcePath());
		while (matcher.find()) {
			pathParams.add(matcher.group(1));
		}

		// The value comes from the hint keyed by parameter name and falls back to the default
		// attribute when missing or empty. An unknown or missing location leaves the binding type
		// null.
		for (final MdNode parameters : reversedMdNode.getNodeByCode(HTTP_REST_PARAMETERS)) {
			for (final MdNode param : parameters.getNodeByCode(HTTP_REST_PARAMETER)) {
				String location = readAttribute("location", param);
				String value = hint.parameterValues.get(param.getName());
				if (value == null || value.isEmpty()) {
					value = readAttribute("default", param);
				}

				BindingType bindingType = null;
				if (location != null) {
					if (location.equals("path")) {
						bindingType = BindingType.HTTP_URL_REPLACEMENT;
						pathParams.remove(param.getName());
					} else if (location.equals("query")) {
						bindingType = BindingType.HTTP_URL_ENCODED;
					} else if (location.equals("header")) {
						bindingType = BindingType.HTTP_HEADER;
					} else if (location.equals("cookie")) {
						bindingType = BindingType.HTTP_COOKIE;
					}
				}

				// Any exception while reading leaves false, the same result Boolean.valueOf gives
				// for a null or non-"true" value.
				Boolean allowEmptyValue = false;
				try {
					allowEmptyValue = Boolean.valueOf(readAttribute("allowEmptyValue", param));
				} catch (Exception e) {
				}
				bean.addParameter(param.getName(), value, bindingType, true, allowEmptyValue);
			}
		}

		// FIXME find dummy values for the path parameters
		for (final String pathParam : pathParams) {
			// Placeholders with no declared parameter still get a bean entry, with a null value
			// and empty values allowed. Example: "/u/{id}" with no parameters adds id.
			bean.addParameter(pathParam, null, BindingType.HTTP_URL_REPLACEMENT, true, true);
		}

		// When several request bodies or contents exist, these keep the values of the last content
		// read, and each JSON or XML content replaces the bean's input data in turn.
		String mediaType = null;
		String contentType = null;

		for (final MdNode reqBody : reversedMdNode.getNodeByCode(HTTP_REST_REQUEST_BODY)) {
			for (final MdNode content : reqBody.getNodeByCode("com.torrimex.http.rest.content")) {
				try {
					contentType = MdAttributeReader.readAttribute("contentType", content);
					mediaType = MdAttributeReader.readAttribute("mediaType", content);
					// For form bodies, each formvalue node becomes a MIME_CONTENT parameter with
					// an empty value. addParameterNodes skips these, because reverseFormNode
					// rebuilds them from the input data.
					if (mediaType != null && mediaType.equals("FORM")) {
						StringBuilder b = new StringBuilder();
						for (MdNode formValue : content.getNodeByCode("com.torrimex.http.rest.formvalue")) {
							if (b.length() > 0) {
								b.append("&");
							}
							b.append(formValue.getName()); // HACK here we add key to the bean creation !
							b.append("=");
							b.append("<value>"); // FIXME find some example/sample
							bean.addParameter(formValue.getName(), "", BindingType.MIME_CONTENT, true, true);
						}
					}
				} catch (UnknownTechPropertyException e) {
					this.logger.warn("Unknown tech property", e);
				}

				String dummyData = "";

				// The JSON sample is framed by document start and end events and taken from
				// outputStream after the flush. On any exception the bean's input data is left as
				// it was.
				if (MimeType.JSON.getMediaType().equals(mediaType)) {
					JsonEventWriter jew = null;
					ByteArrayOutputStream inputStream = new ByteArrayOutputStream();
					try {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						jew = new JsonEventWriter(outputStream, "UTF-8");
						jew.add(JSonEvent.createStartDocument(), true);
						generateDummyJsonInput(content, jew);
						jew.add(JSonEvent.createEndDocument(), true);
						jew.flush();
						dummyData = new String(outputStream.toByteArray());
						bean.setInputData(dummyData);
					} catch (Exception err) {
						this.logger.warn("Error while generating dummy JSON", err);
					} finally {
						if (jew != null) {
							jew.close();
						}
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException err) {
								this.logger.warn("Error closing stream", err);
							}
						}
					}
				} else if (MimeType.XML.getMediaType().equals(mediaType)) {
					// StAX writes compact XML into stringOut; prettyPrintXml then parses it again
					// and indents it, and the trimmed text becomes the bean's input data.
					StringWriter stringOut = new StringWriter();
					XMLOutputFactory factory = XMLOutputFactory.newInstance();
					XMLStreamWriter writer = null;
					try {
						writer = factory.createXMLStreamWriter(stringOut);
						writer.writeStartDocument();
						generateDummyXmlInput(content, writer);
						writer.writeEndDocument();
						StreamResult streamResult = prettyPrintXml(stringOut);
						bean.setInputData(streamResult.getWriter().toString().trim());
					} catch (Exception err) {
						this.logger.warn("Error generating dummy XML", err);
					} finally {
						// Both closes sit in one try, so a failure closing stringOut skips closing
						// the writer; the failure is only logged.
						try {
							if (stringOut != null) {
								stringOut.close();
							}
							if (writer != null) {
								writer.close();
							}
						} catch (Exception err) {
							this.logger.warn("Error closing stream", err);
						}
					}
				}
			}
		}

		// The controller setters for security, proxy, keystore and truststore are only called when
		// the root has the matching attribute.
		Attribute securityAttribute = rootMdNode.getAttributeByShortCode("security");
		if (securityAttribute != null) {
			MdNode securityNode = (MdNode) securityAttribute.getRef();
			this.controler.setAuthenticationMdNode(securityNode);
		}

		// adding existing proxy node if any
		Attribute proxyAttribute = rootMdNode.getAttributeByShortCode("proxy");
		if (proxyAttribute != null) {
			MdNode proxyNode = (MdNode) proxyAttribute.getRef();
			this.controler.setAuthenticationProxyMdNode(proxyNode);
		}
		
		// adding existing keystore node if any
		Attribute keyStoreAttribute = rootMdNode.getAttributeByShortCode("keystore");
		if (keyStoreAttribute != null) {
			MdNode keyStoreNode = (MdNode) keyStoreAttribute.getRef();
			this.controler.setKeyStoreNode(keyStoreNode);
		}
		
		// adding existing truststore node if any
		Attribute trustStoreAttribute = rootMdNode.getAttributeByShortCode("truststore");
		if (trustStoreAttribute != null) {
			MdNode trustStoreNode = (MdNode) trustStoreAttribute.getRef();
			this.controler.setTrustStoreNode(trustStoreNode);
		}

		// Maps each response code to a media type. Responses without a code are skipped, and for
		// one code the last content with a non-empty media type wins.
		HashMap<String, String> outputMimeTypesByHttpResultCode = new HashMap<>();

		for (final MdNode responseNodes : reversedMdNode.getNodeByCode(HTTP_REST_RESPONSES)) {
			for (final MdNode response : responseNodes.getNodeByCode(HTTP_REST_RESPONSE)) {
				String httpResCode = readAttribute("code", response);

				if (httpResCode != null && !httpResCode.isEmpty()) {
					for (final MdNode content : response.getNodeByCode("com.torrimex.http.rest.content")) {
						String mt = readAttribute("mediaType", content);
						if (mt != null && !mt.isEmpty()) {
							outputMimeTypesByHttpResultCode.put(httpResCode, mt);
						}
					}
				}
			}
		}

		// resourcePaths is already reversed here, so the bean gets the segments outermost first.
		bean.setHttpResourcePaths(resourcePaths);
		bean.setHttpMethod(method);
		bean.setHttpInputContentType(contentType);
		bean.setHttpInputMediaType(mediaType);
		bean.setHttpOutputMediaTypePerResultCode(outputMimeTypesByHttpResultCode);
	}

	/**
	 * Returns "" when the root has no url and there are no segments; otherwise the result always
	 * ends with '/'.
	 */
	private String buildEndpointUrl(MdNode rootMdNode, List<String> endpointResourcePaths) {
		StringBuilder endpointUrlBuilder = new StringBuilder();
		String endpoint = readAttribute("url", rootMdNode);
		if (endpoint != null) {
			endpointUrlBuilder.append(endpoint);
		}
		endpointUrlBuilder.append(buildResourcePath(endpointResourcePaths));
		if (!endpointUrlBuilder.isEmpty() && !endpointUrlBuilder.toString().endsWith("/")) {
			endpointUrlBuilder.append("/");
		}
		return endpointUrlBuilder.toString();
	}

	/**
	 * Puts '/' before each segment after the first unless it already starts with one. Example:
	 * ["/api", "users", "/x"] gives "/api/users/x", and ["a", "b"] gives "a/b".
	 */
	private String buildResourcePath(List<String> resourcePaths) {
		StringBuilder resourcePathsBuilder = new StringBuilder();
		for (int i = 0; i < resourcePaths.size(); i++) {
			String s = resourcePaths.get(i);

			if (!s.startsWith("/") && i != 0) {
				resourcePathsBuilder.append("/");
				resourcePathsBuilder.append(s);
			} else {
				resourcePathsBuilder.append(s);
			}
		}
		return resourcePathsBuilder.toString();
	}

	/**
	 * Returns the topmost ancestor that is still an MdNode, or the node itself when its container
	 * is not one.
	 */
	private MdNode getRoot(MdNode node) {
		MdNode n = node;
		while (n.eContainer() instanceof MdNode) {
			n = (MdNode) n.eContainer();
		}
		return n;
	}

	/**
	 * Walks upward and stops below the topmost node, so the root's own path is never included. The
	 * path attribute of each resource-path node is collected deepest first; nodes without one are
	 * skipped.
	 */
	private List<String> getPaths(MdNode node) {
		MdNode n = node;
		List<String> paths = new ArrayList<String>();

		while (n.eContainer() instanceof MdNode) {
			if (n.getDefType().equals(HTTP_REST_PATH)) {
				String resourcePath = readAttribute("path", n);
				if (resourcePath != null) {
					paths.add(resourcePath);
				}
			}
			n = (MdNode) n.eContainer();
		}

		return paths;
	}

	/**
	 * Parses the compact XML with external entities turned off, then writes it back indented by
	 * two spaces. The transformer gets no external DTD or stylesheet access, and the returned
	 * result wraps a StringWriter.
	 */
	private StreamResult prettyPrintXml(StringWriter stringOut)
			throws ParserConfigurationException, SAXException, IOException, TransformerConfigurationException,
			TransformerFactoryConfigurationError, TransformerException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

		InputSource inputSource = new InputSource(new StringReader(stringOut.toString()));

		Document document = documentBuilder.parse(inputSource);

		TransformerFactory factory = TransformerFactory.newInstance();
		factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
		factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		Transformer transformer = factory.newTransformer();

		transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

		StreamResult streamResult = new StreamResult(new StringWriter());
		DOMSource domSource = new DOMSource(document);
		transformer.transform(domSource, streamResult);
		return streamResult;
	}

	/**
	 * Writes a sample document by recursion over three child kinds: xml.root nodes become named
	 * elements, sequences become optional wrappers around their content, and typed elements get
	 * dummy attributes and text. Elements without a type attribute list are skipped along with
	 * their children.
	 */
	private void generateDummyXmlInput(MdNode currentNode, XMLStreamWriter adapter) throws XMLStreamException {
		List<MdNode> mdNodeList = currentNode.getNodeByCode("com.torrimex.xml.root");
		for (MdNode childNode : mdNodeList) {
			if (childNode.getName() != null) {
				adapter.writeStartElement(childNode.getName());
				generateDummyXmlInput(childNode, adapter);
				adapter.writeEndElement();
			}
		}

		// A sequence with no name writes its content straight into the enclosing element, with no
		// wrapper.
		mdNodeList = currentNode.getNodeByCode("com.torrimex.xml.sequence");
		for (MdNode childNode : mdNodeList) {
			if (childNode.getName() != null) {
				adapter.writeStartElement(childNode.getName());
			}
			generateDummyXmlInput(childNode, adapter);
			// When maxOccurs is "unbounded", the sequence content is written a second time, so the
			// sample shows a repeated entry.
			List<Attribute> lAttributes = childNode.getAttribute("com.torrimex.xml.sequence.maxOccurs");
			if (lAttributes != null) {
				for (Attribute attribute : lAttributes) {
					if ("com.torrimex.xml.sequence.maxOccurs".equals(attribute.getDefType())
							&& "unbounded".equals(attribute.getValue())) {
						generateDummyXmlInput(childNode, adapter);
						break;
					}
				}
			}

			if (childNode.getName() != null) {
				adapter.writeEndElement();
			}
		}

		String type = null;
		List<MdNode> childNodeList = currentNode.getNodeByCode("com.torrimex.xml.element");
		for (int i = 0; i < childNodeList.size(); i++) {
			MdNode childNode = childNodeList.get(i);
			List<Attribute> attributeTypeList = childNode.getAttribute("com.torrimex.xml.element.type");
			if (attributeTypeList != null && attributeTypeList.isEmpty() == false) {
				for (Attribute attribute : attributeTypeList) {
					if ("com.torrimex.xml.element.type".equals(attribute.getDefType())) {
						type = attribute.getValue();
						break;
					}
				}

				// The element's attributes get sample values: "string" for string-like types, "0"
				// for numeric and "false" for boolean. Attributes of any other type, or with no
				// type, are not written.
				adapter.writeStartElement(childNode.getName());
				mdNodeList = childNode.getNodeByCode("com.torrimex.xml.attribute");
				String defType = null;
				for (MdNode attribute : mdNodeList) {
					Attribute att = attribute.getAttributeByCode("com.torrimex.xml.attribute.type");
					if (att != null) {
						defType = att.getValue();
						if (!defType.equals("string") && !defType.equals("qname") && !defType.equals("ncname")
								&& !defType.equals("name")) {
							if (isNumericType(defType.toLowerCase())) {
								adapter.writeAttribute(attribute.getName(), "0");
							} else if (defType.equals("boolean")) {
								// dummy value
								adapter.writeAttribute(attribute.getName(), "false");
							}
						} else {
							adapter.writeAttribute(attribute.getName(), "string");
						}
					}
				}
				if (type != null) {
					// The element type is lowercased here, while attribute types above are lowercased
					// for the numeric check only, so a mixed-case string type gets no dummy value.
					String lowerCaseType = type.toLowerCase();
					if (lowerCaseType.equals("string") || lowerCaseType.equals("qname")
							|| lowerCaseType.equals("ncname") || lowerCaseType.equals("name")) {
						adapter.writeCharacters("string");
					} else if (isNumericType(lowerCaseType)) {
						adapter.writeCharacters("0");
					} else if (lowerCaseType.equals("boolean")) {
						adapter.writeCharacters("false");
					}
				}
				// Child structures are written after the sample text, so an element can hold both
				// text and nested elements.
				generateDummyXmlInput(childNode, adapter);
				adapter.writeEndElement();
			}

		}
	}

	/**
	 * Expects an already lowercased name; XML Schema numeric types such as nonNegativeInteger
	 * match once lowercased.
	 */
	private boolean isNumericType(String lowerCaseType) {
		if (!lowerCaseType.equals("int") && !lowerCaseType.equals("integer") && !lowerCaseType.equals("short")
				&& !lowerCaseType.equals("float") && !lowerCaseType.equals("double") && !lowerCaseType.equals("long")
				&& !lowerCaseType.equals("decimal") && !lowerCaseType.equals("byte")
				// numerical values
				&& !lowerCaseType.equals("negativeinteger") && !lowerCaseType.equals("nonnegativeinteger")
				&& !lowerCaseType.equals("nonpositiveinteger") && !lowerCaseType.equals("positiveinteger")
				&& !lowerCaseType.equals("unsignedlong") && !lowerCaseType.equals("unsignedint")
				&& !lowerCaseType.equals("unsignedshort") && !lowerCaseType.equals("unsignedbyte")) {
			return false;
		}
		return true;
	}

	/**
	 * Generates dummy JSON data from the request body definition.
	 *
	 * @param reqBody
	 *            the request body definition
	 * @param jew
	 *            the JsonEventWriter (output stream)
	 */
	private void generateDummyJsonInput(MdNode reqBody, JsonEventWriter jew) {
		// A rootObject becomes a bare object and an object becomes a named member holding an
		// object. An array becomes a named member whose content is written twice, giving two
		// sample entries.
		for (MdNode childNode : reqBody.getNodeByCode("com.torrimex.json.rootObject")) {
			jew.add(JSonEvent.createStartObject(), true);
			generateDummyJsonInput(childNode, jew);
			jew.add(JSonEvent.createEndObject(), true);
		}

		for (MdNode childNode : reqBody.getNodeByCode("com.torrimex.json.object")) {
			jew.add(JSonEvent.createMember(childNode.getName()), true);
			jew.add(JSonEvent.createStartObject(), true);
			generateDummyJsonInput(childNode, jew);
			jew.add(JSonEvent.createEndObject(), true);
		}

		for (MdNode childNode : reqBody.getNodeByCode("com.torrimex.json.array")) {
			jew.add(JSonEvent.createMember(childNode.getName()), true);
			jew.add(JSonEvent.createStartArray(), true);
			generateDummyJsonInput(childNode, jew);
			generateDummyJsonInput(childNode, jew);
			jew.add(JSonEvent.createEndArray(), true);
		}

		// Only the first type attribute counts. A value of any other type still writes its member
		// name but no value.
		List<MdNode> childNodeList = reqBody.getNodeByCode("com.torrimex.json.value");
		for (int i = 0; i < childNodeList.size(); i++) {
			MdNode childNode = childNodeList.get(i);
			List<Attribute> attributeTypeList = childNode.getAttribute("com.torrimex.json.value.type");
			if (attributeTypeList != null && !attributeTypeList.isEmpty()) {
				String type = attributeTypeList.get(0).getValue();
				jew.add(JSonEvent.createMember(childNode.getName()), true);
				if ("string".equals(type)) {
					jew.add(JSonEvent.createString("string"), true);
				} else if ("number".equals(type)) {
					jew.add(JSonEvent.createValue("0", 8), true);
				} else if ("boolean".equals(type)) {
					jew.add(JSonEvent.createValue("false", 16), true);
				}
			}
		}
	}

	/**
	 * The returned list starts with the rebuilt server root. Namespace nodes taken from a reversed
	 * XML response follow it, each with the original server node as substitute container.
	 */
	@Override
	public List<MdNode> getNewNode(MdNode originalMdNode, InvocationInput invocationInput) {
		final List<MdNode> nodes = new ArrayList<>();
		// Same climb as getRoot: the topmost MdNode above the original node.
		MdNode originalServerNode = originalMdNode;
		while (originalServerNode.eContainer() instanceof MdNode) {
			originalServerNode = (MdNode) originalServerNode.eContainer();
		}

		MdNode serverNode = createMdNode(originalMdNode, invocationInput);
		nodes.add(serverNode);

		// Find resource node
		InvokeResult lastResult = this.controler.getLastResult();
		// Descends through the first resource path at each level down to the deepest one, which
		// holds the operation (the root holds it when there is no resource path).
		MdNode resourceNode = findFirstNode(serverNode, HTTP_REST_PATH);
		while (resourceNode != null && !resourceNode.getNodeByCode(HTTP_REST_PATH).isEmpty()) {
			resourceNode = findFirstNode(resourceNode, HTTP_REST_PATH);
		}
		// The operation is searched below the deepest resource, or below the rebuilt root when
		// there is none; findFirstNode also accepts that node itself.
		MdNode methodNode = findFirstNode(resourceNode != null ? resourceNode : serverNode, HTTP_REST_OPERATION);
		MdNode originalResponsesNode = findFirstNode(originalMdNode, HTTP_REST_RESPONSES);

		MdNode responsesNode = null;
		if (methodNode != null) {
			// Responses are only rebuilt when an operation was found; a copy of the original
			// responses node is reused when one exists.
			responsesNode = createOrCopyNode(originalResponsesNode, methodNode, HTTP_REST_RESPONSES);
		}

		// Original responses with other codes are copied unchanged; the one matching the last HTTP
		// code is rebuilt from the result.
		if (lastResult != null && responsesNode != null) {
			addOtherResponseNodes(originalResponsesNode, responsesNode,
					String.valueOf(lastResult.getHttpResponseCode()));

			MdNode originalResponse = getOriginalResponse(originalResponsesNode,
					String.valueOf(lastResult.getHttpResponseCode()));

			// Add the response node
			MdNode responseNode = originalResponse != null ? originalResponse.copy(1)
					: MdFactory.eINSTANCE.createMdNode();
			responsesNode.getNode().add(responseNode);
			responseNode.setDefType(HTTP_REST_RESPONSE);

			// Add output attributes
			MdNode originalContentNode = null;
			MdNode originalHeadersNode = null;
			MdNode originalRespInfosNode = null;
			if (originalResponse != null) {
				originalHeadersNode = findFirstNode(originalResponse, "com.torrimex.http.rest.headers");
				originalContentNode = findFirstNode(originalResponse, "com.torrimex.http.rest.content");
				originalRespInfosNode = findFirstNode(originalResponse, "com.torrimex.http.rest.respinfos");
			} else {
				responseNode.setAttribute("code", String.valueOf(lastResult.getHttpResponseCode()), false);
			}

			// Only the names of the result's headers and cookies are recorded.
			addHeadersAndCookiesNode(responseNode, originalHeadersNode, lastResult.getHeaders().keySet(),
					lastResult.getCookies().keySet());

			if (originalRespInfosNode != null) {
				deepCopyNode(originalRespInfosNode, responseNode);
			}

			// The response body is reversed using the result's content type and the output media
			// type selected in the bean.
			List<MdNode> xmlNamespaceNodes = addContentNode(originalContentNode, originalServerNode, responseNode,
					lastResult.getDatas(), lastResult.getContentType(),
					controler.getBean().getHttpOutputMediaType());
			for (final MdNode namespace : xmlNamespaceNodes) {
				namespace.setSubstituteContainer(originalServerNode);
				nodes.add(namespace);
			}
		}

		return nodes;
	}

	/**
	 * Walks up from the original node, collecting resource-path nodes (outermost first after
	 * reversing) and the operation; when several operations are passed, the outermost one is kept.
	 * Then it rebuilds the root, resource chain, operation, parameters and request body.
	 */
	private MdNode createMdNode(MdNode originalMdNode, InvocationInput input) {

		MdNode result = null;

		MdNode cur = originalMdNode;
		List<MdNode> originalResourceNodes = new ArrayList<>();
		MdNode originalMethodNode = null;
		MdNode originalRootNode = null;
		MdNode rootNode = null;
		while (cur.eContainer() instanceof MdNode) {
			if (cur.getDefType().equals(HTTP_REST_PATH)) {
				originalResourceNodes.add(cur);
			} else if (cur.getDefType().equals(HTTP_REST_OPERATION)) {
				originalMethodNode = cur;
			}
			cur = (MdNode) cur.eContainer();
		}
		Collections.reverse(originalResourceNodes);
		originalRootNode = cur;

		rootNode = originalRootNode.copy(1);
		// The copied root takes the original root's container as its substitute container.
		rootNode.setSubstituteContainer(originalRootNode.eContainer());

		// Only a main description root gets the REST defType, url and security, proxy, keystore
		// and truststore references; a sub-description root is left as copied.
		if (originalRootNode.getMetaDataLinkBaseRef() == originalRootNode) {
			rootNode.setDefType(HTTP_REST);
			rootNode.setRefAttribute("security", this.controler.getAuthenticationMdNode(),
					rootNode.eResource() != null);
			rootNode.setAttribute("url", input.getEndpoint(), false);
			// adding proxy node
			rootNode.setRefAttribute("proxy", this.controler.getAuthenticationProxyMdNode(),
					rootNode.eResource() != null);
			// adding keystore node to extracted node
			rootNode.setRefAttribute("keystore", this.controler.getKeyStoreMdNode(),
					rootNode.eResource() != null);
			// adding truststore node to extracted node
			rootNode.setRefAttribute("truststore", this.controler.getTrustStoreMdNode(),
					rootNode.eResource() != null);
		}

		result = rootNode;

		// Returns the deepest rebuilt resource node, or the root when none is made; the operation
		// goes under it.
		MdNode resourceNode = addResourceNodes(rootNode, originalResourceNodes, input);
		MdNode methodNode = createOrCopyNode(originalMethodNode, resourceNode, HTTP_REST_OPERATION);
		methodNode.setAttribute("method", input.getMethod(), false);

		// Without resource paths above the operation (its root is a resource path or the rest node),
		// sibling operations come from the root. Otherwise they come from the deepest original
		// resource.
		if (originalResourceNodes.isEmpty()) {
			addOtherMethodNodes(originalRootNode, resourceNode, input.getMethod());
		} else {
			addOtherMethodNodes(originalResourceNodes.get(originalResourceNodes.size() - 1), resourceNode,
					input.getMethod());
		}

		// findFirstNode returns null for a null operation, so a missing original simply creates
		// new nodes.
		MdNode originalParamsNode = findFirstNode(originalMethodNode, HTTP_REST_PARAMETERS);
		addParameterNodes(methodNode, originalParamsNode, input.getParameters());

		final String inputData = input.getInput();
		final String inputContentType = input.getInputContentType();
		final String inputMediaType = input.getMediaType();
		// A request body is only written for non-blank input with a content type.
		if (inputData != null && !inputData.trim().isEmpty() && inputContentType != null) {
			MdNode originalReqBodyNode = findFirstNode(originalMethodNode, HTTP_REST_REQUEST_BODY);
			MdNode reqBodyNode = createOrCopyNode(originalReqBodyNode, methodNode, HTTP_REST_REQUEST_BODY);
			MdNode originalContentNode = findFirstNode(originalReqBodyNode, "com.torrimex.http.rest.content");
			addContentNode(originalContentNode, originalRootNode, reqBodyNode, inputData, inputContentType,
					inputMediaType);
		}

		return result;
	}

	/**
	 * Splits the edited full path into as many segments as there were original ones, counting the
	 * '/' in each original segment to know where to cut. Example: originals ["/api", "users/{id}"]
	 * and path "/api/users/{id}": "/api" has one slash, the cut is at index 4, giving "/api", then
	 * "users/{id}".
	 */
	private MdNode addResourceNodes(MdNode rootNode, List<MdNode> originalResourceNodes, InvocationInput input) {
		List<String> originalResourcePaths = input.getResources();
		String finalResourcePath = input.getResource();
		List<String> newResourcePaths = new ArrayList<>();

		if (!originalResourcePaths.isEmpty()) {
			for (int i = 0; i < originalResourcePaths.size(); i++) {
				if (i != originalResourcePaths.size() - 1) {
					String s = originalResourcePaths.get(i);
					// count the number of '/' in s
					long count = s.chars().filter(ch -> ch == '/').count();
					int finalSlashIndex = -1;
					for (int k = 0; k <= count; k++) {
						finalSlashIndex = finalResourcePath.indexOf('/', finalSlashIndex + 1);
					}

					// No '/' left in the finalResourcePath
					if (finalSlashIndex != -1) {
						newResourcePaths.add(finalResourcePath.substring(0, finalSlashIndex));
						finalResourcePath = finalResourcePath.substring(finalSlashIndex + 1,
								finalResourcePath.length());
					} else {
						newResourcePaths.add(finalResourcePath);
						break;
					}
				} else {
					newResourcePaths.add(finalResourcePath);
				}
			}
		} else {
			// Without original resources the whole path stays one segment.
			newResourcePaths.add(finalResourcePath);
		}

		MdNode currentNode = rootNode;
		// finalResourcePath now holds only the part left after the cuts above.
		currentNode = createOrCopyResourceNodes(originalResourceNodes, currentNode, finalResourcePath,
				newResourcePaths);

		return currentNode;
	}

	/**
	 * With no original resources under a root that is itself a resource path, a single new path
	 * node is made, but only for a non-empty path. Otherwise originals are copied with their new
	 * path values. The && binds tighter, so a REST root always enters the loop; any other root is
	 * returned unchanged.
	 */
	private MdNode createOrCopyResourceNodes(List<MdNode> originalResourceNodes, MdNode currentNode,
			String finalResourcePath, List<String> newResourcePaths) {
		if (originalResourceNodes.isEmpty() && currentNode.getDefType().equals(HTTP_REST_PATH)) {
			if (finalResourcePath != null && !finalResourcePath.equals("")) {
				currentNode = createOrCopyNode(null, currentNode, HTTP_REST_PATH);
				currentNode.setAttribute("path", finalResourcePath, false);
			}
		} else {
			if ((finalResourcePath != null && !finalResourcePath.equals(""))
					&& currentNode.getDefType().equals(HTTP_REST_PATH) || currentNode.getDefType().equals(HTTP_REST)) {
				// The early break above can leave newResourcePaths shorter than the original
				// resource nodes: only that many resource nodes are made.
				for (int i = 0; i < originalResourceNodes.size() && i < newResourcePaths.size(); i++) {
					MdNode originalResourceNode = originalResourceNodes.get(i);
					currentNode = createOrCopyNode(originalResourceNode, currentNode, HTTP_REST_PATH);
					currentNode.setAttribute("path", newResourcePaths.get(i), false);
				}
			}
		}
		return currentNode;
	}

	/**
	 * Adds one header node per non-null header name and one cookie node per non-null cookie name,
	 * setting the cookieName attribute on cookies, to the copied or new headers node.
	 */
	private void addHeadersAndCookiesNode(MdNode responseNode, MdNode originalHeadersNode, Set<String> headers,
			Set<String> cookies) {
		MdNode headersNode = createOrCopyNode(originalHeadersNode, responseNode, "com.torrimex.http.rest.headers");
		for (String header : headers) {
			if (header != null) {
				MdNode headerNode = MdFactoryHelper.createMdNode("com.torrimex.http.rest.header", headersNode);
				headerNode.setName(header);
			}
		}

		for (String cookie : cookies) {
			if (cookie != null) {
				MdNode cookieNode = MdFactoryHelper.createMdNode("com.torrimex.http.rest.header.cookie", headersNode);
				cookieNode.setAttribute("cookieName", cookie, false);
				cookieNode.setName(cookie);
			}
		}

	}

	/**
	 * An exact code match always wins, and the last exact match is kept; "default" is used only
	 * when nothing matched before it. Example: with [default, 200] and code 404, the default node
	 * is returned.
	 */
	private MdNode getOriginalResponse(MdNode originalResponsesNode, String lastResultCode) {
		MdNode originalResponse = null;
		if (originalResponsesNode != null) {
			List<MdNode> originalResponses = originalResponsesNode.getNodeByCode(HTTP_REST_RESPONSE);
			if (originalResponses != null && !originalResponses.isEmpty()) {
				// search for the matching status code, else the "default" one
				for (MdNode resp : originalResponses) {
					String responseCode = readAttribute("code", resp);
					if (responseCode != null) {
						if (responseCode.equals(lastResultCode)) {
							originalResponse = resp;
						} else if (responseCode.equals("default") && originalResponse == null) {
							originalResponse = resp;
						}
					}
				}
			}
		}
		return originalResponse;
	}

	/**
	 * The namespace nodes of the original root give a URI-to-prefix map, keyed by node name. The
	 * reversed root is retyped as an XML element, and its originalType attribute is retyped to
	 * match.
	 */
	private MdNode reverseXmlNode(MdNode contentNode, MdNode originalRootNode, byte[] data) throws Exception {
		Map<String, String> prefixByURI = new HashMap<>();
		for (MdNode n : originalRootNode.getNodeByCode("com.torrimex.xml.namespace")) {
			prefixByURI.put(n.getName(), MdAttributeNativeEvaluator.readAttribute("prefix", n, null));
		}
		XmlStreamReverser helper = new XmlStreamReverser(prefixByURI);
		MdNode xmlNode = helper.reverse(contentNode, new ByteArrayInputStream(data));
		Attribute originalType = xmlNode.getAttributeByShortCode("originalType");
		xmlNode.setDefType("com.torrimex.xml.element");
		if (originalType != null)
			originalType.setDefType("com.torrimex.xml.element.originalType");
		return xmlNode;
	}

	/**
	 * The root name comes from the original content's first child, else "root". The first
	 * non-blank character picks object, array or plain value; failures are logged.
	 */
	private void reverseJsonNode(MdNode contentNode, MdNode originalContentNode, MdNode originalServerNode,
			String data) {
		MdNode json = MdFactory.eINSTANCE.createMdNode();
		String outputRootName = null;
		if (originalContentNode != null && !originalContentNode.getNode().isEmpty()) {
			outputRootName = originalContentNode.getNode().get(0).getName();
		}
		if (outputRootName == null) {
			outputRootName = "root";
		}
		json.setName(outputRootName);

		if (data.trim().startsWith("{")) {
			json.setDefType("com.torrimex.json.rootObject");
		} else if (data.trim().startsWith("[")) {
			json.setDefType("com.torrimex.json.rootArray");
		} else {
			json.setDefType("com.torrimex.json.rootValue");
		}
		contentNode.getNode().add(json);
		try {
			ReverseJsonAction.reverse(json, 3, data, true, originalServerNode);
		} catch (ExecuteException e) {
			java.util.logging.Logger.getLogger(NodeHandlerRest.class.getName()).log(Level.SEVERE,
					Messages.NodeHandlerRest_0, e);
		}
	}

	/**
	 * Does nothing unless both data and type are non-empty. Namespace nodes found by the XML
	 * reverser are moved out of the element and returned to the caller.
	 */
	private List<MdNode> addContentNode(MdNode originalContentNode, MdNode originalServerNode, MdNode parentNode,
			String inputData, String inputType, String mediaType) {

		List<MdNode> namespaceNodes = new ArrayList<>();

		if (inputData != null && !inputData.isEmpty() && inputType != null && !inputType.isEmpty()) {
			MdNode contentNode = createOrCopyNode(originalContentNode, parentNode, "com.torrimex.http.rest.content");
			/**** set the media type *****/
			contentNode.setAttribute("mediaType", mediaType, false);
			/**** set the content-type *****/
			contentNode.setAttribute("contentType", inputType, false);

			if (MimeType.JSON.getMediaType().equals(mediaType)) {

				reverseJsonNode(contentNode, originalContentNode, originalServerNode, inputData);

			} else if (MimeType.XML.getMediaType().equals(mediaType)) {

				try {
					MdNode xmlNode = reverseXmlNode(contentNode, originalServerNode, inputData.getBytes());

					// Iterates over a copy because the loop removes nodes from the same child
					// list.
					for (MdNode namespace : new ArrayList<>(xmlNode.getNodeByCode("com.torrimex.xml.namespace"))) {
						xmlNode.getNode().remove(namespace);
						namespaceNodes.add(namespace);
					}

					contentNode.getNode().add(xmlNode);
				} catch (Exception e) {
					java.util.logging.Logger.getLogger(NodeHandlerRest.class.getName()).log(Level.SEVERE,
							Messages.NodeHandlerRest_0, e);
				}

			} else if (MimeType.FORM.getMediaType().equals(mediaType)) { // FORM handling
				reverseFormNode(contentNode, inputData);
			}
		}
		return namespaceNodes;
	}

	/**
	 * Keeps only pairs with exactly one '=' and a non-empty value, and stores only the name.
	 * Example: "x=1&y=&z=2" gives x and z.
	 */
	private void reverseFormNode(MdNode contentNode, String inputData) {
		for (String s : inputData.split("&")) {
			String[] keyValue = s.split("=");
			if (keyValue.length == 2) {
				MdNode formValueNode = MdFactory.eINSTANCE.createMdNode();
				formValueNode.setDefType("com.torrimex.http.rest.formvalue");
				formValueNode.setName(keyValue[0]);
				contentNode.getNode().add(formValueNode);
			}
		}
	}

	/**
	 * Reverses fillBean's location mapping and reuses the original parameter node of the same
	 * name. The parameters node is created even when every parameter is MIME_CONTENT.
	 */
	private void addParameterNodes(MdNode methodNode, MdNode originalParamsNode, List<Parameter> queryParameters) {
		if (queryParameters != null && !queryParameters.isEmpty()) {
			MdNode paramsNode = createOrCopyNode(originalParamsNode, methodNode,
					"com.torrimex.http.rest.parameters");

			for (Parameter param : queryParameters) {
				// we don't create mimecontent parameters ! it's handle by the Input
				if (param.type == BindingType.MIME_CONTENT)
					continue;

				MdNode originalParamNode = null;
				if (originalParamsNode != null) {
					originalParamNode = originalParamsNode.getNodeByName("com.torrimex.http.rest.parameter", param.name);
				}
				MdNode paramNode = createOrCopyNode(originalParamNode, paramsNode, "com.torrimex.http.rest.parameter");
				paramNode.setName(param.name);

				String location;
				switch (param.type) {

				case HTTP_HEADER:
					location = "header";
					break;
				case HTTP_URL_ENCODED:
					location = "query";
					break;
				case HTTP_URL_REPLACEMENT:
					location = "path";
					break;
				case HTTP_COOKIE:
					location = "cookie";
					break;
				default:
					location = null;
					break;
				}

				// allowEmptyValue attribute for empty values
				if (param.allowEmptyValue != null)
					paramNode.setAttribute("allowEmptyValue", "" + param.allowEmptyValue, false);

				// Parameters with other binding types get no location attribute.
				if (location != null) {
					paramNode.setAttribute("location", location, false);
				}
			}
		}
	}

	/**
	 * The controller receives the list even when the expression fails; in that case it is empty.
	 */
	@Override
	public void refreshExistingAuthenticationMdNode(MdNode rootMdNode) {
		List<MdNode> securityNodes = new ArrayList<>();

		Collection<? extends MdNode> credentialCollection;
		try {
			credentialCollection = rootMdNode.evaluateXpathExpressionMdSet(
					"INTERNAL_AVAILABLE_SECURITY_CREDENTIALS_REF");
			if (credentialCollection != null) {
				securityNodes.addAll(credentialCollection);
			}
		} catch (XPathExpressionException e) {
			this.logger.warn("Error while retrieving security credentials", e);
		}

		this.controler.setAuthenticationMdNodes(securityNodes);

	}

	/**
	 * A matching child is preferred over the node itself; returns null for a null node or when
	 * nothing matches.
	 */
	private MdNode findFirstNode(final MdNode reversedMdNode, final String defType) {
		if (reversedMdNode == null) {
			return null;
		}
		List<MdNode> l = reversedMdNode.getNodeByCode(defType);
		if (l != null && !l.isEmpty()) {
			return l.get(0);
		} else {
			if (reversedMdNode.getDefType().equals(defType)) {
				return reversedMdNode;
			}
		}
		return null;
	}

	/**
	 * New nodes go under the parent unless a child with the same non-null name exists. In that
	 * case the node is still returned but stays unattached, keeping its copied defType. A node
	 * with a null name is always added.
	 */
	private MdNode createOrCopyNode(MdNode originalNode, MdNode newParentNode, String defType) {
		MdNode newNode = originalNode != null ? originalNode.copy(1) : MdFactory.eINSTANCE.createMdNode();
		// If a node with the same name already exists, the new node is not added.
		boolean contains = false;
		for (final MdNode n : newParentNode.getNode()) {
			if (n.getName() != null && n.getName().equals(newNode.getName())) {
				contains = true;
			}
		}

		if (!contains) {
			newParentNode.getNode().add(newNode);
			newNode.setDefType(defType);
		}

		return newNode;
	}

	/**
	 * Copies every original response whose code differs from the last result's code.
	 */
	private void addOtherResponseNodes(MdNode originalResponseNodes, MdNode newResponsesNode, String lastResultCode) {
		if (originalResponseNodes != null) {
			for (MdNode response : originalResponseNodes.getNodeByCode(HTTP_REST_RESPONSE)) {
				if (!readAttribute("code", response).equals(lastResultCode)) {
					deepCopyNode(response, newResponsesNode);
				}
			}
		}
	}

	private void addOtherMethodNodes(MdNode originalResourceNode, MdNode newResourceNode, String verb) {
		if (originalResourceNode != null) {
			for (MdNode method : originalResourceNode.getNodeByCode(HTTP_REST_OPERATION)) {
				// a missing method is GET, as in fillBean
				String methodVerb = readAttribute("method", method);
				// The verb comparison is case-sensitive.
				if (!verb.equals(methodVerb == null || methodVerb.isEmpty() ? "GET" : methodVerb)) {
					deepCopyNode(method, newResourceNode);
				}
			}
		}
	}

	/**
	 * Rebuilds the node through createOrCopyNode, then recurses over the original children into
	 * the returned node, keeping each child's defType.
	 */
	private void deepCopyNode(MdNode node, MdNode parent) {
		MdNode newNode = createOrCopyNode(node, parent, node.getDefType());
		for (MdNode child : node.getNode()) {
			deepCopyNode(child, newNode);
		}
	}
}
