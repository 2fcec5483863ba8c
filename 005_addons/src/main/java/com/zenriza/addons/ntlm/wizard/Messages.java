/*
 * Holds the NTLM wizard's localized strings. When the class loads, NLS fills each public static
 * field from the messages bundle, matching each field name to a bundle key.
 */
package com.zenriza.addons.ntlm.wizard;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.zenriza.addons.ntlm.wizard.messages"; //$NON-NLS-1$

	public static String NTLMWizard_0;
	public static String NTLMWizard_1;
	public static String NTLMWizard_2;
	public static String NTLMWizard_3;
	public static String NTLMWizard_4;
	public static String NTLMWizard_6;
	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
