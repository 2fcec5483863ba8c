/*
 * Holds localized message strings as public static fields; the static initializer has NLS fill
 * each field from the properties bundle named by BUNDLE_NAME, matching field names to keys.
 */
package com.zenriza.addons.elasticsearch;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.zenriza.addons.elasticsearch.messages"; //$NON-NLS-1$

    public static String ReverseDocAction_1;
    public static String ReverseDocAction_3;
    public static String ReverseDocAction_58;


    public static String ReverseSearchAction_4;

    public static String SelectiveReverseAction_0;

    public static String SelectiveReverseAction_1;


    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
