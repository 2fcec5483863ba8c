package com.zenriza.ui.conf.custom.preference;

import com.zenriza.ui.conf.custom.Activator;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;

/** Stand-in for the host: the preference page of the Designer's own settings (the local HTTP server's port). */
public class ConfPreferencePage extends FieldEditorPreferencePage
{
	public static final String LOCAL_HTTP_SERVER_PORT = "com.zenriza.ui.conf.custom.preference.localHttpServer.port"; //$NON-NLS-1$

	public ConfPreferencePage()
	{
		super("Local HTTP server", GRID); //$NON-NLS-1$
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	@Override
	protected void createFieldEditors()
	{
		addField(new IntegerFieldEditor(LOCAL_HTTP_SERVER_PORT, "Port of the local HTTP server (OAuth 2 redirects to localhost)", getFieldEditorParent())); //$NON-NLS-1$
	}
}
