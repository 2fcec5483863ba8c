package org.eclipse.wst.wsdl;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Stand-in for Eclipse WST's WSDL model (not served): a service, its ports in document order. */
public class Service
{
	private final javax.wsdl.Service service;
	private final Element element;
	private final Definition definition;

	Service(javax.wsdl.Service service, Element element, Definition definition)
	{
		this.service = service;
		this.element = element;
		this.definition = definition;
	}

	public QName getQName()
	{
		return service.getQName();
	}

	/**
	 * Each call gives a new list of new Port wrappers, not WST's live model list.
	 */
	public EList<Port> getEPorts()
	{
		EList<Port> ports = new BasicEList<>();
		NodeList elements = element.getElementsByTagNameNS(Definition.WSDL_NS, "port"); //$NON-NLS-1$
		for (int i = 0; i < elements.getLength(); i++)
		{
			ports.add(new Port(service.getPort(((Element) elements.item(i)).getAttribute("name")), definition)); //$NON-NLS-1$
		}
		return ports;
	}
}
