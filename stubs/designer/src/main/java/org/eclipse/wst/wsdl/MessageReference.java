package org.eclipse.wst.wsdl;

/** Stand-in for Eclipse WST's WSDL model (not served): the input, output or fault of an operation, which names its message. */
public class MessageReference
{
	private final Message message;

	MessageReference(Message message)
	{
		this.message = message;
	}

	/** The message, or null. */
	public Message getEMessage()
	{
		return message;
	}
}
