package com.drarara.xdi.base.core.auth;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the host: helpers of the OAuth 2 and security settings.
 */
public final class OAuth2Utils
{
	private OAuth2Utils()
	{
	}

	/** The properties as a map of strings. */
	public static Map<String, String> convertPropertiesToMap(Properties properties)
	{
		Map<String, String> map = new TreeMap<>();
		for (String name : properties.stringPropertyNames())
		{
			map.put(name, properties.getProperty(name));
		}
		return map;
	}
}
