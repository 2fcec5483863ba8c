package com.drarara.xdi.base.core.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host: HTTP Basic authentication, {@code Basic base64(user:password)}.
 */
public class BasicAuthentication extends AuthenticationInfo
{
	private final String user;

	private final String password;

	public BasicAuthentication(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	@Override
	public String getAuthenticationHeaderValue(String challenge)
	{
		String credentials = (user == null ? "" : user) + ":" + (password == null ? "" : password);
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}
}
