package com.drarara.xdi.base.core.auth;

/**
 * Stand-in for the host: the authentication of an HTTP call, computed from its settings.
 */
public abstract class AuthenticationInfo
{
	/**
	 * The value of the Authorization header to send; the challenge is the server's WWW-Authenticate
	 * value when it asked for one, else null.
	 */
	public abstract String getAuthenticationHeaderValue(String challenge) throws Exception;
}
