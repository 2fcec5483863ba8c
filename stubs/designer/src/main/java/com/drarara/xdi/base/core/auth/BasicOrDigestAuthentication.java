package com.drarara.xdi.base.core.auth;

import java.net.URL;

/**
 * Stand-in for the host: the user and password of a Basic security node, for a call of that method
 * on that URL. This stand-in answers with the Basic header (see {@link BasicAuthentication}).
 */
public class BasicOrDigestAuthentication extends BasicAuthentication
{
	public BasicOrDigestAuthentication(String user, String password, String httpMethod, URL url)
	{
		super(user, password);
	}
}
