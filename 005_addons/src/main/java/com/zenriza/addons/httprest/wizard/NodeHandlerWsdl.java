/*
 * Turns a reversed WSDL HTTP operation into wizard settings, and turns wizard input and the last
 * call result back into a WSDL service tree. fillBean reads the operation node and its enclosing
 * port node and fills the controller's bean with endpoint, resource path, verb, parameters,
 * headers, authentication and TLS store settings. getNewNode calls createMdNode to build a
 * service, port, operation and input subtree from the invocation input, then appends an output or
 * fault part built from the last result. The controller is the shared state: fillBean stores the
 * root and authentication nodes in it, and createMdNode reads those authentication nodes back.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.wizard.RestWizardBean.Parameter;
import com.zenriza.addons.httprest.wizard.RestWizardBean.StoreParameters;
import com.zenriza.addons.httprest.wizard.RestWizardControler.BindingType;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InputHint;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InvocationInput;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InvokeResult;
import com.zenriza.addons.json.actions.ReverseJsonAction;
import com.zenriza.addons.xml.XmlStreamReverser;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdAttributeReader;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * WSDL handler.
 *
 */
public class NodeHandlerWsdl extends AbstractNodeHandler {
	
	/**
	 * Shared wizard controller; supplies the bean, the input hint and the last invoke result, and
	 * receives the root node and the authentication nodes found here.
	 */
	RestWizardControler controler;

	public NodeHandlerWsdl(RestWizardControler controler) {
		this.controler = controler;
	}

	/**
	 * Most failures here are logged through this logger, but the JSON reverse of a response and
	 * the credential lookup log through java.util.logging instead.
	 */
	private final Logger logger = LogManager.getLogger(getClass());
	
