package org.eclipse.wst.wsdl;

import com.ibm.wsdl.BindingOutputImpl;

import java.util.List;

/** Stand-in for Eclipse WST's WSDL model (not served): the output of a binding operation, also a wsdl4j binding output (as in WST). */
public class BindingOutput extends BindingOutputImpl
{
	private final javax.wsdl.BindingOutput output;
	private final javax.wsdl.Message message;
	private final Definition definition;

	BindingOutput(javax.wsdl.BindingOutput output, javax.wsdl.Message message, Definition definition)
	{
		this.output = output;
		this.message = message;
		this.definition = definition;
		setName(output.getName());
	}

	/** The operation's output, naming its message. */
	public MessageReference getEOutput()
	{
		// A new reference on every call; WST keeps one.
		return new MessageReference(definition.message(message));
	}

	@Override
	public List<ExtensibilityElement> getExtensibilityElements()
	{
		return definition.extensions(output.getExtensibilityElements(), message);
	}
}
