package org.eclipse.wst.wsdl.binding.soap;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a soap:operation. */
public class SOAPOperation extends ExtensibilityElement
{
	private final javax.wsdl.extensions.soap.SOAPOperation element;

	public SOAPOperation(javax.wsdl.extensions.soap.SOAPOperation element)
	{
		this.element = element;
	}

	public String getStyle()
	{
		return element.getStyle();
	}

	public String getSoapActionURI()
	{
		return element.getSoapActionURI();
	}
}
