package org.eclipse.wst.wsdl.binding.http;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): an http:binding. */
public class HTTPBinding extends ExtensibilityElement
{
	private final javax.wsdl.extensions.http.HTTPBinding element;

	public HTTPBinding(javax.wsdl.extensions.http.HTTPBinding element)
	{
		this.element = element;
	}

	public String getVerb()
	{
		return element.getVerb();
	}
}
