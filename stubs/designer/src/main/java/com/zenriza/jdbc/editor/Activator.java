package com.zenriza.jdbc.editor;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/** Stand-in for the host: the JDBC editor plug-in, whose icons the add-ons show. */
public class Activator extends AbstractUIPlugin
{
}
