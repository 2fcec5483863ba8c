package com.drarara.xdi.engine.common.exceptions;

/** Stand-in for the host: a secured run of external values failed. */
public class SecretStatementException extends Exception
{
	private static final long serialVersionUID = 1L;

	public SecretStatementException()
	{
		super("The external values could not be resolved"); //$NON-NLS-1$
	}
}
