package org.eclipse.wst.wsdl.binding.soap;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a soap:binding. */
public class SOAPBinding extends ExtensibilityElement
{
	private final javax.wsdl.extensions.soap.SOAPBinding element;

	public SOAPBinding(javax.wsdl.extensions.soap.SOAPBinding element)
	{
		this.element = element;
	}

	public String getTransportURI()
	{
		return element.getTransportURI();
	}

	public String getStyle()
	{
		return element.getStyle();
	}
}
