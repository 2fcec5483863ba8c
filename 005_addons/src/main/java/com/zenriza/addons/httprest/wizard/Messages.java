/*
 * Supplies localized strings through Eclipse NLS. When the class loads, its static initializer
 * passes the class to NLS, which reads the properties bundle named by BUNDLE_NAME and assigns each
 * public static String field the value stored under the key with the same name. Callers then read
 * the fields directly, with no lookup call. The fields are grouped by name prefix, and the numeric
 * suffixes are part of the key names only, not indexes.
 */
package com.zenriza.addons.httprest.wizard;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * A base name, not a file path: NLS resolves it to messages.properties in this package, plus
	 * locale-specific variants of that file when they exist.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.addons.httprest.wizard.messages"; 
	/**
	 * Binding goes by exact field name, so renaming a field also means renaming its key in the
	 * properties files. The fields must stay public, static and non-final, because NLS assigns
	 * them reflectively. A key missing from the bundle leaves a placeholder message in the field
	 * rather than null.
	 */
	public static String HttpRestWizard_0;
	public static String HttpRestWizard_1;
	public static String HttpRestWizard_2;
	public static String HttpRestWizard_27;
	public static String HttpRestWizard_28;
	public static String HttpRestWizard_29;
	public static String HttpRestWizard_3;
	public static String HttpRestWizard_36;
	public static String HttpRestWizard_4;
	public static String HttpRestWizard_41;
	public static String HttpRestWizard_42;
	public static String HttpRestWizard_44;

	public static String HttpRestWizard_5;
	public static String HttpRestWizard_6;
	public static String HttpRestWizard_7;
	public static String HttpRestWizard_8;
	public static String HttpRestWizard_9;
	public static String HttpRestWizard_10;

	public static String HttpRestWizard_11;
	/**
	 * The declaration order here does not matter to NLS, because fields are matched by name, not
	 * by position.
	 */
	public static String WizardControler_12;
	public static String WizardControler_13;

	public static String WizardControler_14;

	public static String WizardControler_21;
	public static String WizardControler_22;
	public static String InvocationUI_0;
	public static String InvocationUI_1;
	public static String InvocationUI_11;
	public static String InvocationUI_15;
	public static String InvocationUI_2;
	public static String InvocationUI_3;
	public static String InvocationUI_4;

	public static String RestConnectionUI_0;
	public static String RestConnectionUI_14;

	public static String RestConnectionUI_15;
	public static String RestConnectionUI_16;

	public static String RestConnectionUI_19;
	public static String RestConnectionUI_2;

	public static String RestConnectionUI_20;
	public static String RestConnectionUI_21;
	public static String RestConnectionUI_22;
	public static String RestConnectionUI_23;
	public static String RestConnectionUI_24;
	public static String RestConnectionUI_25;

	public static String RestConnectionUI_3;
	public static String RestConnectionUI_4;
	public static String RestConnectionUI_5;
	public static String RestConnectionUI_6;
	public static String RestConnectionUI_7;
	public static String RestConnectionUI_8;
	public static String RestConnectionUI_9;
	public static String RestConnectionUI_10;
	public static String RestConnectionUI_11;
	public static String RestConnectionUI_12;
	public static String RestConnectionUI_13;
	public static String RestConnectionUI_26;
	
	public static String RestWizard_1;
	public static String RestWizard_2;
	public static String RestWizard_15;
	public static String RestWizard_16;
	public static String RestWizard_17;
	public static String RestWizard_18;

	public static String RestWizard_19;
	public static String RestWizard_20;

	public static String RestWizard_26;

	public static String WSCommonControler_0;
	public static String WSCommonControler_1;
	public static String WSCommonControler_10;
	public static String WSCommonControler_11;
	public static String WSCommonControler_12;
	public static String WSCommonControler_13;

	public static String WSCommonControler_16;
	public static String WSCommonControler_17;
	public static String WSCommonControler_18;
	public static String WSCommonControler_19;
	public static String WSCommonControler_25;
	public static String WSCommonControler_26;

	public static String WSCommonControler_31;
	public static String WSCommonControler_32;
	public static String WSCommonControler_33;
	public static String WSCommonControler_34;
	public static String WSCommonControler_35;
	public static String WSCommonControler_36;
	public static String WSCommonControler_42;
	public static String WSCommonControler_43;
	public static String WSController_11;
	public static String WSController_12;
	public static String WSController_13;

	public static String WSController_14;
	public static String WSController_15;
	public static String WSController_18;
	public static String WSController_19;
	public static String WSController_2;
	public static String WSController_3;
	public static String WSController_8;
	public static String WSController_9;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Only static fields are used, so a private constructor blocks instantiation.
	 */
	private Messages() {
	}

	/**
	 * These fields are declared after the static block but are still filled by it. They have no
	 * initializers, so nothing runs later in class initialization to reset the values NLS
	 * assigned.
	 */
	public static String RuntimeHttpInvoker_security_error;
	public static String RuntimeHttpInvoker_keystore_trustore_error;

	/**
	 * These keys follow the same naming rule as the rest, so each must exist in the bundle under
	 * exactly this name.
	 */
	public static String NodeHandlerWsdl_0;
	public static String NodeHandlerWsdl_1;
	public static String NodeHandlerRest_0;

}
