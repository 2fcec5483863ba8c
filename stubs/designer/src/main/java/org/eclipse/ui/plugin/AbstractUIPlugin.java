package org.eclipse.ui.plugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.statushandlers.StatusManager;
import org.osgi.framework.Bundle;

/**
 * Stand-in for the host (the workbench's plug-in class, whose jar stays off the class path): a
 * plug-in's images from platform:/plugin URLs, its log (the StatusManager's: stderr; there is no
 * OSGi bundle, so the log's messages name the plug-in's class) and its preference store, in memory.
 */
public abstract class AbstractUIPlugin
{
	private final IPreferenceStore preferenceStore = new PreferenceStore();

	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath)
	{
		try
		{
			// No check that the plug-in or file exists; Eclipse's returns null then.
			return ImageDescriptor.createFromURL(new URL("platform:/plugin/" + pluginId + "/" + imageFilePath.replaceFirst("^/+", ""))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public IPreferenceStore getPreferenceStore()
	{
		return preferenceStore;
	}

	public ILog getLog()
	{
		return new ILog()
		{
			@Override
			public void log(IStatus status)
			{
				StatusManager.getManager().handle(status, StatusManager.LOG);
			}

			@Override
			public void warn(String message, Throwable throwable)
			{
				log(new Status(IStatus.WARNING, AbstractUIPlugin.this.getClass().getName(), message, throwable));
			}

			@Override
			public Bundle getBundle()
			{
				return null;
			}

			// Listeners are ignored.
			@Override
			public void addLogListener(ILogListener listener)
			{
			}

			@Override
			public void removeLogListener(ILogListener listener)
			{
			}
		};
	}
}
