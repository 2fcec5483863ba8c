/*
 * Builds the token-endpoint parameters for the OAuth2 password grant: it adds grant_type=password
 * and the bean's user name and password, both first passed through the inherited secret
 * resolution.
 */
package com.zenriza.addons.oauth2.wizard;

import java.util.Map;

public class ResourceOwnerGrantFlow extends AbstractGrantFlow {

	ResourceOwnerGrantFlow(ResourceOwnerGrantBean bean) {
		super(bean);
	}

	@Override
	protected Map<String, String> getAccessTokenEndpointQueryParam() throws Exception {
		Map<String, String> params = super.getAccessTokenEndpointQueryParam();
		params.put("grant_type", "password");
		String[] resolvedUserNameAndPassword = resolveSecrets(bean.userName,bean.password);
		params.put("username", resolvedUserNameAndPassword[0]);
		params.put("password", resolvedUserNameAndPassword[1]);
		return params;
	}
}
