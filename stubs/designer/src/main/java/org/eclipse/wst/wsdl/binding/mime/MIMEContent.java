package org.eclipse.wst.wsdl.binding.mime;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a mime:content. */
public class MIMEContent extends ExtensibilityElement
{
	private final javax.wsdl.extensions.mime.MIMEContent element;

	public MIMEContent(javax.wsdl.extensions.mime.MIMEContent element)
	{
		this.element = element;
	}

	public String getPart()
	{
		return element.getPart();
	}

	public String getType()
	{
		return element.getType();
	}
}
