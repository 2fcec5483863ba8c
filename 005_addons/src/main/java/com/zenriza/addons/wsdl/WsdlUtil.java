/*
 * Turns a WSDL document into a tree of metadata nodes, loading it through EMF with every http and
 * https read routed through a handler built from a security node. reverse loads the definition and
 * registers each inline schema's namespaces on a copy of the root. It then walks services, ports,
 * binding operations, inputs, outputs and faults, adding a node for each. For every message part,
 * reverseMessage adds a node and reverses its element or type through XmlUtil, then reverseTypes
 * marks it with the binding extension that refers to it. The schemaPerNamespace map built in
 * reverse is handed to every reverseMessage call.
 */
package com.zenriza.addons.wsdl;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.xml.XmlUtil;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.wsdl.BindingOutput;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIHandler;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.wst.wsdl.Binding;
import org.eclipse.wst.wsdl.BindingFault;
import org.eclipse.wst.wsdl.BindingInput;
import org.eclipse.wst.wsdl.BindingOperation;
import org.eclipse.wst.wsdl.Definition;
import org.eclipse.wst.wsdl.ExtensibilityElement;
import org.eclipse.wst.wsdl.Message;
import org.eclipse.wst.wsdl.Part;
import org.eclipse.wst.wsdl.Port;
import org.eclipse.wst.wsdl.Service;
import org.eclipse.wst.wsdl.WSDLPackage;
import org.eclipse.wst.wsdl.XSDSchemaExtensibilityElement;
import org.eclipse.wst.wsdl.binding.http.HTTPAddress;
import org.eclipse.wst.wsdl.binding.http.HTTPBinding;
import org.eclipse.wst.wsdl.binding.http.HTTPOperation;
import org.eclipse.wst.wsdl.binding.http.HTTPUrlEncoded;
import org.eclipse.wst.wsdl.binding.http.HTTPUrlReplacement;
import org.eclipse.wst.wsdl.binding.mime.MIMEContent;
import org.eclipse.wst.wsdl.binding.mime.MIMEMimeXml;
import org.eclipse.wst.wsdl.binding.mime.MIMEMultipartRelated;
import org.eclipse.wst.wsdl.binding.soap.SOAPAddress;
import org.eclipse.wst.wsdl.binding.soap.SOAPBinding;
import org.eclipse.wst.wsdl.binding.soap.SOAPBody;
import org.eclipse.wst.wsdl.binding.soap.SOAPHeader;
import org.eclipse.wst.wsdl.binding.soap.SOAPOperation;
import org.eclipse.wst.wsdl.internal.util.WSDLResourceFactoryImpl;
import org.eclipse.wst.wsdl.util.WSDLResourceImpl;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDConcreteComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDSimpleTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;

/**
 * Stateless: every method is static and shares data only through its arguments.
 */
public class WsdlUtil {
	static final String GET = "GET";

