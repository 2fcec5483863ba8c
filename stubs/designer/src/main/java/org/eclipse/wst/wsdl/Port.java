package org.eclipse.wst.wsdl;

import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): a port of a service. */
public class Port
{
	private final javax.wsdl.Port port;
	private final Definition definition;

	Port(javax.wsdl.Port port, Definition definition)
	{
		this.port = port;
		this.definition = definition;
	}

	public String getName()
	{
		return port.getName();
	}

	public EList<ExtensibilityElement> getEExtensibilityElements()
	{
		return definition.extensions(port.getExtensibilityElements(), null);
	}

	public Binding getEBinding()
	{
		// A new binding on every call; WST keeps one.
		return new Binding(port.getBinding(), definition);
	}
}
