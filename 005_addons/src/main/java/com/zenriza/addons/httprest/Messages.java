/*
 * Holds localized UI text as public static String fields that the Eclipse NLS class fills from a
 * properties bundle when the class is first initialized. Each field name is the key looked up in
 * the bundle, and the static initializer performs the loading once. Code elsewhere then reads the
 * fields directly as constants; there is no instance state and no lookup method.
 */
package com.zenriza.addons.httprest;

import org.eclipse.osgi.util.NLS;

/**
 * Extending NLS follows that library's convention for message classes; all behaviour comes from
 * the static initializer calling NLS.initializeMessages.
 */
public class Messages extends NLS {

	/**
	 * Base name of the bundle, resolved through the class loader as messages.properties in this
	 * package plus any locale-suffixed variants such as messages_fr.properties; moving or renaming
	 * that file requires changing this string.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.addons.httprest.messages"; //$NON-NLS-1$

	/**
	 * No instances are needed because every message is a static field, so the constructor is
	 * private.
	 */
	private Messages() {
	}

	/**
	 * Each field must stay public, static, non-final and of type String, because NLS assigns it
	 * reflectively by matching its exact name to a key in the bundle, and a final field could not
	 * be set. Renaming a field therefore also means renaming the key in every properties file.
	 */
	public static String ReverseOpenApiAction_2;
	public static String ReverseOpenApiAction_36;
	public static String ReverseOpenApiAction_39;
	public static String ReverseOpenApiAction_4;
	public static String ReverseOpenApiAction_40;
	public static String ReverseOpenApiAction_5;
	public static String ReverseOpenApiAction_6;
	public static String ReverseOpenApiAction_8;
	/**
	 * The numeric suffixes are only parts of key names and need not be contiguous or ordered; the
	 * fields are grouped by prefix, and a gap in the numbers carries no meaning.
	 */
	public static String HttpHelper_1;