	/* (non-Javadoc)
	 * @see com.zenriza.addons.httprest.wizard.AbstractNodeHandler#fillBean(com.torrimex.md.MdNode)
	 */
	@Override
	public void fillBean(MdNode reversedMdNode) {
		// Reads the URL parts from the reversed operation node and its container (the port); verb,
		// authentication and TLS settings also come from the container, and everything is pushed
		// into the bean only at the end.
		RestWizardBean bean = controler.getBean();
        InputHint hint = controler.getHint();
		
		// Unwrap the Web Service URL from the reversed node structure...
		MdNode containerMdNode = (MdNode)reversedMdNode.eContainer();
		// The container's address is the endpoint; a missing value becomes the empty string so the
		// slash joining below never sees null.
		String fullURIStr = readAttribute("address", containerMdNode);
        if (fullURIStr == null) {
            fullURIStr = ""; //$NON-NLS-1$
        }
        String operationName = readAttribute("address", reversedMdNode);
        if (operationName == null) {
            operationName = ""; //$NON-NLS-1$
        }
        if (fullURIStr.endsWith("/") ) { //$NON-NLS-1$
            if (operationName.startsWith("/")) { //$NON-NLS-1$
                operationName = operationName.substring(1);
            }
        } else {
            if (! operationName.startsWith("/")) { //$NON-NLS-1$
                operationName = "/"+operationName; //$NON-NLS-1$
            }
        }
		
		// Init 
		List<String[]> headers = new ArrayList<String[]>();
		// Stays null unless a MIME content part is found; when several exist, the last one's
		// content type wins.
		String mediaType = null;
		// Parse all parameters
		for(MdNode n : reversedMdNode.getNodeByCode("com.torrimex.wsdl.input")) {
			for(MdNode param : n.getNodeByCode("com.torrimex.wsdl.part")) {
				String bindingType = readAttribute("bindingType", param); //$NON-NLS-1$
				// Each input part becomes a bean parameter of its own binding type, with its value
				// looked up in the hint by part name; parts with any other binding type are
				// skipped.
				if (BindingType.HTTP_URL_ENCODED.getCode().equals(bindingType)) {
					bean.addParameter(param.getName(), hint.parameterValues.get(param.getName()),BindingType.HTTP_URL_ENCODED, true, true); //$NON-NLS-1$
				} 
				else if (BindingType.HTTP_URL_REPLACEMENT.getCode().equals(bindingType)) {
					bean.addParameter(param.getName(), hint.parameterValues.get(param.getName()),BindingType.HTTP_URL_REPLACEMENT, true, true); //$NON-NLS-1$
				} 
				else if (BindingType.MIME_CONTENT.getCode().equals(bindingType)) {
					String formContentType = readAttribute("contentType",param);
					// Only form-urlencoded MIME parts become parameters; any other MIME part, such
					// as a JSON body, only sets the media type.
					if("application/x-www-form-urlencoded".equals(formContentType)) {
						bean.addParameter(param.getName(), hint.parameterValues.get(param.getName()),BindingType.MIME_CONTENT, true, true); //$NON-NLS-1$
					}
					mediaType = formContentType;
				} 
				else if (BindingType.HTTP_HEADER.getCode().equals(bindingType)) {
					bean.addParameter(param.getName(), hint.parameterValues.get(param.getName()),BindingType.HTTP_HEADER, true, true); //$NON-NLS-1$
				} 
				else if (BindingType.HTTP_METHOD.getCode().equals(bindingType)) {
					bean.addParameter(param.getName(), hint.parameterValues.get(param.getName()),BindingType.HTTP_METHOD, true, true); //$NON-NLS-1$
				}
			}
		}

		// Headers...
		Attribute att = reversedMdNode.getAttributeByShortCode("httpHeaderProperties"); //$NON-NLS-1$
		if (att!=null) {
			String val = att.getValue();
			// Header text is split into lines and each line at its first colon: "Accept: text/xml"
			// gives {"Accept","text/xml"}, "a:b:c" gives {"a","b:c"}, and "X-Flag" gives
			// {"X-Flag",""}. StringTokenizer skips empty lines.
			StringTokenizer tokenizer = new StringTokenizer(val, "\n");
			while(tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken();
				if (token.contains(":")) { //$NON-NLS-1$
					String[] parts = token.split(":", 2); //$NON-NLS-1$
					headers.add(new String[]{parts[0].trim(), parts[1].trim()});
					continue;
				}
				headers.add( new String[]{ token.trim(), ""} ); //$NON-NLS-1$
			}
		}

		// other attributes...
		String method = readAttribute("verb",containerMdNode); //$NON-NLS-1$
		// A missing or empty verb falls back to GET.
		if (method == null || method.isEmpty()) method = "GET"; //$NON-NLS-1$
		String endPoint = fullURIStr;
		if (endPoint == null) endPoint = ""; //$NON-NLS-1$
		String resource = operationName;
		if (resource == null) resource = ""; //$NON-NLS-1$
		
		// Walks up until a node of type com.torrimex.wsdl.wsdl is found. It has no stop at the top
		// of the tree, so the handled node must lie below such a node.
		MdNode rootMdNode = reversedMdNode;
		while( ! rootMdNode.getDefType().equals("com.torrimex.wsdl.wsdl") ) rootMdNode = (MdNode)rootMdNode.eContainer(); //$NON-NLS-1$
		// The found root is stored on the controller and used to reload the list of available
		// credentials before the current ones are picked.
		controler.setRootMdNode(rootMdNode);
		refreshExistingAuthenticationMdNode(rootMdNode);
		boolean isTwitter = false;
		try {
			// Compares the name of the root's parent; if the XPath cannot be evaluated the flag
			// stays false and the port-level branch is used.
			isTwitter = rootMdNode.evaluate("../name()").equals("twitterProduct"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (XPathExpressionException e) {
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
		// In the isTwitter case the authorization references live on the WSDL root, otherwise on
		// the port; createMdNode writes them back to the same places.
		if (isTwitter) {
			// TWITTER
			att = rootMdNode.getAttributeByShortCode("httpAuthorization"); //$NON-NLS-1$
			MdNode currentSecurityNode = null;
			// A missing attribute leaves the node null, which clears the controller's current
			// selection.
			if (att != null) currentSecurityNode = (MdNode) att.getRef();
			controler.setAuthenticationMdNode(currentSecurityNode);

			att = rootMdNode.getAttributeByShortCode("httpProxyAuthorization"); //$NON-NLS-1$
			MdNode currentProxySecurityNode = null;
			if (att != null) currentProxySecurityNode = (MdNode) att.getRef();
			controler.setAuthenticationProxyMdNode(currentProxySecurityNode);
		} else {
			// NONE TWITTER
			att = containerMdNode.getAttributeByShortCode("httpAuthorization"); //$NON-NLS-1$
			MdNode currentSecurityNode = null;
			if (att != null) currentSecurityNode = (MdNode) att.getRef();
			controler.setAuthenticationMdNode(currentSecurityNode);

			att = containerMdNode.getAttributeByShortCode("httpProxyAuthorization"); //$NON-NLS-1$
			MdNode currentProxySecurityNode = null;
			if (att != null) currentProxySecurityNode = (MdNode) att.getRef();
			controler.setAuthenticationProxyMdNode(currentProxySecurityNode);
		}

		// The flag is only changed when the attribute is non-empty; Boolean.valueOf gives true
		// only for "true" in any case, so a value like "yes" sets false.
		String enableCertificateVerification = containerMdNode.getAttributeValueByShortCode("enableCertificateValidation");
		if (enableCertificateVerification != null && !enableCertificateVerification.isEmpty())
			bean.setEnableCertificateVerification(Boolean.valueOf(enableCertificateVerification));

		String enableHostnameVerification = containerMdNode.getAttributeValueByShortCode("enableHostnameValidation");
		if (enableHostnameVerification != null && !enableHostnameVerification.isEmpty())
			bean.setEnableHostnameVerification(Boolean.valueOf(enableHostnameVerification));

		// Key store settings are only set when a path is given; the type falls back to
		// KeyStore.getDefaultType(). If reading the password throws, a warning is logged and the
		// bean keeps its previous key store settings.
		String keyStorePath = containerMdNode.getAttributeValueByShortCode("keyStore");
		if (keyStorePath != null && !keyStorePath.isEmpty()) {
			try {
				String keyStoreType = containerMdNode.getAttributeValueByShortCode("keyStoreType");
				String keyStorePassword = MdAttributeReader.readAttribute("keyStorePassword", containerMdNode);
				bean.setKeyStoreParams(new StoreParameters(keyStorePath, keyStoreType != null ? keyStoreType : KeyStore.getDefaultType(), keyStorePassword));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				logger.warn( e );
			}
		}

		// Same rules as the key store: set only for a non-empty path, default type when none,
		// warning and no change when the password read fails.
		String trustStorePath = containerMdNode.getAttributeValueByShortCode("trustStore");
		if (trustStorePath != null && !trustStorePath.isEmpty()) {
			try {
				String trustStoreType = containerMdNode.getAttributeValueByShortCode("trustStoreType");
				String trustStorePassword = MdAttributeReader.readAttribute("trustStorePassword", containerMdNode);
				bean.setTrustStoreParams(new StoreParameters(trustStorePath, trustStoreType != null ? trustStoreType : KeyStore.getDefaultType(), trustStorePassword));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				logger.warn( e );
			}
		}
		
		// We set the values detected in the bean.
		bean.setHttpInputContentType(mediaType);
		bean.setHttpMethod(method);
		bean.setHttpEndpoint(endPoint);
		bean.setHttpResourcePath(resource);
		bean.getHeaders().addAll(headers);
	}

	/**
	 * Returns the first child found for the type code, or null when the lookup gives null or an
	 * empty list.
	 */
	private MdNode findFirstNode(MdNode reversedMdNode,String defType) {
		List<MdNode> l =reversedMdNode.getNodeByCode(defType);
		if (l!=null && !l.isEmpty()) return l.get(0);
		return null;
	}

	@Override
	public List<MdNode> getNewNode(MdNode originalMdNode, InvocationInput invocationInput) {

		// Returns the new service node first, followed by any namespace nodes moved out of a
		// reversed XML response.
		MdNode operationNode = null;
		List<MdNode> nodes = new ArrayList<>();
		MdNode newServiceNode = createMdNode(originalMdNode, invocationInput);
		nodes.add(newServiceNode);
		// Takes the first child of the service node as the port and its first operation child;
		// createMdNode adds the port and the operation under them.
		operationNode = newServiceNode.getNode().get(0).getNodeByCode("com.torrimex.wsdl.operation").get(0); //$NON-NLS-1$
		
		String outputName = null;
		String outputPartName = null;
		String outputRootName = null;
		InvokeResult lastResult = controler.getLastResult();
		// look for the output node
		List<MdNode> outputNodes = originalMdNode.getNodeByCode("com.torrimex.wsdl.output");
		if (outputNodes!=null && !outputNodes.isEmpty()) {
			MdNode outputNode = outputNodes.get(0);
			outputName = outputNode.getName();

			outputNodes = outputNode.getNodeByCode("com.torrimex.wsdl.part");
			if (outputNodes!=null && !outputNodes.isEmpty()) {
				MdNode outputPartNode = null;
				for(MdNode n : outputNodes) {
					if (BindingType.MIME_CONTENT.getCode().equals(readAttribute("bindingType",n))) {
						outputPartNode = n;
						break;
					}
				}
				if (outputPartNode!=null) {
					outputPartName = outputPartNode.getName();
					if (!outputPartNode.getNode().isEmpty()) {
						outputRootName = outputPartNode.getNode().get(0).getName();
					}
				}
			}
		}
		if (outputPartName==null) outputPartName = "result";
		if (outputRootName==null) outputRootName = "root";

		// Without a last result the new operation gets no output or fault node at all.
		if (lastResult != null) {
			MdNode output = MdFactory.eINSTANCE.createMdNode();
			// An error result becomes a fault node named "fault"; otherwise an output node takes
			// the original output name, which may be null.
			if (lastResult.isError()) {
				output.setDefType("com.torrimex.wsdl.fault"); //$NON-NLS-1$
				if (output.getName() == null) output.setName("fault"); // No name is set //$NON-NLS-1$
			} else {
				output.setDefType("com.torrimex.wsdl.output"); //$NON-NLS-1$
				output.setName(outputName); 
			}
			operationNode.getNode().add(output);
			MdNode res = MdFactory.eINSTANCE.createMdNode();
			res.setDefType("com.torrimex.wsdl.part"); //$NON-NLS-1$
			res.setName(outputPartName); //$NON-NLS-1$
			// The body part takes position 1; header parts then take 2, 3 and so on in map order.
			int partCount=0;
			partCount++;
			res.setPosition(BigInteger.valueOf(partCount));
			output.getNode().add(res);
			
			res.setAttribute("contentType", lastResult.getContentType(), false); //$NON-NLS-1$
			// The body tree and header parts are only built when a content type is known. The type
			// is matched by substring, JSON first: "application/json; charset=utf-8" takes the
			// JSON branch, "text/xml" the XML branch.
			if (lastResult.getContentType()!=null) {
				if (lastResult.getContentType().contains("json")) { //$NON-NLS-1$
					MdNode json = MdFactory.eINSTANCE.createMdNode();
					json.setName(outputRootName); 
					// The root kind depends on the first non-blank character: "{" gives an object,
					// "[" an array, anything else a single value; "  [1,2]" gives rootArray.
					if (lastResult.getDatas().trim().startsWith("{")) { //$NON-NLS-1$
						json.setDefType("com.torrimex.json.rootObject"); //$NON-NLS-1$
					} else if (lastResult.getDatas().trim().startsWith("[")) { //$NON-NLS-1$
						json.setDefType("com.torrimex.json.rootArray"); //$NON-NLS-1$
					} else {
						json.setDefType("com.torrimex.json.rootValue"); //$NON-NLS-1$
					}
					res.getNode().add(json);
					res.setAttribute("bindingType", "mime:content", false); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						// A failed reverse is only logged; the JSON root node stays attached to
						// the part.
						ReverseJsonAction.reverse(json,3,lastResult.getDatas(),true,originalMdNode);
					} catch (ExecuteException e) {
						java.util.logging.Logger.getLogger(NodeHandlerWsdl.class.getName()).log(Level.SEVERE, Messages.NodeHandlerWsdl_1, e);
					}
				} else if (lastResult.getContentType().contains("xml")) { //$NON-NLS-1$
					// Prefixes known anywhere in the topmost tree are passed in by namespace URI
					// (the namespace node's name), so reversed XML reuses them; a later duplicate
					// URI overwrites an earlier one.
					MdNode rootNode = originalMdNode;
					while( rootNode.eContainer() instanceof MdNode ) rootNode = (MdNode)rootNode.eContainer(); 
					Map<String,String> prefixByURI = new HashMap<String, String>();
					for(MdNode n : rootNode.getNodeByCode("com.torrimex.xml.namespace") ) { //$NON-NLS-1$
						prefixByURI.put(n.getName(), readAttribute("prefix", n)); //$NON-NLS-1$
					}

					XmlStreamReverser helper = new XmlStreamReverser(prefixByURI);
					try {
						// The text is encoded with the result's own charset. On any exception the
						// part keeps no XML child and no binding type, since both are set after
						// the reverse succeeds.
						MdNode xmlNode = helper.reverse(res, new ByteArrayInputStream(lastResult.getDatas().getBytes( lastResult.getCharset())) );
						Attribute originalType = xmlNode.getAttributeByShortCode("originalType"); //$NON-NLS-1$
						xmlNode.setDefType("com.torrimex.xml.element"); //$NON-NLS-1$
						if (originalType != null) originalType.setDefType("com.torrimex.xml.element.originalType"); //$NON-NLS-1$
						res.getNode().add(xmlNode);
						res.setAttribute("bindingType", "mime:content", false); //$NON-NLS-1$ //$NON-NLS-2$
						// move the reversed namespaces under the WSDL root node
						MdNode wsdlNode = originalMdNode;
						while( wsdlNode.eContainer() instanceof MdNode ) wsdlNode = (MdNode)wsdlNode.eContainer();

						// Iterates over a copy so that removing from the child list does not
						// disturb the loop; each namespace is detached, given the topmost node as
						// substitute container and returned with the new nodes.
						for(MdNode namespace : new ArrayList<MdNode>(xmlNode.getNodeByCode("com.torrimex.xml.namespace"))){
							xmlNode.getNode().remove(namespace);
							namespace.setSubstituteContainer(wsdlNode);
							nodes.add(namespace);                      
						}
					} catch (Exception e) {
						logger.warn("unexpected", e); //$NON-NLS-1$
					}
				} else { 
					// Any other content type is kept as a plain MIME part; types containing
					// "text/" are typed as string.
					res.setAttribute("bindingType", "mime:content", false); //$NON-NLS-1$ //$NON-NLS-2$
					if (lastResult.getContentType()!=null && lastResult.getContentType().trim().toLowerCase().contains("text/")) { //$NON-NLS-1$
						res.setAttribute("type", "string", false); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// Each non-null response header name becomes a string part bound as an HTTP
				// header.
				Map<String, List<String>> headerMap = lastResult.getHeaders();
				if (headerMap!=null) {
					for(String headerName : headerMap.keySet()) {
						if (headerName!=null) {
							MdNode header = MdFactory.eINSTANCE.createMdNode();
							header.setDefType("com.torrimex.wsdl.part");	//$NON-NLS-1$
							header.setName(headerName);
							partCount++;
							header.setPosition(BigInteger.valueOf(partCount));
							output.getNode().add(header);
							header.setAttribute("bindingType", "http:header", false);							 //$NON-NLS-1$ //$NON-NLS-2$
							header.setAttribute("type", "string", false);								 //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
		}
		return nodes;
	}


	/**
	 * Create a new Node representing the InvocationInput.
	 * @param originalMdNode original node
	 * @param input invocation input
	 * @return the new service node
	 */
	private MdNode createMdNode(MdNode originalMdNode, InvocationInput input) {
		
		// Walks up from the original node, then builds service, port, operation and input nodes,
		// reusing copies of the original nodes where they exist.
		MdNode result = null;
		MdNode originalPortNode = null;
		MdNode originalOperationNode = null;
		MdNode originalServiceNode = null;

		MdNode current = originalMdNode;
		// Stops at the WSDL root or at the topmost MdNode, whichever comes first, so current ends
		// on one of them; the port, operation and service ancestors met on the way are kept.
		while( (current.eContainer() instanceof MdNode) && !current.getDefType().equals("com.torrimex.wsdl.wsdl") ) {
			if (current.getDefType().equals("com.torrimex.wsdl.port")) originalPortNode = current; //$NON-NLS-1$
			else if (current.getDefType().equals("com.torrimex.wsdl.operation")) originalOperationNode = current; //$NON-NLS-1$
			else if (current.getDefType().equals("com.torrimex.wsdl.service")) originalServiceNode = current; //$NON-NLS-1$
			current = (MdNode)current.eContainer();
		}

		boolean isTwitter = false;
		try {
			// Same parent-name test as fillBean, here on the node where the walk stopped.
			isTwitter = current.evaluate("../name()").equals("twitterProduct");
		} catch (XPathExpressionException e) {
			logger.warn("unexpected", e); //$NON-NLS-1$
		}
		
		// 1/ create service node
		MdNode serviceNode = originalServiceNode!=null ? originalServiceNode.copy(1) : MdFactory.eINSTANCE.createMdNode();
		result = serviceNode;
		serviceNode.setDefType("com.torrimex.wsdl.service");
		serviceNode.setSubstituteContainer(current);
		
		// 2/ create port node
		MdNode portNode = originalPortNode!=null ? originalPortNode.copy(1) : MdFactory.eINSTANCE.createMdNode();
		serviceNode.getNode().add(portNode);
		portNode.setDefType("com.torrimex.wsdl.port"); //$NON-NLS-1$
		
		if (isTwitter) {
			// Writes the controller's selected credentials where fillBean reads them back; the
			// last argument is true only when the node belongs to a resource.
			current.setRefAttribute("httpAuthorization", controler.getAuthenticationMdNode(), current.eResource()!=null); //$NON-NLS-1$
			current.setRefAttribute("httpProxyAuthorization", controler.getAuthenticationProxyMdNode(), current.eResource()!=null); //$NON-NLS-1$
		} else {
			portNode.setRefAttribute("httpAuthorization", controler.getAuthenticationMdNode(), portNode.eResource()!=null); //$NON-NLS-1$
			portNode.setRefAttribute("httpProxyAuthorization", controler.getAuthenticationProxyMdNode(), portNode.eResource()!=null); //$NON-NLS-1$
		}
		
		// 2.1/ create port address attributes
		portNode.setAttribute("address", input.getEndpoint(), false); //$NON-NLS-1$
		portNode.setAttribute("protocol", "HTTP", false); //$NON-NLS-1$ //$NON-NLS-2$
		portNode.setAttribute("verb", input.getMethod(), false); //$NON-NLS-1$
		// 3/ create operation node
		MdNode operationNode = originalOperationNode!=null ? originalOperationNode.copy(1) : MdFactory.eINSTANCE.createMdNode();
		portNode.getNode().add(operationNode);
		operationNode.setDefType("com.torrimex.wsdl.operation");
		// 3.1/ create operation address attributes
		operationNode.setAttribute("address", input.getResource(), false); //$NON-NLS-1$
		// 3.2/ create http headers 
		StringBuffer headers = new StringBuffer();
		// Writes headers in the form fillBean parses: {"Accept","text/xml"} and {"X",""} give
		// "Accept:text/xml\nX:". With no headers the attribute is not set.
		for(String[] h : input.getHeaders() ) {
			if (headers.length()>0) headers.append("\n"); //$NON-NLS-1$
			headers.append(h[0]);
			headers.append(":"); //$NON-NLS-1$
			headers.append(h[1]);
		}
		if (headers.length()>0) operationNode.setAttribute("httpHeaderProperties", headers.toString(), false); //$NON-NLS-1$
		// 4/ create input datas
		MdNode originalInput = findFirstNode(originalMdNode,"com.torrimex.wsdl.input"); //$NON-NLS-1$
		// The input node copies the original first input when there is one.
		MdNode inputNode = originalInput!=null ? originalInput.copy(1) : MdFactory.eINSTANCE.createMdNode();
		operationNode.getNode().add(inputNode);
		inputNode.setDefType("com.torrimex.wsdl.input");
		// 4.1/ generate input parameters type
		for (Parameter p : input.getParameters()) {
			// look for a parameter of the same name in the original input node
			MdNode originalParam = null;
			// A parameter reuses the original part of the same name when present; its type is
			// forced to string and its binding type taken from the parameter.
			if (originalInput!=null) originalParam = originalInput.getNodeByName("com.torrimex.wsdl.part", p.name); //$NON-NLS-1$
			MdNode paramNode = originalParam!=null ? originalParam.copy(1) : MdFactory.eINSTANCE.createMdNode();
			inputNode.getNode().add(paramNode);
			paramNode.setDefType("com.torrimex.wsdl.part");
			paramNode.setName(p.name);
			paramNode.setAttribute("type", "string", false); //$NON-NLS-1$ //$NON-NLS-2$
			paramNode.setAttribute("bindingType", p.type.getCode(), false); //$NON-NLS-1$
			// MIME parameters are marked form-urlencoded, the content type fillBean requires to
			// read them back as parameters.
			if (BindingType.MIME_CONTENT == p.type ) {
				 // We make explicit the fact that the content type is form URLencoded
    			paramNode.setAttribute("contentType", "application/x-www-form-urlencoded", false);    			 //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// 4.2/ generate input MD tree from JSON or XML content
		if ( input.input != null && !input.input.trim().isEmpty() ) {
			MdNode node = MdFactory.eINSTANCE.createMdNode();
			node.setDefType("com.torrimex.wsdl.part");	//$NON-NLS-1$
			if (originalInput!=null) {
				boolean nameSet = false;
				// look for the attribute bindingType="mime:content"
				for(MdNode n : originalInput.getNode()) {
					if (BindingType.MIME_CONTENT.getCode().equals( readAttribute("bindingType",n))) { //$NON-NLS-1$
						node.setName(n.getName());
						nameSet = true;
						break;
					}
				}
				if (!nameSet) node.setName("content"); //$NON-NLS-1$
			}
			if (node.getName()==null || node.getName().isEmpty()) node.setName("content"); //$NON-NLS-1$
			inputNode.getNode().add(node);
			String mimeType = input.getInputContentType();
			// With no content type the body part is added bare, with neither binding type nor
			// content tree.
			if (mimeType!=null ) {
				// mark the part as MIME content with its content type
				node.setAttribute("bindingType", BindingType.MIME_CONTENT.getCode(), false); //$NON-NLS-1$
				node.setAttribute("contentType", mimeType, false); //$NON-NLS-1$					
				// Suffix matching: "application/xml" and "application/soap+xml" match, but a type
				// with trailing parameters such as "text/xml; charset=utf-8" matches neither
				// branch.
				if ( mimeType.endsWith("/xml") || mimeType.endsWith("+xml") ) { //$NON-NLS-1$ //$NON-NLS-2$
					// XML content -> reuse the known namespace prefixes
					MdNode rootNode = originalMdNode;
					while( rootNode.eContainer() instanceof MdNode ) rootNode = (MdNode)rootNode.eContainer(); 
					Map<String,String> prefixByURI = new HashMap<String, String>();
					for(MdNode n : rootNode.getNodeByCode("com.torrimex.xml.namespace") ) { //$NON-NLS-1$
						prefixByURI.put(n.getName(), readAttribute("prefix", n)); //$NON-NLS-1$
					}
					
					XmlStreamReverser helper = new XmlStreamReverser(prefixByURI);
					try {
						// The request text is encoded with the platform default charset; on
						// failure the part is left without an XML child and a warning is logged.
						MdNode xmlNode = helper.reverse(node, new ByteArrayInputStream(input.input.getBytes()));
						xmlNode.setDefType("com.torrimex.xml.element"); //$NON-NLS-1$
						Attribute originalType = xmlNode.getAttributeByShortCode("originalType"); //$NON-NLS-1$
						if (originalType != null) originalType.setDefType("com.torrimex.xml.element.originalType"); //$NON-NLS-1$
						node.getNode().add(xmlNode);
					} catch (Exception e) {
						logger.warn("Error while reversing XML content",e); //$NON-NLS-1$
					}
					
				} else if ( mimeType.endsWith("/json") || mimeType.endsWith("+json") ) { //$NON-NLS-1$ //$NON-NLS-2$
					MdNode json = MdFactory.eINSTANCE.createMdNode();
					if (input.input.trim().startsWith("{")) { //$NON-NLS-1$
						json.setDefType("com.torrimex.json.rootObject"); //$NON-NLS-1$
					} else if (input.input.trim().startsWith("[")) { //$NON-NLS-1$
						json.setDefType("com.torrimex.json.rootArray"); //$NON-NLS-1$
					} else {
						json.setDefType("com.torrimex.json.rootValue"); //$NON-NLS-1$
					}
					// The request's JSON root is always named "result", unlike the response root,
					// which reuses the original name.
					json.setName("result"); //$NON-NLS-1$ 
					node.getNode().add(json);
					try {
						// Unlike the response path, no original node is passed to the JSON reverse
						// here.
						ReverseJsonAction.reverse(json,3,input.input,true);
					} catch (ExecuteException e) {
						logger.warn("Error while reversing JSON content",e); //$NON-NLS-1$
					}
				}
			}
		}
		return result;
	}

	/**
     * Initialize the authentication control
     * @param rootMdNode
     */
	@Override
    public void refreshExistingAuthenticationMdNode(MdNode rootMdNode) {
        // On an XPath failure the error is logged and an empty list is still set, so the
        // controller receives a list even then.
        List<MdNode> securityNodes = new ArrayList<MdNode>();
        try {
			Collection<? extends MdNode> credentialCollection = rootMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_SECURITY_CREDENTIALS_REF"); //$NON-NLS-1$
            if (credentialCollection != null) securityNodes.addAll(credentialCollection);
        } catch (XPathExpressionException e) {
            java.util.logging.Logger.getLogger(NodeHandlerWsdl.class.getName()).log(Level.SEVERE, Messages.NodeHandlerWsdl_0, e);
        }
        controler.setAuthenticationMdNodes(securityNodes);
    }
}
