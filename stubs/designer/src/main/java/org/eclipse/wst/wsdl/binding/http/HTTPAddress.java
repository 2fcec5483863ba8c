package org.eclipse.wst.wsdl.binding.http;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): an http:address. */
public class HTTPAddress extends ExtensibilityElement
{
	private final javax.wsdl.extensions.http.HTTPAddress element;

	public HTTPAddress(javax.wsdl.extensions.http.HTTPAddress element)
	{
		this.element = element;
	}

	public String getLocationURI()
	{
		return element.getLocationURI();
	}
}
