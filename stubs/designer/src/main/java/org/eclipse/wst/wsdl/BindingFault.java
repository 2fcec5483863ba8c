package org.eclipse.wst.wsdl;

import java.util.List;

/** Stand-in for Eclipse WST's WSDL model (not served): a fault of a binding operation. */
public class BindingFault
{
	private final javax.wsdl.BindingFault fault;
	private final javax.wsdl.Message message;
	private final Definition definition;

	BindingFault(javax.wsdl.BindingFault fault, javax.wsdl.Message message, Definition definition)
	{
		this.fault = fault;
		this.message = message;
		this.definition = definition;
	}

	public String getName()
	{
		return fault.getName();
	}

	/** The operation's fault, naming its message. */
	public MessageReference getEFault()
	{
		// A new reference on every call; WST keeps one.
		return new MessageReference(definition.message(message));
	}

	public List<ExtensibilityElement> getExtensibilityElements()
	{
		return definition.extensions(fault.getExtensibilityElements(), message);
	}
}
