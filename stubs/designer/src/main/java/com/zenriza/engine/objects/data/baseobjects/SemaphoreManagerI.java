package com.zenriza.engine.objects.data.baseobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host: the product's protection of stored passwords. This stand-in protects a
 * value with a scheme of its own (a marker followed by the Base64 of the value) and reveals only
 * what it protected; any other value is returned as it is.
 */
public class SemaphoreManagerI
{
	private static final String MARKER = "{protected}";

	/** Checks that the protection service is ready; fails with the given message otherwise. */
	public boolean getIsSemaphore(String errorMessage) throws Exception
	{
		return true;
	}

	/** Protects a value when asked to; otherwise returns it as it is. */
	public String setSemaphore(boolean protect, String value) throws Exception
	{
		if (value == null || !protect)
		{
			return value;
		}
		return MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/** Reveals a protected value. */
	public String getStringAsciiInfo(String value) throws Exception
	{
		if (value == null || !value.startsWith(MARKER))
		{
			return value;
		}
		return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
	}
}
