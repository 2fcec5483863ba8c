/*
 * Holds the settings of an OAuth 2 authorization-code or implicit grant, together with static
 * catalogues of preset endpoints and selectable scopes. A static initializer runs once per class
 * load. It loads two 16x16 icons from the plugin bundle, then builds three scope providers and
 * three endpoint presets. Instance fields carry the client credentials, endpoints, redirect
 * target, requested scopes, extra parameters and headers, and the token data received. Calling
 * changed() marks the bean modified and discards all token data, so hasToken() reports false until
 * a new token is stored.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.httprest.Messages;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class AuthorizationCodeGrantBean {
	/**
	 * A fixed authorization and token endpoint pair under a display name; the two client flags are
	 * stored exactly as passed to the constructor.
	 */
	public static class Preconf {

		String authorizationEndPoint;
		String tokenEndPoint;
		String name;
		boolean includeClientId;
		boolean includeClientSecret;

		Preconf(String name, String auth, String token, boolean includeClientId, boolean includeClientSecret) {
			this.name = name;
			this.authorizationEndPoint = auth;
			this.tokenEndPoint = token;
			this.includeClientId = includeClientId;
			this.includeClientSecret = includeClientSecret;
		}
	}
	/**
	 * Groups scopes under a name and an icon. Each key in the scope map is the scope string and
	 * each value is its description, which is empty for the LinkedIn entries.
	 */
	public static class ScopeProvider {
		String name;
		Image img;
		HashMap<String, String> scope = new HashMap<>();

		ScopeProvider(String name, Image img) {
			this.name = name;
			this.img = img;
		}
		public Image getImage() {
			return img;
		}
	}
	List<Preconf> preconfs = new ArrayList<>();
	final static List<ScopeProvider> scopeProvider = new ArrayList<>();
	/**
	 * These stay null when loading fails, because the exception is only logged; the providers
	 * built below then hold a null image.
	 */
	static Image linkedInImg , googleImg ;
	final static Preconf linkedInConf, googleConf, salesForceConf;
	private static final Logger logger = LogManager.getLogger(AuthorizationCodeGrantBean.class);
	static {
		// Each icon load has its own try block, so a failure of one neither skips the other nor
		// aborts the rest of the initializer.
		try {
			linkedInImg = ImageDescriptor
					.createFromURL(new URL("platform:plugin/com.zenriza.addons/icons/linkedin_16x16.png")).createImage();
		} catch (Exception e) {
			logger.warn("Failed to load image", e);
		}
		try {
			googleImg = ImageDescriptor
					.createFromURL(new URL("platform:plugin/com.zenriza.addons/icons/google_16x16.png")).createImage();
		} catch (Exception e) {
			logger.warn("Failed to load image", e);
		}
		// A single variable is reused for each provider; every instance is added to the list
		// before the variable is reassigned.
		ScopeProvider p;
		p = new ScopeProvider("LinkedIn", linkedInImg);
		p.scope.put("r_basicprofile", "");
		p.scope.put("r_emailaddress", "");
		p.scope.put("rw_company_admin", "");
		p.scope.put("w_share", "");
		scopeProvider.add(p);
		p = new ScopeProvider("BigQuery API - v2", googleImg);
		p.scope.put("https://www.googleapis.com/auth/bigquery", Messages.AuthorizationCodeGrantBean_13);
		p.scope.put("https://www.googleapis.com/auth/bigquery.insertdata", Messages.AuthorizationCodeGrantBean_15);
		p.scope.put("https://www.googleapis.com/auth/cloud-platform", Messages.AuthorizationCodeGrantBean_17);
		p.scope.put("https://www.googleapis.com/auth/cloud-platform.read-only", Messages.AuthorizationCodeGrantBean_19);
		p.scope.put("https://www.googleapis.com/auth/devstorage.full_control", Messages.AuthorizationCodeGrantBean_21);
		p.scope.put("https://www.googleapis.com/auth/devstorage.read_only", Messages.AuthorizationCodeGrantBean_23);
		p.scope.put("https://www.googleapis.com/auth/devstorage.read_write", Messages.AuthorizationCodeGrantBean_25);
		scopeProvider.add(p);
		p = new ScopeProvider(Messages.AuthorizationCodeGrantBean_26, googleImg);
		p.scope.put("https://mail.google.com/", Messages.AuthorizationCodeGrantBean_28);
		p.scope.put("https://www.googleapis.com/auth/gmail.send", Messages.AuthorizationCodeGrantBean_30);
		scopeProvider.add(p);

		linkedInConf = new Preconf(Messages.AuthorizationCodeGrantBean_31,
				"https://www.linkedin.com/uas/oauth2/authorization", "https://www.linkedin.com/oauth/v2/accessToken", false, false);
		googleConf = new Preconf(Messages.AuthorizationCodeGrantBean_34,
				"https://accounts.google.com/o/oauth2/v2/auth" ,
				"https://www.googleapis.com/oauth2/v4/token", false, false);
		salesForceConf = new Preconf(Messages.AuthorizationCodeGrantBean_37,
				"https://login.salesforce.com/services/oauth2/authorize" ,
				"https://login.salesforce.com/services/oauth2/token", true, true);
	}
	String clientId = "";
	String clientSecret = "";
	String authorizationURI = "";
	String tokenURI = "";
	/**
	 * Default redirect target is the local host, over plain http with no port or path.
	 */
	String redirectURI = "http://localhost";
	String token = "";
	String expiresIn = "";
	String refreshToken = "";

	Map<String,String> responseInfo = new HashMap<>();

	String name = "";

	List<String> scopes = new ArrayList<>();

	HashMap<String,String> authParams=new HashMap<>();
	HashMap<String,String> additionalHeaders=new HashMap<>();
	boolean isImplicit = false;

	private boolean changed = false;
	boolean enableHostnameVerification;
	boolean enableCertificateVerification;

	
	/**
	 * Clears the token, expiry, refresh token and response info so that a token obtained under
	 * earlier settings is not kept. The changed flag is only ever set to true in this class.
	 */
	public void changed() {
		this.changed = true;

		this.token = "";
		this.expiresIn = "";
		this.refreshToken = "";
		this.responseInfo.clear();
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * A null, empty or whitespace-only token counts as absent; for example " " trims to "" and
	 * returns false.
	 */
	public boolean hasToken() {
		if(token==null || token.trim().isEmpty()) return false;
		return true;
	}
}
