package org.eclipse.wst.wsdl;

import java.util.List;

import org.eclipse.emf.common.util.EList;

/** Stand-in for Eclipse WST's WSDL model (not served): the input of a binding operation. */
public class BindingInput
{
	private final javax.wsdl.BindingInput input;
	private final javax.wsdl.Message message;
	private final Definition definition;

	BindingInput(javax.wsdl.BindingInput input, javax.wsdl.Message message, Definition definition)
	{
		this.input = input;
		this.message = message;
		this.definition = definition;
	}

	/** The operation's input, naming its message. */
	public MessageReference getEInput()
	{
		// A new reference on every call; WST keeps one.
		return new MessageReference(definition.message(message));
	}

	public List<ExtensibilityElement> getExtensibilityElements()
	{
		return getEExtensibilityElements();
	}

	public EList<ExtensibilityElement> getEExtensibilityElements()
	{
		return definition.extensions(input.getExtensibilityElements(), message);
	}
}
