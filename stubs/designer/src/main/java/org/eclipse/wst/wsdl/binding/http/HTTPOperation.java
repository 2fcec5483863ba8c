package org.eclipse.wst.wsdl.binding.http;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): an http:operation. */
public class HTTPOperation extends ExtensibilityElement
{
	private final javax.wsdl.extensions.http.HTTPOperation element;

	public HTTPOperation(javax.wsdl.extensions.http.HTTPOperation element)
	{
		this.element = element;
	}

	public String getLocationURI()
	{
		return element.getLocationURI();
	}
}
