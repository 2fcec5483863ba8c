package com.zenriza.host;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.service.log.Logger;

/**
 * Stand-in for the host: the OSGi log service of the Designer. Every entry goes to stderr: its
 * level, the logger's name, the message and the stack trace of the exception given with it.
 */
public class HostLogService implements LogService
{
	private static final String[] LEVELS = { "", "ERROR", "WARNING", "INFO", "DEBUG" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	@Override
	public void log(int level, String message)
	{
		log(level, message, null);
	}

	@Override
	public void log(int level, String message, Throwable exception)
	{
		print(level > 0 && level < LEVELS.length ? LEVELS[level] : String.valueOf(level), "", message, exception); //$NON-NLS-1$
	}

	@Override
	public void log(ServiceReference<?> sr, int level, String message)
	{
		log(level, message, null);
	}

	@Override
	public void log(ServiceReference<?> sr, int level, String message, Throwable exception)
	{
		log(level, message, exception);
	}

	@Override
	public Logger getLogger(String name)
	{
		return getLogger(name, Logger.class);
	}

	@Override
	public Logger getLogger(Class<?> clazz)
	{
		return getLogger(clazz.getName(), Logger.class);
	}

	@Override
	public <L extends Logger> L getLogger(Class<?> clazz, Class<L> loggerType)
	{
		return getLogger(clazz.getName(), loggerType);
	}

	@Override
	public <L extends Logger> L getLogger(Bundle bundle, String name, Class<L> loggerType)
	{
		return getLogger(name, loggerType);
	}

	/** A logger whose trace, debug, info, warn, error and audit calls with a message are printed. */
	@Override
	public <L extends Logger> L getLogger(String name, Class<L> loggerType)
	{
		return loggerType.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { loggerType }, (proxy, method, args) -> {
			// Every level reads as enabled, unlike OSGi, where the configured level decides.
			if (method.getName().startsWith("is")) //$NON-NLS-1$
			{
				return Boolean.TRUE;
			}
			if ("getName".equals(method.getName())) //$NON-NLS-1$
			{
				return name;
			}
			if (args != null && args.length > 0 && args[0] instanceof String)
			{
				Object last = args[args.length - 1] instanceof Object[] ? null : args[args.length - 1];
				// Prints the format as given; OSGi fills its {} placeholders from the arguments.
				print(method.getName().toUpperCase(Locale.ROOT), name + ": ", (String) args[0], last instanceof Throwable ? (Throwable) last : null); //$NON-NLS-1$
			}
			return null;
		}));
	}

	private static void print(String level, String name, String message, Throwable exception)
	{
		System.err.println(level + " " + name + message); //$NON-NLS-1$
		if (exception != null)
		{
			exception.printStackTrace();
		}
	}
}
