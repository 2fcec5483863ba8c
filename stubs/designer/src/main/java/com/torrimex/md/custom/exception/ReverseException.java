package com.torrimex.md.custom.exception;

/** Stand-in for the host: failure of a reverse or of the merge of its result. */
public class ReverseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReverseException(String message)
	{
		super(message);
	}

	public ReverseException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
