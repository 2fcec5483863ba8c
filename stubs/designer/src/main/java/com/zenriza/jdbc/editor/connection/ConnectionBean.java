package com.zenriza.jdbc.editor.connection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host: what the JDBC connection page edits, the raw URL and the connection
 * properties handed to the driver.
 */
public class ConnectionBean
{
	private String url;

	private final Map<String, String> connectionProperties = new LinkedHashMap<>();

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public Map<String, String> getConnectionProperties()
	{
		return connectionProperties;
	}
}
