package org.eclipse.wst.wsdl;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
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
import org.eclipse.xsd.XSDFactory;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.impl.XSDSchemaImpl;
import org.eclipse.xsd.util.XSDConstants;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Eclipse WST's WSDL model (not served): a WSDL definition, read by wsdl4j. Its
 * services and ports come in document order; each message and part of wsdl4j has one model
 * object here, so that they compare by identity. The schemas of its types are XSD models held by the
 * WSDL resource; parts resolve their elements and types in them (XML Schema's built-in types in
 * the schema for schemas).
 */
public class Definition extends MinimalEObjectImpl.Container
{
	static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/"; //$NON-NLS-1$

	private final javax.wsdl.Definition definition;
	private final Element element;
	private final Map<Object, Object> models = new IdentityHashMap<>();
	private final List<XSDSchema> schemas = new ArrayList<>();
	private Types types;

	/** Reads the definition's schemas into XSD models that the resource holds. */
	public Definition(javax.wsdl.Definition definition, Element element, Resource resource)
	{
		this.definition = definition;
		this.element = element;
		if (definition.getTypes() == null)
		{
			return;
		}
		EList<ExtensibilityElement> schemaElements = new BasicEList<>();
		for (Object e : definition.getTypes().getExtensibilityElements())
		{
			if (e instanceof javax.wsdl.extensions.schema.Schema)
			{
				Element schemaElement = ((javax.wsdl.extensions.schema.Schema) e).getElement();
				XSDSchema schema = XSDFactory.eINSTANCE.createXSDSchema();
				schema.setSchemaLocation(resource.getURI().toString());
				resource.getContents().add(schema);
				schema.setElement(schemaElement);
				schemas.add(schema);
				schemaElements.add(new XSDSchemaExtensibilityElement(schema));
			}
		}
		types = new Types(schemaElements);
	}

	public String getTargetNamespace()
	{
		return definition.getTargetNamespace();
	}

	/** The types, or null when the definition has none. */
	public Types getTypes()
	{
		return types;
	}

	public EList<Service> getEServices()
	{
		EList<Service> services = new BasicEList<>();
		NodeList elements = element.getElementsByTagNameNS(WSDL_NS, "service"); //$NON-NLS-1$
		for (int i = 0; i < elements.getLength(); i++)
		{
			Element e = (Element) elements.item(i);
			// New service objects on every call; WST returns the same contained ones.
			services.add(new Service(definition.getService(new QName(getTargetNamespace(), e.getAttribute("name"))), e, this)); //$NON-NLS-1$
		}
		return services;
	}

	/** The one model object of a wsdl4j message (null for null). */
	Message message(javax.wsdl.Message message)
	{
		return message == null ? null : (Message) models.computeIfAbsent(message, m -> new Message(message, this));
	}

	/** The one model object of a wsdl4j part (null for null). */
	Part part(javax.wsdl.Part part)
	{
		return part == null ? null : (Part) models.computeIfAbsent(part, p -> new Part(part, this));
	}

	/** The element declaration (or type definition) of that name; unresolved (no container) when no schema has it. */
	XSDNamedComponent resolve(QName name, boolean elementDeclaration)
	{
		List<XSDSchema> candidates = XSDConstants.isSchemaForSchemaNamespace(name.getNamespaceURI()) || schemas.isEmpty()
				? List.of(XSDSchemaImpl.getSchemaForSchema(XSDConstants.SCHEMA_FOR_SCHEMA_URI_2001)) : schemas;
		XSDNamedComponent component = null;
		for (XSDSchema schema : candidates)
		{
			component = elementDeclaration ? schema.resolveElementDeclaration(name.getNamespaceURI(), name.getLocalPart())
					: schema.resolveTypeDefinition(name.getNamespaceURI(), name.getLocalPart());
			if (component.getContainer() != null)
			{
				break;
			}
		}
		return component;
	}

	/**
	 * The model objects of the SOAP 1.1, HTTP and MIME binding extensions among wsdl4j's; the body
	 * parts are those of the message (of a binding input or output).
	 */
	EList<ExtensibilityElement> extensions(List<?> elements, javax.wsdl.Message message)
	{
		EList<ExtensibilityElement> result = new BasicEList<>();
		for (Object e : elements)
		{
			ExtensibilityElement model = null;
			if (e instanceof javax.wsdl.extensions.soap.SOAPAddress)
			{
				model = new SOAPAddress((javax.wsdl.extensions.soap.SOAPAddress) e);
			}
			else if (e instanceof javax.wsdl.extensions.soap.SOAPBinding)
			{
				model = new SOAPBinding((javax.wsdl.extensions.soap.SOAPBinding) e);
			}
			else if (e instanceof javax.wsdl.extensions.soap.SOAPOperation)
			{
				model = new SOAPOperation((javax.wsdl.extensions.soap.SOAPOperation) e);
			}
			else if (e instanceof javax.wsdl.extensions.soap.SOAPBody)
			{
				javax.wsdl.extensions.soap.SOAPBody body = (javax.wsdl.extensions.soap.SOAPBody) e;
				List<Part> parts = new ArrayList<>();
				for (Object name : body.getParts() == null || message == null ? List.of() : body.getParts())
				{
					parts.add(part(message.getPart((String) name)));
				}
				model = new SOAPBody(body, parts);
			}
			else if (e instanceof javax.wsdl.extensions.soap.SOAPHeader)
			{
				javax.wsdl.extensions.soap.SOAPHeader header = (javax.wsdl.extensions.soap.SOAPHeader) e;
				javax.wsdl.Message headerMessage = header.getMessage() == null ? null : definition.getMessage(header.getMessage());
				model = new SOAPHeader(header, message(headerMessage),
						headerMessage == null || header.getPart() == null ? null : part(headerMessage.getPart(header.getPart())));
			}
			else if (e instanceof javax.wsdl.extensions.http.HTTPAddress)
			{
				model = new HTTPAddress((javax.wsdl.extensions.http.HTTPAddress) e);
			}
			else if (e instanceof javax.wsdl.extensions.http.HTTPBinding)
			{
				model = new HTTPBinding((javax.wsdl.extensions.http.HTTPBinding) e);
			}
			else if (e instanceof javax.wsdl.extensions.http.HTTPOperation)
			{
				model = new HTTPOperation((javax.wsdl.extensions.http.HTTPOperation) e);
			}
			else if (e instanceof javax.wsdl.extensions.http.HTTPUrlEncoded)
			{
				model = new HTTPUrlEncoded();
			}
			else if (e instanceof javax.wsdl.extensions.http.HTTPUrlReplacement)
			{
				model = new HTTPUrlReplacement();
			}
			else if (e instanceof javax.wsdl.extensions.mime.MIMEContent)
			{
				model = new MIMEContent((javax.wsdl.extensions.mime.MIMEContent) e);
			}
			else if (e instanceof javax.wsdl.extensions.mime.MIMEMimeXml)
			{
				model = new MIMEMimeXml((javax.wsdl.extensions.mime.MIMEMimeXml) e);
			}
			else if (e instanceof javax.wsdl.extensions.mime.MIMEMultipartRelated)
			{
				// The wsdl4j element's MIME parts are not carried over.
				model = new MIMEMultipartRelated();
			}
			// Other extension elements are dropped, while WST keeps them as unknown extensibility
			// elements.
			if (model != null)
			{
				result.add(model);
			}
		}
		return result;
	}
}
