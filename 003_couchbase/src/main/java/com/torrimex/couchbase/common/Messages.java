package com.torrimex.couchbase.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the Couchbase transformers, read from the bundle beside this class.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.torrimex.couchbase.common.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
