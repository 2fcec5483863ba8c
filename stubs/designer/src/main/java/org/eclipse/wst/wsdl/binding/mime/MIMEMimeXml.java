package org.eclipse.wst.wsdl.binding.mime;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a mime:mimeXml. */
public class MIMEMimeXml extends ExtensibilityElement
{
	private final javax.wsdl.extensions.mime.MIMEMimeXml element;

	public MIMEMimeXml(javax.wsdl.extensions.mime.MIMEMimeXml element)
	{
		this.element = element;
	}

	public String getPart()
	{
		return element.getPart();
	}
}
