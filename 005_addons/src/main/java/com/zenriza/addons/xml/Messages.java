package com.zenriza.addons.xml;

import org.eclipse.osgi.util.NLS;

/** Texts of the XML add-on. */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "com.zenriza.addons.xml.messages"; //$NON-NLS-1$

	public static String XmlUtil_title;
	public static String XmlUtil_error;
	public static String XmlWizard_title;
	public static String XmlWizard_filePageTitle;
	public static String XmlWizard_filePageDescription;
	public static String XmlWizard_xsd;
	public static String XmlWizard_xml;
	public static String XmlWizard_file;
	public static String XmlWizard_browse;
	public static String XmlWizard_rootElement;
	public static String XmlWizard_noFile;
	public static String XmlWizard_noElement;
	public static String XmlWizard_reverseError;
	public static String XmlWizard_nothingChecked;

	static {
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