	/**
	 * If the bundle lacks a key for a field, NLS does not fail class loading; it puts a
	 * placeholder text naming the missing key into the field and logs it, so a missing translation
	 * shows up as that text in the UI rather than as null.
	 */
	public static String WsdlPropertiesComposite_1;
	public static String WsdlPropertiesComposite_15;
	public static String WsdlPropertiesComposite_16;
	public static String WsdlPropertiesComposite_17;
	public static String WsdlPropertiesComposite_18;
	public static String WsdlPropertiesComposite_19;
	public static String WsdlPropertiesComposite_2;
	public static String WsdlPropertiesComposite_3;
	public static String WsdlPropertiesComposite_4;
	public static String WsdlPropertiesComposite_5;
	public static String WsdlPropertiesComposite_6;
	public static String WsdlPropertiesComposite_7;
	public static String WsdlWizard_0;
	public static String WsdlWizard_1;
	public static String WsdlWizard_2;
	public static String WsdlWizard_3;
	public static String WsdlWizard_4;
	public static String WsdlWizard_5;
	public static String WsdlWizard_6;
	public static String WsdlWizard_7;
	/**
	 * Conversely, a key present in the properties file with no matching field here is reported as
	 * unused by NLS but otherwise ignored, so deleting a field does not break loading but leaves a
	 * stale key behind.
	 */
	public static String BasicAuthenticationPage_0;
	public static String BasicAuthenticationPage_1;
	public static String BasicAuthenticationPage_2;
	public static String BasicAuthenticationPage_3;
	public static String BasicAuthenticationPage_4;
	public static String BasicAuthenticationPage_5;
	public static String BasicAuthenticationPage_8;
	public static String Oauth1Controller_0;
	public static String Oauth1Controller_64;
	public static String Oauth1Controller_65;
	public static String OAuth1Page_0;
	public static String OAuth1Page_11;
	public static String OAuth1Page_22;
	public static String OAuth1Page_23;
	public static String OAuth1Page_24;
	public static String OAuth1Page_25;
	public static String OAuth1Page_26;
	public static String OAuth1Page_37;
	public static String OAuth1Page_41;
	public static String OAuth1Page_42;
	public static String OAuth1Page_43;
	public static String OAuth1Page_47;
	public static String OAuth1Page_48;
	public static String OAuth1Page_49;
	public static String OAuth1Page_50;
	public static String OAuth1Page_51;
	public static String OAuth1Page_52;
	public static String OAuth1Page_53;
	public static String OAuth1Page_54;
	public static String OAuth1Page_55;
	public static String OAuth1Page_56;
	public static String OAuth1Page_57;
	public static String OAuth1Page_58;
	public static String OAuth1Page_59;
	public static String OAuth1Page_60;
	public static String OAuth1Page_61;
	public static String OAuth1Page_62;
	public static String OAuth1Page_63;
	public static String OAuth1Page_64;
	public static String OAuth1Page_65;
	public static String OAuth1Page_66;
	public static String OAuth1Page_67;
	public static String OAuth1Page_68;
	public static String OAuth1Page_69;
	public static String OAuth1Page_70;
	public static String OAuth1Page_71;
	public static String OAuth1Page_72;
	public static String OAuth1Page_73;
	public static String OAuth1Page_74;
	public static String OAuth1Page_75;
	public static String OAuth1Page_76;
	public static String OAuth1Page_77;
	public static String OAuth1Page_78;
	public static String OAuth1Page_79;
	public static String OAuth1Page_80;
	public static String OAuth1Page_81;
	public static String OAuth1Page_82;
	public static String OAuth1Page_83;
	public static String OAuth1Page_84;
	public static String OAuth1Page_85;
	public static String OAuth1Page_86;
	/**
	 * Values are resolved for the default locale when the class is initialized and are not
	 * reloaded afterwards, so a locale change at run time does not update these fields.
	 */
	public static String OAuth2Wizard_5;
	public static String OAuth2Wizard_6;
	public static String OAuth2Wizard_7;
	public static String OAuthWizard_0;
	public static String ResourceOwnerGrantFlow_1;
	public static String ResourceOwnerGrantPage_0;
	public static String ResourceOwnerGrantPage_10;
	public static String ResourceOwnerGrantPage_11;
	public static String ResourceOwnerGrantPage_13;
	public static String ResourceOwnerGrantPage_15;
	public static String ResourceOwnerGrantPage_16;
	public static String ResourceOwnerGrantPage_17;
	public static String ResourceOwnerGrantPage_18;
	public static String ResourceOwnerGrantPage_19;
	public static String ResourceOwnerGrantPage_2;
	public static String ResourceOwnerGrantPage_20;
	public static String ResourceOwnerGrantPage_21;
	public static String ResourceOwnerGrantPage_22;
	public static String ResourceOwnerGrantPage_23;
	public static String ResourceOwnerGrantPage_24;
	public static String ResourceOwnerGrantPage_25;
	public static String ResourceOwnerGrantPage_26;
	public static String ResourceOwnerGrantPage_27;
	public static String ResourceOwnerGrantPage_28;
	public static String ResourceOwnerGrantPage_29;
	public static String ResourceOwnerGrantPage_3;
	public static String ResourceOwnerGrantPage_31;
	public static String ResourceOwnerGrantPage_32;
	public static String ResourceOwnerGrantPage_33;
	public static String ResourceOwnerGrantPage_34;
	public static String ResourceOwnerGrantPage_36;
	public static String ResourceOwnerGrantPage_37;
	public static String ResourceOwnerGrantPage_38;
	public static String ResourceOwnerGrantPage_39;
	public static String ResourceOwnerGrantPage_40;
	public static String ResourceOwnerGrantPage_41;
	public static String ResourceOwnerGrantPage_4;
	public static String ResourceOwnerGrantPage_5;
	public static String ResourceOwnerGrantPage_6;
	public static String ResourceOwnerGrantPage_7;
	public static String ResourceOwnerGrantPage_8;
	public static String ResourceOwnerLinker_15;
	public static String ResourceOwnerLinker_16;
	/**
	 * Where a value contains placeholders such as {0}, the field holds only a pattern, and callers
	 * have to substitute arguments, for example with NLS.bind, before display.
	 */
	public static String JWSPage_0;
	public static String JWSPage_1;
	public static String JWSPage_14;
	public static String JWSPage_15;
	public static String JWSPage_16;
	public static String JWSPage_17;
	public static String JWSPage_18;
	public static String JWSPage_19;
	public static String JWSPage_20;
	public static String JWSPage_21;
	public static String JWSPage_22;
	public static String JWSPage_23;
	public static String JWSPage_24;
	public static String JWSPage_25;
	public static String JWSPage_26;
	public static String JWSPage_27;
	public static String JWSPage_28;
	public static String JWSPage_30;
	public static String JWSPage_31;
	public static String JWSPage_32;
	public static String JWSPage_33;
	public static String JWSPage_34;
	public static String JWSPage_35;
	public static String JWSPage_36;
	public static String JWSPage_37;
	public static String JWSPage_38;
	public static String JWSPage_39;
	public static String JWSPage_40;
	public static String JWSPage_41;
	public static String JWSPage_42;
	public static String JWSPage_43;
	public static String JWSPage_44;
	public static String JWSPage_45;
	public static String JWSWizard_1;
	public static String JWSWizard_2;
	public static String JWSWizard_3;
	public static String AuthorizationCodeGrantBean_13;
	public static String AuthorizationCodeGrantBean_15;
	public static String AuthorizationCodeGrantBean_17;
	public static String AuthorizationCodeGrantBean_19;
	public static String AuthorizationCodeGrantBean_21;
	public static String AuthorizationCodeGrantBean_23;
	public static String AuthorizationCodeGrantBean_25;
	public static String AuthorizationCodeGrantBean_26;
	public static String AuthorizationCodeGrantBean_28;
	public static String AuthorizationCodeGrantBean_30;
	public static String AuthorizationCodeGrantBean_31;
	public static String AuthorizationCodeGrantBean_34;
	public static String AuthorizationCodeGrantBean_37;
	public static String AuthorizationCodeGrantFlow_0;
	public static String AuthorizationCodeGrantFlow_1;
	public static String AuthorizationCodeGrantFlow_12;
	public static String AuthorizationCodeGrantFlow_13;
	public static String AuthorizationCodeGrantFlow_21;
	public static String AuthorizationCodeGrantFlow_29;
	public static String AuthorizationCodeGrantPage_10;
	public static String AuthorizationCodeGrantPage_11;
	public static String AuthorizationCodeGrantPage_13;
	public static String AuthorizationCodeGrantPage_15;
	public static String AuthorizationCodeGrantPage_16;
	public static String AuthorizationCodeGrantPage_17;
	public static String AuthorizationCodeGrantPage_18;
	public static String AuthorizationCodeGrantPage_19;
	public static String AuthorizationCodeGrantPage_2;
	public static String AuthorizationCodeGrantPage_20;
	public static String AuthorizationCodeGrantPage_21;
	public static String AuthorizationCodeGrantPage_22;
	public static String AuthorizationCodeGrantPage_23;
	public static String AuthorizationCodeGrantPage_24;
	public static String AuthorizationCodeGrantPage_25;
	public static String AuthorizationCodeGrantPage_26;
	public static String AuthorizationCodeGrantPage_27;
	public static String AuthorizationCodeGrantPage_29;
	public static String AuthorizationCodeGrantPage_3;
	public static String AuthorizationCodeGrantPage_30;
	public static String AuthorizationCodeGrantPage_31;
	public static String AuthorizationCodeGrantPage_32;
	public static String AuthorizationCodeGrantPage_33;
	public static String AuthorizationCodeGrantPage_34;
	public static String AuthorizationCodeGrantPage_35;
	public static String AuthorizationCodeGrantPage_36;
	public static String AuthorizationCodeGrantPage_37;
	public static String AuthorizationCodeGrantPage_38;
	public static String AuthorizationCodeGrantPage_39;
	public static String AuthorizationCodeGrantPage_40;
	public static String AuthorizationCodeGrantPage_41;
	public static String AuthorizationCodeGrantPage_42;
	public static String AuthorizationCodeGrantPage_4;
	public static String AuthorizationCodeGrantPage_5;
	public static String AuthorizationCodeGrantPage_6;
	public static String AuthorizationCodeGrantPage_7;
	public static String AuthorizationCodeGrantPage_8;
	public static String ClientCredentialGrantFlow_1;
	/**
	 * Fields are loaded in one pass regardless of their declaration order, so a new key can be
	 * added anywhere in this list as long as a matching entry is added to the bundle.
	 */
	public static String ParameterControl_0;
	public static String ParameterControl_1;
	public static String ParameterControl_2;
	public static String ParameterControl_3;
	public static String ParameterControl_4;
	public static String Linker_0;
	public static String Linker_26;
	public static String MDWizard_1;
	public static String MDWizard_2;
	public static String MDWizard_3;
	/**
	 * The static initializer below loads the bundle once, on first use of the class, and fills
	 * every field declared above in that single call.
	 */
	public static String WsdlUtil_0;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
}