	/**
	 * Elements are checked in list order, and each match calls setAttribute for bindingType again,
	 * so the last matching element makes the final call. SOAP bodies match the part by object
	 * identity. Headers, MIME content and MIME XML match it by part name. Headers and MIME content
	 * that name no part apply to every part. Example: a header naming part "auth" marks only the
	 * part named auth as soap:header.
	 */
	private static void reverseTypes(Part part, List<ExtensibilityElement> list, MdNode mdPart) {
		Set<ExtensibilityElement> processed = new HashSet<>();
		for (ExtensibilityElement ee : list) {
			if (ee instanceof SOAPBody) {
				// if there are no parts specified, then they all are
				if (((SOAPBody) ee).getParts() == null || ((SOAPBody) ee).getParts().size() == 0) {
					// An empty body list only sets bindingType; namespace, encoding style and use
					// are copied only when the part is listed explicitly.
					mdPart.setAttribute("bindingType", "soap:body", false);
				} else {
					for (Object obj : ((SOAPBody) ee).getParts()) {
						Part bodyPart = (Part) obj;
						if (bodyPart == part) {
							mdPart.setAttribute("bindingType", "soap:body", false);
							mdPart.setAttribute("namespaceURI", ((SOAPBody) ee).getNamespaceURI(), false);
							// Each encoding style is written to the same attribute key, one call
							// per style.
							for (String str : ((SOAPBody) ee).getEncodingStyles()) {
								mdPart.setAttribute("encodingStyle", str, false);
							}
							mdPart.setAttribute("use", ((SOAPBody) ee).getUse(), false);
						}
					}
				}
			} else if (ee instanceof SOAPHeader) {
				if (((SOAPHeader) ee).getPart() != null) {
					if (((SOAPHeader) ee).getPart().equals(part.getName())) {
						mdPart.setAttribute("bindingType", "soap:header", false);
					}
				} else {
					mdPart.setAttribute("bindingType", "soap:header", false);
				}
			} else if (ee instanceof HTTPUrlEncoded) {
				mdPart.setAttribute("bindingType", "http:urlEncoded", false);
			} else if (ee instanceof HTTPUrlReplacement) {
				mdPart.setAttribute("bindingType", "http:urlReplacement", false);
			} else if (ee instanceof MIMEContent) {
				if (((MIMEContent) ee).getPart() != null) {
					if (((MIMEContent) ee).getPart().equals(part.getName())) {
						mdPart.setAttribute("bindingType", "mime:content", false);
						// get the content type
						if (((MIMEContent) ee).getType() != null) {
							mdPart.setAttribute("contentType", ((MIMEContent) ee).getType(), false);
						}
					}
				} else {
					mdPart.setAttribute("bindingType", "mime:content", false);
					// get the content type
					if (((MIMEContent) ee).getType() != null) {
						mdPart.setAttribute("contentType", ((MIMEContent) ee).getType(), false);
					}
				}
			} else if (ee instanceof MIMEMimeXml) {
				// A MIME XML element without a part name marks nothing, unlike MIME content.
				if (((MIMEMimeXml) ee).getPart() != null) {
					if (((MIMEMimeXml) ee).getPart().equals(part.getName())) {
						mdPart.setAttribute("bindingType", "mime:mimeXml", false);
					}
				}
			} else if (ee instanceof MIMEMultipartRelated) {
				// related parts are not handled
			}
		}
	}

