/*
 * Holds the Excel wizard's localized texts as public static strings, which NLS fills from a
 * properties bundle when the class is first loaded. Each field name is a key in that bundle. The
 * wizard pages, the default values of a new defined name and the path-check errors read these
 * fields directly.
 */
package com.zenriza.addons.microsoft.excel;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle. NLS looks up locale variants of it and assigns each key
	 * to the field of the same name.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.addons.microsoft.excel.messages";

	public static String page1_title;
	public static String page1_help;
	public static String page1_mode;
	public static String page1_file;
	public static String page1_folder;
	public static String page1_legacy;

	public static String page2_title;
	public static String page2_help;

	public static String page2_fileLabel;
	public static String page2_fileToolTip;
	public static String page2_fileBrowse;
	public static String page2_folderLabel;
	public static String page2_folderToolTip;
	public static String page2_folderBrowse;
	public static String page2_label;
	public static String page2_toolTip;

	public static String page3_title;
	public static String page3_help_0;
	public static String page3_help_1;
	public static String page3_help_2;
	public static String page3_add;
	public static String page3_delete;
	public static String page3_name;
	public static String page3_file;
	public static String page3_sheet;
	public static String page3_area;

	public static String default_name;
	public static String default_file;
	public static String default_sheet;
	public static String default_area;

	public static String error_directory;
	public static String error_file;
	public static String error_undifined;
	public static String error_noTarget;
	public static String error_noPath;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private, so the class serves only as a holder of static fields.
	 */
	private Messages() {
	}
}
