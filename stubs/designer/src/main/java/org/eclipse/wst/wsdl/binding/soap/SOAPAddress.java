package org.eclipse.wst.wsdl.binding.soap;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a soap:address. */
public class SOAPAddress extends ExtensibilityElement
{
	private final javax.wsdl.extensions.soap.SOAPAddress element;

	public SOAPAddress(javax.wsdl.extensions.soap.SOAPAddress element)
	{
		this.element = element;
	}

	public String getLocationURI()
	{
		return element.getLocationURI();
	}
}