	/**
	 * Adds a node of type codePart under parent for each part of message, or, when part is
	 * non-null, only for the part object identical to it. A null message adds nothing. The list
	 * holds the binding extensibility elements used to set each part's binding attributes.
	 */
	public static void reverseMessage(Message message, MdNode parent, List<ExtensibilityElement> list, String targetNamespace, String codePart, Part part, HashMap<String, XSDSchema> schemaPerNamespace) {
		if (message != null) {
			for (Object candidate : message.getEParts()) {
				if (part == null || candidate == part) {
					final Part messagePart = (Part) candidate;
					// Element parts use their element declaration. Type parts fall back to their
					// type only when it is complex, so a simple-typed part leaves
					// elementDeclaration null.
					XSDConcreteComponent elementDeclaration = ((Part) candidate).getElementDeclaration();
					if (elementDeclaration == null) {
						XSDTypeDefinition typeDefinition = ((Part) candidate).getTypeDefinition();
						if (typeDefinition instanceof XSDComplexTypeDefinition) {
							elementDeclaration = typeDefinition;
						}
					}

					MdNode mdPart = MdFactoryHelper.createMdNode(codePart);
					mdPart.setName(((Part) candidate).getName());
					parent.getNode().add(mdPart);
					// Records the part's type definition first; the branches below may replace it
					// with the first type found inside it.
					XmlUtil.setOriginalType(mdPart, ((Part) candidate).getTypeDefinition());
					MdNode mdElement = XmlUtil.reverseConcreteElement(mdPart, elementDeclaration, 0, targetNamespace, new HashMap<>(), 1, true, schemaPerNamespace);
					// update part information
					reverseTypes(messagePart, list, mdPart);
					// There are three outcomes. A separate node comes back and is hung under the
					// part. Or the part node itself comes back and a type name is derived for it.
					// Or null comes back, and only a simple part type then gives a type name.
					if (mdElement != null) {
						if (mdElement != mdPart) {
							mdPart.getNode().add(mdElement);
						} else {
							// For a complex type returned as the part node, the first type found
							// by XmlUtil becomes the original type, and its name becomes the type
							// attribute only when that type is simple.
							if (elementDeclaration instanceof XSDComplexTypeDefinition) {
								XSDTypeDefinition firstType = XmlUtil.getFirstXSDTypeDefinition((XSDComplexTypeDefinition) elementDeclaration);
								if (firstType instanceof XSDSimpleTypeDefinition) {
									mdPart.setAttribute("type", firstType.getName(), false);
								}
								XmlUtil.setOriginalType(mdPart, firstType);
							} else {
								XSDTypeDefinition partType = ((Part) candidate).getTypeDefinition();
								if (partType instanceof XSDSimpleTypeDefinition) {
									// The type attribute takes the name of the first type from
									// XmlUtil, while the original type stays the part's own simple
									// type.
									XSDTypeDefinition firstType = XmlUtil.getFirstXSDTypeDefinition(partType);
									mdPart.setAttribute("type", firstType.getName(), false);
									XmlUtil.setOriginalType(mdPart, partType);
								}
							}
						}
					} else {
						XSDTypeDefinition partType = ((Part) candidate).getTypeDefinition();
						if (partType instanceof XSDSimpleTypeDefinition) {
							XSDTypeDefinition firstType = XmlUtil.getFirstXSDTypeDefinition(partType);
							mdPart.setAttribute("type", firstType.getName(), false);
							XmlUtil.setOriginalType(mdPart, partType);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds the tree on a copy of root and returns that copy, not root. The monitor must be
	 * non-null since it is used before anything loads. Failures while reading the document or
	 * evaluating XPath surface as the declared exceptions.
	 */
	public static MdNode reverse(String wsdlURI, String rootName, MdNode root, MdNode securityNode, IProgressMonitor monitor)
			throws IOException, URISyntaxException, XPathExpressionException {
		XmlUtil.initNamespace(root);
		monitor.beginTask(Messages.WsdlUtil_0, IProgressMonitor.UNKNOWN);
		// create a copy
		MdNode result = root.copy(0);
		// The copy is given root's container as a substitute instead of being added to it.
		result.setSubstituteContainer(root.eContainer());

		URI uri = XmlUtil.getURI(wsdlURI);
		ResourceSet resourceSet = new ResourceSetImpl();
		// Every http or https URI the resource set resolves goes through the one handler built
		// from securityNode in the initializer below; other schemes use the default handlers.
		resourceSet.setURIConverter(new ExtensibleURIConverterImpl() {
			private SecurizedHttpURIHandler securedURIHandler;

			{
				securedURIHandler = new SecurizedHttpURIHandler(securityNode);
			}

			@Override
			public URIHandler getURIHandler(URI uri) {
				// A URI with no scheme fails both tests and falls back to the default handlers.
				if ("http".equalsIgnoreCase(uri.scheme()) || "https".equalsIgnoreCase(uri.scheme())) {
					return securedURIHandler;
				}
				return super.getURIHandler(uri);
			}
		});
		WSDLResourceFactoryImpl wsdlFactory = new WSDLResourceFactoryImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("wsdl", wsdlFactory);
		// The null key covers URIs with no file extension, such as an endpoint followed by a
		// query, so they also load as WSDL.
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(null, wsdlFactory);
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
		resourceSet.getPackageRegistry().put("http://schemas.xmlsoap.org/wsdl/", WSDLPackage.eINSTANCE);
		resourceSet.getPackageRegistry().put(null, WSDLPackage.eINSTANCE);
		resourceSet.getResourceFactoryRegistry().getContentTypeToFactoryMap().put("wsdl", wsdlFactory);
		// The resource is created with the wsdl content type first, then loaded on demand by
		// getResource with the same URI.
		resourceSet.createResource(uri, "wsdl");
		WSDLResourceImpl wsdlMainResource = (WSDLResourceImpl) resourceSet.getResource(uri, true);

		Definition def = (Definition) wsdlMainResource.getContents().get(0);
		String targetNamespace = def.getTargetNamespace();

		// handle the schemas
		Set<XSDSchema> set = new HashSet<>();
		HashMap<String, XSDSchema> schemaPerNamespace = new HashMap<>();
		if (def.getTypes() != null) {
			for (Object ext : def.getTypes().getExtensibilityElements()) {
				if (ext instanceof XSDSchemaExtensibilityElement) {
					XSDSchema xsdSchema = ((XSDSchemaExtensibilityElement) ext).getSchema();
					// first compute the real root name
					XmlUtil.getRootElementName(xsdSchema, new ArrayList<String>(), new HashSet<>());
					// A schema object seen twice is reversed only once. Two different schemas with
					// the same target namespace are both reversed, and the later one replaces the
					// earlier in schemaPerNamespace.
					if (!set.contains(xsdSchema)) {
						// first ,add the namespace and the rest will only be prefix
						XmlUtil.reverseNameSpace(xsdSchema, result);
						set.add(xsdSchema);
						// Schemas with no target namespace are still reversed but cannot be found
						// through the map.
						if (xsdSchema.getTargetNamespace() != null) {
							schemaPerNamespace.put(xsdSchema.getTargetNamespace(), xsdSchema);
						}
					}
				}
			}
		}
		// set the targetNamespace
		result.setAttribute("targetNamespace", targetNamespace, false);

		if (def != null) {
			// Each service, port and operation reports one unit of work, and beginTask resets the
			// total at each level.
			monitor.beginTask("service", def.getEServices().size());
			for (Object serviceObject : def.getEServices()) {
				Service service = (Service) serviceObject;
				monitor.subTask(service.getQName().getLocalPart());
				monitor.internalWorked(1);
				MdNode mdService = MdFactoryHelper.createMdNode("com.torrimex.wsdl.service");
				mdService.setName(service.getQName().getLocalPart());
				result.getNode().add(mdService);
				monitor.beginTask("port", service.getEPorts().size());
				for (Object portObject : service.getEPorts()) {
					Port port = (Port) portObject;
					MdNode mdPort = MdFactoryHelper.createMdNode("com.torrimex.wsdl.port");
					// When securityNode is given, every port refers to the same node used to
					// authorize loading the document.
					if (securityNode != null) {
						mdPort.setRefAttribute("httpAuthorization", securityNode, false);
					}
					mdPort.setName(port.getName());
					monitor.subTask(port.getName());
					monitor.internalWorked(1);
					mdService.getNode().add(mdPort);
					// full info of the port
					for (Object extElement : port.getEExtensibilityElements()) {
						// A port carrying both address kinds keeps the values from whichever
						// element comes last.
						if (extElement instanceof SOAPAddress) {
							SOAPAddress soapAddress = (SOAPAddress) extElement;
							mdPort.setAttribute("address", soapAddress.getLocationURI(), false);
							mdPort.setAttribute("protocol", "SOAP", false);
						} else if (extElement instanceof HTTPAddress) {
							HTTPAddress httpAddress = (HTTPAddress) extElement;
							mdPort.setAttribute("address", httpAddress.getLocationURI(), false);
							mdPort.setAttribute("protocol", "HTTP", false);
						}
					}
					port.getEBinding().getEPortType();
					// this maybe a SOAP or HTTP Binding
					Binding b = port.getEBinding();
					// SOAP bindings set transport and style, while HTTP bindings set the verb.
					for (Object extElement : b.getEExtensibilityElements()) {
						if (extElement instanceof SOAPBinding) {
							SOAPBinding soap = (SOAPBinding) extElement;
							mdPort.setAttribute("transportURI", soap.getTransportURI(), false);
							mdPort.setAttribute("style", soap.getStyle(), false);
						} else if (extElement instanceof HTTPBinding) {
							HTTPBinding http = (HTTPBinding) extElement;
							mdPort.setAttribute("verb", http.getVerb(), false);
						}
					}
					monitor.beginTask("operation", b.getEBindingOperations().size());
					for (Object bindingOperationObject : b.getEBindingOperations()) {
						BindingOperation bo = (BindingOperation) bindingOperationObject;
						MdNode mdOperation = MdFactoryHelper.createMdNode("com.torrimex.wsdl.operation");
						mdPort.getNode().add(mdOperation);
						mdOperation.setName(bo.getName());
						monitor.subTask(bo.getName());
						monitor.internalWorked(1);

						// Input
						boolean isSoap = false; // exception
						if (bo.getEBindingInput() != null) {
							BindingInput bin = bo.getEBindingInput();
							MdNode mdInput = MdFactoryHelper.createMdNode("com.torrimex.wsdl.input");
							mdOperation.getNode().add(mdInput);
							// Body parts of the input message are reversed with part null, so
							// every part gets a node.
							if (bo.getEBindingInput().getEInput() != null) {
								reverseMessage(bo.getEBindingInput().getEInput().getEMessage(), mdInput, bin.getExtensibilityElements(), targetNamespace,
										"com.torrimex.wsdl.part", null, schemaPerNamespace);
							}
							// reverse any special protocols
							EList list = bo.getEBindingInput().getEExtensibilityElements();
							// Only SOAP headers add nodes here. Each header adds, under the same
							// input node, the single part it names from its own message, typed as
							// a header part. It is reversed against the input's extensibility
							// elements, so reverseTypes can mark it soap:header.
							for (Object inputExt : list) {
								if (inputExt instanceof HTTPUrlEncoded) {
									// not much to do here
								} else if (inputExt instanceof SOAPBody) {
									// not much to do here
								} else if (inputExt instanceof MIMEContent) {
									// not much to do here
								} else if (inputExt instanceof SOAPHeader) {
									SOAPHeader header = (SOAPHeader) inputExt;
									reverseMessage(header.getEMessage(), mdInput, bin.getExtensibilityElements(), targetNamespace, "com.torrimex.wsdl.headerPart",
											header.getEPart(), schemaPerNamespace);
								}
							}
						}
						// Output
						if (bo.getEBindingOutput() != null) {
							// Only the output message's parts are added here; output header
							// elements add no nodes.
							BindingOutput bout = bo.getEBindingOutput();
							MdNode mdOutput = MdFactoryHelper.createMdNode("com.torrimex.wsdl.output");
							mdOperation.getNode().add(mdOutput);
							if (bo.getEBindingOutput().getEOutput() != null) {
								reverseMessage(bo.getEBindingOutput().getEOutput().getEMessage(), mdOutput, bout.getExtensibilityElements(), targetNamespace,
										"com.torrimex.wsdl.part", null, schemaPerNamespace);
							}
						}

						// get extension element
						for (Object opExt : bo.getEExtensibilityElements()) {
							// An HTTP operation's location becomes the operation address. A SOAP
							// operation sets style and action and flags the operation as SOAP.
							if (opExt instanceof HTTPOperation) {
								// not much info here as well, the address is a fragment of the existing address
								HTTPOperation httpOperation = (HTTPOperation) opExt;
								httpOperation.getLocationURI();
								mdOperation.setAttribute("address", httpOperation.getLocationURI(), false);
							} else if (opExt instanceof SOAPOperation) {
								isSoap = true;
								SOAPOperation soapOperation = (SOAPOperation) opExt;
								mdOperation.setAttribute("style", soapOperation.getStyle(), false);
								mdOperation.setAttribute("actionURI", soapOperation.getSoapActionURI(), false);
							}
						}
						// handle faults
						if (bo.getEBindingFaults().size() > 0) {
							// Each declared fault becomes a fault node named after the binding
							// fault, holding every part of its message.
							for (Object faultObject : bo.getEBindingFaults()) {
								BindingFault fault = (BindingFault) faultObject;
								MdNode mdFault = MdFactoryHelper.createMdNode("com.torrimex.wsdl.fault");
								mdOperation.getNode().add(mdFault);
								mdFault.setName(fault.getName());
								reverseMessage(fault.getEFault().getEMessage(), mdFault, fault.getExtensibilityElements(), targetNamespace, "com.torrimex.wsdl.part", null,
										schemaPerNamespace);
							}
						}
						// the semantic of SOAPFault is based on http://schemas.xmlsoap.org/soap/envelope/
						if (isSoap) {
							// For each SOAP operation, a fault named StandardFault is added after
							// any declared faults. It has one part holding the string elements
							// faultcode, faultstring and faultactor.
							MdNode mdFault = MdFactoryHelper.createMdNode("com.torrimex.wsdl.fault");
							mdOperation.getNode().add(mdFault);
							mdFault.setName("StandardFault");
							MdNode mdPart = MdFactoryHelper.createMdNode("com.torrimex.wsdl.part");
							mdFault.getNode().add(mdPart);
							mdPart.setName("fault");
							MdNode mdElt = MdFactoryHelper.createMdNode("com.torrimex.xml.element");
							mdPart.getNode().add(mdElt);
							mdElt.setName("faultcode");
							mdElt.setAttribute("type", "string", false);
							mdElt = MdFactoryHelper.createMdNode("com.torrimex.xml.element");
							mdPart.getNode().add(mdElt);
							mdElt.setName("faultstring");
							mdElt.setAttribute("type", "string", false);
							mdElt = MdFactoryHelper.createMdNode("com.torrimex.xml.element");
							mdPart.getNode().add(mdElt);
							mdElt.setName("faultactor");
							mdElt.setAttribute("type", "string", false);
						}
					}

				}

			}

		}
		XmlUtil.end();
		return result;
	}
}
