package org.eclipse.wst.wsdl.binding.soap;

import java.util.List;

import org.eclipse.wst.wsdl.ExtensibilityElement;
import org.eclipse.wst.wsdl.Part;

/** Stand-in for Eclipse WST's WSDL model (not served): a soap:body, with the message parts that it names. */
public class SOAPBody extends ExtensibilityElement
{
	private final javax.wsdl.extensions.soap.SOAPBody element;
	private final List<Part> parts;

	public SOAPBody(javax.wsdl.extensions.soap.SOAPBody element, List<Part> parts)
	{
		this.element = element;
		this.parts = parts;
	}

	/** The parts that the body names; empty when it names none (then it holds them all). */
	public List<Part> getParts()
	{
		return parts;
	}

	public String getNamespaceURI()
	{
		return element.getNamespaceURI();
	}

	@SuppressWarnings("unchecked")
	public List<String> getEncodingStyles()
	{
		return element.getEncodingStyles() == null ? List.of() : element.getEncodingStyles();
	}

	public String getUse()
	{
		return element.getUse();
	}
}
