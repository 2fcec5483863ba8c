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

	/** The properties as a map of their string values (typed as the caller's map). */
	@SuppressWarnings("unchecked")
	public static <V> Map<String, V> convertPropertiesToMap(Properties properties)
	{
		Map<String, V> map = new TreeMap<>();
		for (String name : properties.stringPropertyNames())
		{
			map.put(name, (V) properties.getProperty(name));
		}
		return map;
	}
}
