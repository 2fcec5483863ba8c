package com.zenriza.engine.common.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the host: the engine's base of the components that transform an input stream into
 * an output stream. The engine sets the component's properties, calls transform(in, out), and
 * collects the statistics that the component hands to its statistic handler.
 */
public abstract class OutputStreamTransformer
{
	private final Properties properties = new Properties();

	private final Map<String, Number> statistics = new LinkedHashMap<>();

	/** Sets a property, as the engine does from the component's settings. */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	/** The value of a property, or null when it is not set. */
	public String getProperty(String name)
	{
		return properties.getProperty(name);
	}

	public abstract void transform(InputStream inputStream, OutputStream outputStream) throws Exception;

	public OutputStreamTransformerStatisticHandler getStatisticHandler()
	{
		return new OutputStreamTransformerStatisticHandler();
	}

	/** The statistics handed so far, by name. */
	public Map<String, Number> getStatistics()
	{
		return statistics;
	}

	/** Receives the statistics of one run; a statistic handed again replaces the earlier value. */
	public class OutputStreamTransformerStatisticHandler
	{
		public void handle(String name, Number value)
		{
			statistics.put(name, value);
		}
	}
}
