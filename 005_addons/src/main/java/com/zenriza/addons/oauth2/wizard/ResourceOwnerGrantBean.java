/*
 * Mutable settings and results for token-endpoint flows, read and written directly through
 * package-private fields; every field starts empty or false rather than null.
 */
package com.zenriza.addons.oauth2.wizard;

import com.drarara.xdi.base.core.auth.OAuth2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceOwnerGrantBean {
    OAuth2.CredentialMode credentialMode = OAuth2.CredentialMode.NONE;

    String userName = "";  //$NON-NLS-1$

    String password = ""; //$NON-NLS-1$

    String tokenURI = "";  //$NON-NLS-1$

    String clientId = "";  //$NON-NLS-1$

    String clientSecret = "";  //$NON-NLS-1$

    String httpMethod = "";  //$NON-NLS-1$

    Map<String, String> responseInfo = new HashMap<>(); // Could contains other information than access_token

    String name = ""; //$NON-NLS-1$

    List<String> scopes = new ArrayList<>();

    Map<String, String> authParams = new HashMap<>();

    Map<String, String> additionalHeaders = new HashMap<>();
    
    List<AuthorizationCodeGrantBean.Preconf> preconfs = new ArrayList<>();

    private boolean changed = false;
    boolean enableCertificateVerification;
    boolean enableHostnameVerification;

    /**
     * Marks the settings edited and drops the previous response details; nothing resets the
     * private flag, so it stays true afterwards.
     */
    public void changed() {
        changed = true;
        responseInfo.clear();
    }

    public boolean isChanged() {
        return changed;
    }
}
