package com.zenriza.engine.core;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host: the engine's services. Its secret service protects and reveals values
 * with the same scheme as the designer's SemaphoreManagerI stand-in (a marker followed by the
 * Base64 of the value); a plain value passes through as it is.
 */
public class UtilsService
{
	private static final SecretService SECRET_SERVICE = new SecretService();

	public static SecretService getSecretService()
	{
		return SECRET_SERVICE;
	}

	public static class SecretService
	{
		private static final String MARKER = "{protected}";

		public String decryptString(String value)
		{
			if (value == null || !value.startsWith(MARKER))
			{
				return value;
			}
			return new String(Base64.getDecoder().decode(value.substring(MARKER.length())), StandardCharsets.UTF_8);
		}

		public String encryptString(String value)
		{
			return value == null ? null : MARKER + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
		}
	}
}
