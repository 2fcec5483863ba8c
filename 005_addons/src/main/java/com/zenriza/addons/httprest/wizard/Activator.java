package com.zenriza.addons.httprest.wizard;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The HTTP REST add-on's plug-in: its log and images.
 */
public class Activator extends AbstractUIPlugin {

	private static final Activator plugin = new Activator();

	public static Activator getDefault() {
		return plugin;
	}
}
