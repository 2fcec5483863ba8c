/*
 * Runs the browser part of an OAuth2 authorization code or implicit grant inside an SWT dialog and
 * turns the redirect into tokens. getToken builds the authorization query with a random state.
 * When the redirect URI contains "localhost" it also starts a local HTTP server, then blocks in
 * BrowserDialog.open until the shell closes. The redirect URL is captured in
 * dialog.handledRedirectionQuery, written either by the browser's location listener on the UI
 * thread or by the server handler on its own thread. Afterwards the server is stopped and the URL
 * is parsed: implicit fragments become the response directly, while a code is checked against the
 * state and exchanged through GrantFlow.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.ui.conf.custom.Activator;
import com.zenriza.ui.conf.custom.preference.ConfPreferencePage;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class AuthorizationCodeGrantFlow {
	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Settings for the whole flow; the browser listener and the server handler both read
	 * redirectURI and isImplicit from it while the dialog is open.
	 */
	AuthorizationCodeGrantBean bean;	
	
	private class BrowserDialog {
		Text url;
		/**
		 * Stays null until a redirect is seen; getToken reads it only after open returns and
		 * treats null as the window being closed without a redirect.
		 */
		String handledRedirectionQuery = null;
		Shell sh = null;
		
		/**
		 * Blocks the caller by running its own event loop until the shell is disposed, whether by
		 * the listener, by close() or by the user; headers are "Name: value" strings sent with no
		 * post data.
		 */
		public void open(Shell parent, String url, String[] headers) {
			sh = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
			sh.setText(Messages.AuthorizationCodeGrantFlow_0);
			sh.setSize(800, 600);
			sh.setLayout(new GridLayout());
			
			this.url = new Text(sh, SWT.BORDER);
			this.url.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			this.url.setEditable(false);
			
			Browser b = new Browser(sh, SWT.NONE);
			b.setLayoutData(new GridData(GridData.FILL_BOTH));
			b.addLocationListener(new LocationListener() {
				@Override
				public void changing(LocationEvent event) {
					// query and fragment may carry the authorization code or the token
					logger.debug(event.location.split("[?#]", 2)[0]); //$NON-NLS-1$
				}
				
				@Override
				public void changed(LocationEvent event) {
					BrowserDialog.this.url.setText(event.location);
					if(event.location.startsWith(bean.redirectURI)) {
						handledRedirectionQuery = event.location;
						sh.close();
					}
				}
			});
			
			
			b.setUrl(url, null, headers);
			
			sh.open();
			Display display = sh.getDisplay();
			// Loops on disposal rather than on a flag, so every way of closing the shell ends it;
			// an exception from one dispatched event is logged and the loop carries on.
			for(Shell loopShell = sh; loopShell.isDisposed() == false;) {
				try {
					if (display.readAndDispatch())
						continue;
					display.sleep();
					continue;
				} catch (Exception ex) {
					logger.debug("unexpected", ex);
				}
			}

			// Processes paint requests left after the shell went away, skipped when the display
			// itself is disposed.
			if (!display.isDisposed())
				display.update();
		}
		
		public void close() {
			// Posted through asyncExec, because the local server calls this from its own thread
			// and SWT widgets may only be touched on the UI thread; the browser may have closed the
			// shell first.
			Display.getDefault().asyncExec(() -> {
				if (!sh.isDisposed())
					sh.close();
			});
		}
	}
	
	/**
	 * A message dialog with one extra button that opens the configuration preference page in a new
	 * preference dialog.
	 */
	private class PortWarningDialog extends MessageDialog  {

		public PortWarningDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage,
				String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
			super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
		}
		@Override
	    protected void createButtonsForButtonBar(Composite parent) {
			super.createButtonsForButtonBar(parent);
			// The extra button gets id 20 next to the standard buttons; its work is done in the
			// selection listener below.
			Button button = createButton(parent, 20, Messages.AuthorizationCodeGrantFlow_1, false);
			button.addSelectionListener(new SelectionAdapter() {
		        @Override
		        public void widgetSelected(SelectionEvent e) {
		        	// A new page and manager are built on every click, with the page as the only
		        	// root node.
		        	ConfPreferencePage page = new ConfPreferencePage();
		        	PreferenceManager mgr = new PreferenceManager();
					IPreferenceNode node = new PreferenceNode("1", page); //$NON-NLS-1$
					mgr.addToRoot(node);
					PreferenceDialog dialog = new PreferenceDialog(getShell(), mgr);
					dialog.create();
					dialog.setMessage(page.getTitle());
					dialog.open();
		        }
		    });
	    }
	}
	
	/**
	 * Splits a token response map into the four standard fields and the rest.
	 */
	public static class AccessTokenResponse {
		String token;
		String tokenType;
		String expireIn;
		String refreshToken;
		Map<String, String> allInfos;
		
		/**
		 * Removes the standard keys from the given map, so the caller's map is changed and kept as
		 * allInfos with only the leftovers; {access_token=a, token_type=bearer, state=s} gives
		 * token a, tokenType bearer, expireIn and refreshToken null, allInfos {state=s}.
		 */
		public AccessTokenResponse(Map<String, String> map) {
			this.token = map.remove("access_token");
			this.tokenType = map.remove("token_type");
			this.expireIn = map.remove("expires_in");	
			this.refreshToken = map.remove("refresh_token");
			this.allInfos = map;
			
		}
	}
	
	AuthorizationCodeGrantFlow(AuthorizationCodeGrantBean bean) {
		this.bean = bean;
	}
	
	/**
	 * Returns null when the user declines to go on with a busy port or closes the browser without
	 * a redirect; throws on an error response, a missing code, a state mismatch or a server that
	 * fails to start.
	 */
	public AccessTokenResponse getToken(IWizard wizard) throws Exception {
		String url = bean.authorizationURI;
		Map<String, String> queryParam = getAuthorizationEndpointQueryParam();
		// Read back from the map because authParams are merged after the random state, so a
		// "state" entry there replaces it and becomes the value checked later.
		final String expectedState = queryParam.get("state"); //$NON-NLS-1$
		
		// Final so the server handler can write the captured URL into it.
		final BrowserDialog dialog = new BrowserDialog();
		
		HttpServer server = null;
		HttpContext ctx = null;
		int port = Activator.getDefault().getPreferenceStore().getInt(ConfPreferencePage.LOCAL_HTTP_SERVER_PORT);
		boolean startServer = bean.redirectURI.contains("localhost"); //$NON-NLS-1$
		
		if(startServer) {
			try {
				InetSocketAddress add = new InetSocketAddress("localhost", port); //$NON-NLS-1$
				server = HttpServer.create(add, 0);
				// The root context receives every path, so whatever path the redirect uses reaches
				// this handler.
				ctx = server.createContext("/", new HttpHandler() { //$NON-NLS-1$
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						// Stores redirectURI followed by the request's path and query, so the
						// parameters the parser reads later are those of the request the browser
						// sent here.
						exchange.getResponseHeaders().add("Location", dialog.handledRedirectionQuery = bean.redirectURI + exchange.getRequestURI().toString()); //$NON-NLS-1$
						// Answered at once, with no body, so the browser does not wait; the dialog
						// closing is what ends the flow. The implicit flow's token is in the URL
						// fragment, which only the browser sees, so there the browser closes it.
						exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_AUTHORITATIVE, -1);
						exchange.close();
						if(!bean.isImplicit)
							dialog.close();
					}
				});
				
				// A null executor makes the server use its default, which runs the handler on the
				// thread created by start, not on the UI thread.
				server.setExecutor(null);
				server.start();
			}catch(BindException be) {
				// A busy port leaves server null; answering no returns null before the browser
				// opens, answering yes goes on with no server so only the browser listener can
				// capture the redirect.
				if(!MessageDialog.open(MessageDialog.QUESTION, wizard.getContainer().getShell(), Messages.AuthorizationCodeGrantFlow_12, NLS.bind(Messages.AuthorizationCodeGrantFlow_13, port), 4)) {
					return null;
				}
			}catch(Exception ex) {
				// Any other failure tears down whatever part of the server was set up before
				// rethrowing.
				if(server != null) {
					if(ctx != null) {
						server.removeContext(ctx);
					}
					server.stop(1);
				}
				throw ex;
			}
		}
		
		// Extra headers go with the browser's first request as "Name: value" lines.
		List<String> headers = new ArrayList<String>();
		
		if(bean.additionalHeaders != null) {
			for(java.util.Map.Entry<String, String> entry : bean.additionalHeaders.entrySet()) {
				headers.add(entry.getKey() + ": " + entry.getValue()); //$NON-NLS-1$
			}
		}
		
		try {
			// The parameters are added to any query already in authorizationURI and encoded by the
			// builder; their order follows the HashMap, so it is not fixed.
			URI uriWithParam = new URIBuilder(url).addParameters(queryParam.entrySet().stream().map(entry -> {
				return new BasicNameValuePair(entry.getKey(), entry.getValue());
			}).map(pair -> (NameValuePair) pair).toList()).build();
			
			dialog.open(wizard.getContainer().getShell(), uriWithParam.toString(), headers.toArray(new String[0]));
		} finally {
			try {
				// The server is stopped once the dialog returns, whether or not a redirect came in,
				// and when the URI or the dialog fails.
				if(server != null) {
					if(ctx != null) {
						server.removeContext(ctx);
					}
					// Waits at most one second for open exchanges before the server stops.
					server.stop(1);
				}
			}catch(Exception ex) {
				logger.warn("Error while stopping the local http server", ex); //$NON-NLS-1$
			}
		}
		
		if(dialog.handledRedirectionQuery != null) {
			if(bean.isImplicit) {
				// Implicit grants return the token in the fragment after "#", so the fragment is
				// parsed instead of the query.
				URLParser parser = new URLParser(dialog.handledRedirectionQuery, URLParser.MODE_FRAGMENT);
				
				HashMap<String, String> res = new HashMap<String, String>();
				
				for(String s : parser.getParameters()) {
					res.put(s, parser.getParameter(s));
				}

				// A missing returned state fails the check too, since equals on null is false.
				checkState(expectedState, res.get("state")); //$NON-NLS-1$

				// "state" and any other non-standard keys of this map end up in allInfos.
				return new AccessTokenResponse(res);
			}else {
				URLParser parser = new URLParser(dialog.handledRedirectionQuery, URLParser.MODE_PARAMETER);
				String code = parser.getParameter("code"); //$NON-NLS-1$
				
				// A missing code is reported with the "error" parameter when there is one.
				if(code == null) {
					String error = parser.getParameter("error"); //$NON-NLS-1$
					
					if(error != null) {
						// For "?error=access_denied&state=s" the message is the error text, then
						// "access_denied", then "state: s" on its own line.
						StringBuilder builder = new StringBuilder();
						for(String s : parser.getParameters()) {
							if(!s.equals("error")) { //$NON-NLS-1$
								builder.append(s + ": " + parser.getParameter(s) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
							}
						}
						throw new Exception(Messages.AuthorizationCodeGrantFlow_21 + error + "\n" + builder.toString()); //$NON-NLS-1$
					}
					throw new Exception("The authorization server returned no authorization code"); //$NON-NLS-1$
				}
				
				// The state is compared only once a code exists, so an error response is reported
				// even when its state is wrong.
				checkState(expectedState, parser.getParameter("state")); //$NON-NLS-1$
				
				// Exchanges the code at the token endpoint.
				GrantFlow flow = new GrantFlow(bean, code);
				return flow.getToken();
			}
		}
		
		return null;
	}
	
	/**
	 * A null expected state skips the check; otherwise any returned value that differs, null
	 * included, throws.
	 */
	private void checkState(String expectedState, String returnedState) throws Exception {
		if(expectedState != null && !expectedState.equals(returnedState)) {
			throw new Exception("The state returned by the authorization server does not match the state of the request"); //$NON-NLS-1$
		}
	}
	
	/**
	 * Order of puts matters: authParams override response_type, client_id, redirect_uri and state,
	 * while scope is put last and always wins; ["openid","email"] becomes "openid email", an empty
	 * list an empty scope.
	 */
	private Map<String, String> getAuthorizationEndpointQueryParam() throws Exception {
        final Map<String, String> params = new HashMap<>();
        
        if(bean.isImplicit) {
        	params.put("response_type", "token"); //$NON-NLS-1$ //$NON-NLS-2$
        }else {
        	params.put("response_type", "code"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The client id goes through the secrets resolver and the first resolved value is sent.
        params.put("client_id", new SecretsResolver().resolveSecrets(bean.clientId)[0]); //$NON-NLS-1$

        // redirect_uri is left out when the configured one is blank.
        if(!bean.redirectURI.trim().isEmpty()) {
        	 params.put("redirect_uri", bean.redirectURI); //$NON-NLS-1$
        }
        
        params.put("state", UUID.randomUUID().toString()); //$NON-NLS-1$
        
        if(bean.authParams != null) {
            params.putAll(bean.authParams);
        }
        
        params.put("scope", String.join(" ", bean.scopes)); //$NON-NLS-1$ //$NON-NLS-2$
        
        return params;
    }

    /**
     * Adapts the code bean to AbstractGrantFlow, which takes a ResourceOwnerGrantBean: only the
     * token URI, extra headers and the two verification flags are copied, the method is forced to
     * POST, and the other fields keep the new bean's defaults.
     */
    private static final class GrantFlow extends AbstractGrantFlow {

        private final AuthorizationCodeGrantBean codeBean;
        private final String authorizationCode;

        GrantFlow(AuthorizationCodeGrantBean codeBean, String authorizationCode) {
            super(new ResourceOwnerGrantBean());
            this.codeBean = codeBean;
            this.authorizationCode = authorizationCode;
            this.bean.tokenURI = codeBean.tokenURI;
            this.bean.additionalHeaders = codeBean.additionalHeaders;
            this.bean.enableCertificateVerification = codeBean.enableCertificateVerification;
            this.bean.enableHostnameVerification = codeBean.enableHostnameVerification;
            this.bean.httpMethod = "POST"; //$NON-NLS-1$
        }

        @Override
        protected Map<String, String> getAccessTokenEndpointQueryParam() throws Exception {
            final Map<String, String> params = new HashMap<>();

            params.put("grant_type", "authorization_code"); //$NON-NLS-1$ //$NON-NLS-2$

            params.put("redirect_uri", codeBean.redirectURI); //$NON-NLS-1$
            params.put("code", authorizationCode); //$NON-NLS-1$

            // Id and secret are resolved in one call; index 0 is the id and index 1 the secret, in
            // argument order.
            final String[] clientIdAndSecrets = resolveSecrets(
                    codeBean.clientId,
                    codeBean.clientSecret
            );

            params.put("client_id", clientIdAndSecrets[0]); //$NON-NLS-1$
            params.put("client_secret", clientIdAndSecrets[1]); //$NON-NLS-1$


            return params;
        }
    }
}
