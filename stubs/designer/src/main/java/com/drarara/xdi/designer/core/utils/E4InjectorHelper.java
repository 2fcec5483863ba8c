package com.drarara.xdi.designer.core.utils;

import java.util.ServiceLoader;

/**
 * Stand-in for the host: hands out the workbench's services, as the host's E4 injector does. The
 * host's own services are the stand-ins registered in the class path's META-INF/services.
 */
public final class E4InjectorHelper
{
	private E4InjectorHelper()
	{
	}

	/** The first registered service of the type, or null when none is registered. */
	public static <T> T getService(Class<T> type)
	{
		return ServiceLoader.load(type, Thread.currentThread().getContextClassLoader()).findFirst().orElse(null);
	}
}
