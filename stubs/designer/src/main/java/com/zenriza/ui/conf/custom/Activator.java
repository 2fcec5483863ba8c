package com.zenriza.ui.conf.custom;

import com.zenriza.ui.conf.custom.preference.ConfPreferencePage;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Stand-in for the host: the plug-in of the Designer's own settings. Its preference store holds the
 * port of the local HTTP server that catches OAuth 2 redirects to localhost; the default is the
 * system property of the preference's name, else 8085.
 */
public class Activator extends AbstractUIPlugin
{
	private static final Activator PLUGIN = new Activator();

	private Activator()
	{
		getPreferenceStore().setDefault(ConfPreferencePage.LOCAL_HTTP_SERVER_PORT, Integer.getInteger(ConfPreferencePage.LOCAL_HTTP_SERVER_PORT, 8085));
	}

	public static Activator getDefault()
	{
		return PLUGIN;
	}
}
