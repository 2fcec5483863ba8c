/*
 * Client credentials grant: takes the token-endpoint parameters built by AbstractGrantFlow from
 * the bean and sets grant_type to client_credentials, replacing any value already there.
 */
package com.zenriza.addons.oauth2.wizard;

import java.util.Map;

public class ClientCredentialGrantFlow extends AbstractGrantFlow {
	ClientCredentialGrantFlow(ResourceOwnerGrantBean bean) {
		super(bean);
	}
	
	@Override
	protected Map<String, String> getAccessTokenEndpointQueryParam() throws Exception {
		final Map<String, String> params = super.getAccessTokenEndpointQueryParam();		
		params.put("grant_type", "client_credentials"); //$NON-NLS-1$ //$NON-NLS-2$		
		return params;
	}

}
