package com.zenriza.addons.httprest;

import com.drarara.xdi.base.core.auth.AuthenticationInfo;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * NTLM credentials of a security node. NTLM authenticates the connection through a challenge
 * exchange, not with one header: the HTTP client answers it with these credentials (the user is
 * prefixed with the domain and a backslash when a domain is set).
 */
public class NtlmAuthentication extends AuthenticationInfo {

	private final String username;
	private final String password;
	private final String domain;

	public NtlmAuthentication(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	/** An authenticator that answers every request for credentials with these. */
	public Authenticator getAuthenticator() {
		final String user = domain == null || domain.isEmpty() ? username : domain + "\\" + username; //$NON-NLS-1$
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(user, password == null ? new char[0] : password.toCharArray());
			}
		};
	}

	/** No header: the credentials go through the authenticator. */
	@Override
	public String getAuthenticationHeaderValue(String challenge) {
		return null;
	}
}
