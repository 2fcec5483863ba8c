/*
 * Fetches an EMF resource over HTTP(S) and returns its body as an input stream, with
 * authentication built from the stored configuration node. Each call builds an SSL context and a
 * fresh client, resolves authentication for a GET on the URI, then sends either NTLM credentials
 * or an Authorization header.
 */
package com.zenriza.addons.wsdl;

import com.zenriza.addons.httprest.Md2AuthenticationFactory;
import com.zenriza.addons.httprest.NtlmAuthentication;
import com.drarara.xdi.base.core.auth.AuthenticationInfo;
import com.drarara.xdi.designer.core.SSLContextFactory;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.torrimex.md.MdNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.URIHandlerImpl;

class SecurizedHttpURIHandler extends URIHandlerImpl {
	/**
	 * Read again on every load, so one handler can serve many URIs.
	 */
	private MdNode authenticationNode;

	SecurizedHttpURIHandler(MdNode authenticationNode) {
		this.authenticationNode = authenticationNode;
	}

	@Override
	public InputStream createInputStream(final URI uri, final Map<?, ?> options) throws IOException {
		try {
			SSLContextFactory.SSLContextParameters contextParams = new SSLContextFactory.SSLContextParameters();
			// Default parameters; what the context trusts is decided by the factory.
			SSLContext sc = SSLContextFactory.createSSLContext(contextParams);
			try (ApacheHttpClient client = ApacheHttpClient.build(new ApacheHttpClient.SslConfig(sc))) {
				// A null result means the request goes out without authentication.
				AuthenticationInfo authorizationInfo = Md2AuthenticationFactory.getAuthenticationInfo(authenticationNode, new URL(uri.toString()), "GET", null);
				Map<String, Object> headers = new HashMap<>();
				Credentials credentials = null;
				if (authorizationInfo != null) {
					// NTLM is challenge-response, so it goes to the client as credentials rather
					// than as a fixed header.
					if (authorizationInfo instanceof NtlmAuthentication) {
						NtlmAuthentication ntlmAuthorization = (NtlmAuthentication) authorizationInfo;
						credentials = ApacheHttpClient.createNTAuthCredentials(ntlmAuthorization.getUsername(), ntlmAuthorization.getPassword().toCharArray(), ntlmAuthorization.getDomain());
					} else {
						headers.put("Authorization", authorizationInfo.getAuthenticationHeaderValue(null));
					}
				}
				// The body is copied into memory so the stream stays readable after
				// try-with-resources closes the client.
				return client.<InputStream>get(uri.toString(), Collections.emptyMap(), headers, credentials, false,
					response -> new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity())));
			}

		} catch (Exception e) {
			// Wraps every failure, checked or not, because the overridden method can only throw
			// IOException.
			throw new IOException(e);
		}
	}
}
