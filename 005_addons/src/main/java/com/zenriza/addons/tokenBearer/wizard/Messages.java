package com.zenriza.addons.tokenBearer.wizard;

import org.eclipse.osgi.util.NLS;

/** Classe de messages pour l'assistant du jeton Bearer. Chargement automatisé. */
public class Messages extends NLS {
	/**
	 * NLS fills each public static String from the key of the same name in this bundle when the
	 * class loads.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.addons.tokenBearer.wizard.messages";

	public static String tokenBearerWizardTitle;
	public static String tokenBearerWizardName;
	public static String tokenBearerWizardTokenBearer;

	public static String tokenBearerWizardError;

	// Chargement du service de langue.
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}

}
