package org.eclipse.wst.wsdl;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): a message, its parts in document order. */
public class Message
{
	private final javax.wsdl.Message message;
	private final Definition definition;

	Message(javax.wsdl.Message message, Definition definition)
	{
		this.message = message;
		this.definition = definition;
	}

	public EList<Part> getEParts()
	{
		EList<Part> parts = new BasicEList<>();
		for (Object part : message.getOrderedParts(null))
		{
			parts.add(definition.part((javax.wsdl.Part) part));
		}
		return parts;
	}
}
