package com.torrimex.md.custom.exception;

/** Stand-in for the host: failure of a registered action. */
public class ExecuteException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExecuteException(String message)
	{
		super(message);
	}

	public ExecuteException(Throwable cause)
	{
		super(cause);
	}
}
