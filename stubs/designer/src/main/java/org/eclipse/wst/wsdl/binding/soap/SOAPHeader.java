package org.eclipse.wst.wsdl.binding.soap;

import org.eclipse.wst.wsdl.ExtensibilityElement;
import org.eclipse.wst.wsdl.Message;
import org.eclipse.wst.wsdl.Part;

/** Stand-in for Eclipse WST's WSDL model (not served): a soap:header, with its message and part. */
public class SOAPHeader extends ExtensibilityElement
{
	private final javax.wsdl.extensions.soap.SOAPHeader element;
	private final Message message;
	private final Part part;

	public SOAPHeader(javax.wsdl.extensions.soap.SOAPHeader element, Message message, Part part)
	{
		this.element = element;
		this.message = message;
		this.part = part;
	}

	/** The name of the part. */
	public String getPart()
	{
		return element.getPart();
	}

	public Message getEMessage()
	{
		return message;
	}

	public Part getEPart()
	{
		return part;
	}
}
