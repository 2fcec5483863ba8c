package com.zenriza.runtime.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host: the runtime's stream helpers.
 */
public final class IOUtils
{
	private IOUtils()
	{
	}

	/** Copies the whole input to the output and returns the number of bytes copied. */
	public static long copy(InputStream in, OutputStream out) throws IOException
	{
		return in.transferTo(out);
	}
}
