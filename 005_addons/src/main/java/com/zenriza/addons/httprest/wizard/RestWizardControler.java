package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.Md2AuthenticationFactory;
import com.drarara.xdi.base.core.auth.AuthenticationInfo;
import com.torrimex.md.MdNode;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RestWizardControler {

	private final Logger logger = LogManager.getLogger(this.getClass());

	private final static WeakHashMap<MdNode, InputHint> inputHints = new WeakHashMap<MdNode, RestWizardControler.InputHint>();
	private InputHint hint = null;
	private RestWizardBean bean;
	private MdNode reversedMdNode;
	private MdNode authenticationNode; // Store the selected authentication node
										// after the wizard
	private MdNode authenticationProxyNode; // Store the selected authentication
											// proxy node after the wizard

	private MdNode keyStoreNode;

	private MdNode trustStoreNode;

	private List<MdNode> securityNodes = new ArrayList<MdNode>(); // List of
																	// authentication
																	// node
																	// available
																	// for this
																	// model (in
																	// model
																	// editor)
	private MdNode rootMdNode; // Store the root node to be able to get
								// authentication and proxy nodes
	private List<MdNode> proxyHttpNode = null;
	private List<MdNode> keyStoreAndTrustStoreNodeList = null;

	private InvokeResult lastResult;

	public static enum BindingType {
		// HTTP
		HTTP_HEADER("http:header", Arrays.asList(RestWizard.RestReverseMode.WSDL, RestWizard.RestReverseMode.HTTPREST)), //$NON-NLS-1$
		HTTP_METHOD("http:method", Arrays.asList(RestWizard.RestReverseMode.WSDL)), //$NON-NLS-1$
		HTTP_URL_ENCODED("http:urlEncoded", Arrays.asList(RestWizard.RestReverseMode.WSDL, RestWizard.RestReverseMode.HTTPREST)), //$NON-NLS-1$
		HTTP_URL_REPLACEMENT("http:urlReplacement", Arrays.asList(RestWizard.RestReverseMode.WSDL, RestWizard.RestReverseMode.HTTPREST)), //$NON-NLS-1$
		// MIME
		MIME_CONTENT("mime:content", Arrays.asList(RestWizard.RestReverseMode.WSDL, RestWizard.RestReverseMode.HTTPREST)), //$NON-NLS-1$
		HTTP_COOKIE("http:cookie", Arrays.asList(RestWizard.RestReverseMode.HTTPREST)); //$NON-NLS-1$

		private String code;
		private Set<RestWizard.RestReverseMode> enabledModes;

		private BindingType(String code, List<RestWizard.RestReverseMode> modes) {
			this.code = code;
			if (modes != null) {
				this.enabledModes = new HashSet<RestWizard.RestReverseMode>(modes);
			} else {
				this.enabledModes = new HashSet<RestWizard.RestReverseMode>();
			}
		}

		public String getCode() {
			return this.code;
		}

		public boolean isActive(final RestWizard.RestReverseMode reverseMode) {
			return this.enabledModes.contains(reverseMode);
		}

	}

	public static class InputHint {

		Map<String, String> parameterValues = new HashMap<String, String>();
		String txtInput = ""; //$NON-NLS-1$

	}

	public class InvokeResult {

		private String charSet;
		private String contentType;
		private String datas;
		private boolean error;
		private Map<String, List<String>> headers;
		private Map<String, String> cookies;
		private String responseMessage;
		private int responseCode;

		/**
		 * Constructor
		 * 
		 * @param encoding
		 * @param datas
		 * @param error
		 * @param headers
		 * @param cookies
		 * @param responseMessage
		 * @param responseCode
		 */
		public InvokeResult(final String encoding, final byte[] datas, final boolean error, final Map<String, List<String>> headers, final Map<String, String> cookies, final String responseMessage, final int responseCode) {
			super();
			this.error = error;
			this.headers = headers;
			this.cookies = cookies;
			this.responseMessage = responseMessage;
			this.responseCode = responseCode;

			// The headers map must not be null; only the key "Content-Type" (matched ignoring case
			// and surrounding spaces) is read, and a null key is skipped.
			for (final String k : this.headers.keySet()) {
				if (k == null) {
					continue;
				}

				// Header
				if ((k.trim()).equalsIgnoreCase("Content-Type")) { //$NON-NLS-1$
					final List<String> l = this.headers.get(k);
					if (l != null) {
						// Extract content type and charset from the headers
						for (final String s : l) {
							// Example: "application/json; charset=ISO-8859-1" gives contentType
							// "application/json" and charSet "ISO-8859-1". When the header holds
							// several values, the last value decides the content type, while the
							// charset is only overwritten by a value that has a charset parameter.
							if (s.contains(";")) { //$NON-NLS-1$
								final int i = s.indexOf(";"); //$NON-NLS-1$
								this.contentType = s.substring(0, i);
								final int c = s.toLowerCase().indexOf("charset=", i); //$NON-NLS-1$
								if (c >= 0) {
									this.charSet = s.substring(c + "charset=".length()).split(";")[0].trim(); //$NON-NLS-1$ //$NON-NLS-2$
								}
							} else {
								this.contentType = s;
							}
						}
					}
				}
			}
			// The charset priority is the response header, then the caller's encoding, then UTF-8.
			if (this.charSet == null) {
				// If no charset in the headers, use the given encoding, else UTF-8
				if (encoding != null) {
					this.charSet = encoding;
				} else {
					this.charSet = "UTF-8"; //$NON-NLS-1$
				}
			}
			// An unknown charset name falls back to the platform default decoding instead of
			// failing the whole result.
			try {
				this.datas = new String(datas, this.charSet);
			} catch (final UnsupportedEncodingException e) {
				this.datas = new String(datas);
			}
		}

		String getCharset() {
			return this.charSet;
		}

		String getContentType() {
			return this.contentType;
		}

		String getDatas() {
			return this.datas;
		}

		Map<String, List<String>> getHeaders() {
			return this.headers;
		}

		Map<String, String> getCookies() {
			return this.cookies;
		}

		public String getHttpResponseMessage() {
			return this.responseMessage;
		}

		public int getHttpResponseCode() {
			return this.responseCode;
		}

		boolean isError() {
			return this.error;
		}

		public void setContentType(final String s) {
			if (s != null) {
				this.contentType = s;
			}
		}

		/**
		 * Identify mime type of the invoke result
		 * 
		 * @return
		 */
		public String computeMediaType() {
			// Try to find a media type for the http response code
			final String defaultMediaType = RestWizardControler.this.bean.getHttpOutputMediaTypePerResultCode().get("" + this.responseCode);
			if (defaultMediaType != null && !defaultMediaType.isEmpty()) {
				return defaultMediaType;
			}

			// Try to use the global default mediatype
			final String mediaType = RestWizardControler.this.bean.getHttpOutputMediaType();
			if (mediaType != null && !mediaType.isEmpty()) {
				return mediaType;
			}

			// Use the response content type
			if (this.contentType != null) {
				// The order of these checks matters, because a type such as "application/xml+json"
				// contains both words and resolves to JSON.
				if (this.contentType.toLowerCase().contains("json")) { //$NON-NLS-1$
					return InvocationUI.MimeType.JSON.getMediaType();
				} else if (this.contentType.toLowerCase().contains("xml")) { //$NON-NLS-1$
					return InvocationUI.MimeType.XML.getMediaType();
				} else if (this.contentType.toLowerCase().contains("text")) { //$NON-NLS-1$
					return InvocationUI.MimeType.TEXT.getMediaType();
				} else if (this.contentType.toLowerCase().contains("form")) { //$NON-NLS-1$
					return InvocationUI.MimeType.FORM.getMediaType();
				}
			}
			return ""; //$NON-NLS-1$
		}

	}

	public class InvocationInput {
		public String method;
		public MdNode securityNode;
		public MdNode proxySecurityNode;
		public List<RestWizardBean.Parameter> parameters = new ArrayList<RestWizardBean.Parameter>();
		public String endpoint;
		public String resource;
		public List<String> resources = new ArrayList<String>();
		public String input;
		public String inputMediaType;
		public String inputContentType;
		public List<String[]> headers;
		public AuthenticationInfo authenticationInfo;
		public AuthenticationInfo authenticationProxyInfo;

		public InvocationInput(final RestWizard.RestReverseMode reverseMode, final URL url, final String method, final List<RestWizardBean.Parameter> parameters, final String endpoint, final String resource, final List<String> resources, final String inputContentType, final String inputMediaType, final String input, final List<String[]> headers,
				final MdNode securityNode, final MdNode proxySecurityNode) {
			this.method = method;
			this.parameters = parameters;
			this.endpoint = endpoint;
			this.resource = resource;
			this.resources = resources;
			this.inputContentType = inputContentType;
			this.inputMediaType = inputMediaType;
			this.input = input;
			this.headers = headers;
			this.securityNode = securityNode;
			this.proxySecurityNode = proxySecurityNode;

			// Authentication is built eagerly, so a failure here is only logged and the info stays
			// null.
			this.authenticationInfo = this.createAuthentication(this.securityNode, url);
			this.authenticationProxyInfo = this.createProxyAuthentication(this.proxySecurityNode, url);

			// For GET and HEAD, the body is dropped unless a parameter is bound as MIME content.
			// In HTTP REST mode a GET keeps its body even without such a parameter, but HEAD does
			// not.
			if ("GET".equals(method) || "HEAD".equals(method)) { //$NON-NLS-1$ //$NON-NLS-2$
				boolean supportInput = false;
				// Check if a parameter has mime content
				for (final RestWizardBean.Parameter p : parameters) {
					if (p.type == BindingType.MIME_CONTENT) {
						supportInput = true;
						break;
					}
				}
				// If we are reversing http rest, we are supporting input for
				// the GET method
				if ("GET".equals(method) && reverseMode == RestWizard.RestReverseMode.HTTPREST) { //$NON-NLS-1$
					supportInput = true;
				}

				if (!supportInput) {
					this.input = null;
				}
			}
		}

		/**
		 * The result is also stored in the field; after a failure, the earlier value of the field
		 * (null on first construction) is returned.
		 */
		private AuthenticationInfo createAuthentication(final MdNode securityNode, final URL url) {
			try {
				this.authenticationInfo = Md2AuthenticationFactory.getAuthenticationInfo(securityNode, url, this.getMethod(), this.proxySecurityNode);
			} catch (final Exception e) {
				RestWizardControler.this.logger.warn("Error while creating authentication info", e);
			}
			return this.authenticationInfo;
		}

		private AuthenticationInfo createProxyAuthentication(final MdNode securityNode, final URL url) {
			try {
				this.authenticationProxyInfo = Md2AuthenticationFactory.getAuthenticationInfo(securityNode, url, this.getMethod(), null);
			} catch (final Exception e) {
				RestWizardControler.this.logger.warn("Error while creating authentication info", e);
			}
			return this.authenticationProxyInfo;
		}

		public AuthenticationInfo getAuthenticationInfo() {
			return this.authenticationInfo;
		}

		public MdNode getAuthenticationNode() {
			return this.securityNode;
		}

		public MdNode getAuthenticationProxyNode() {
			return this.proxySecurityNode;
		}

		public String getEndpoint() {
			return this.endpoint;
		}

		public List<String[]> getHeaders() {
			return this.headers;
		}

		public String getInput() {
			return this.input;
		}

		public String getInputContentType() {
			return this.inputContentType;
		}

		public String getMediaType() {
			return this.inputMediaType;
		}

		public String getMethod() {
			return this.method;
		}

		public List<RestWizardBean.Parameter> getParameters() {
			return this.parameters;
		}

		public AuthenticationInfo getProxyAuthenticationInfo() {
			return this.authenticationProxyInfo;
		}

		public List<String> getResources() {
			return this.resources;
		}

		public String getResource() {
			return this.resource;
		}

	}

	private NodeHandlerI nodeHandler;

	private RestWizard.RestReverseMode reverseMode;

	public RestWizardControler(final MdNode reversedNode, final RestWizard.RestReverseMode reverseMode) {
		super();
		this.reversedMdNode = reversedNode;

		// The hint is read both before and after initialize(). initialize() creates and registers
		// an empty hint when none exists, so after construction hint is never null.
		this.hint = inputHints.get(this.reversedMdNode);
		this.reverseMode = reverseMode;
		this.bean = new RestWizardBean(reverseMode);
		if (reverseMode.equals(RestWizard.RestReverseMode.HTTPREST)) {
			this.nodeHandler = new NodeHandlerRest(this);
		} else {
			this.nodeHandler = new NodeHandlerWsdl(this);
		}
		this.initialize();
		// The job is a user job, so it shows progress to the user.
		this.invokeJob.setUser(true);
		this.hint = inputHints.get(this.reversedMdNode);
	}

	public RestWizard.RestReverseMode getReverseMode() {
		return this.reverseMode;
	}

	/**
	 * Return the selected node
	 * 
	 * @return
	 */
	public MdNode getAuthenticationMdNode() {
		return this.authenticationNode;
	}

	/**
	 * Return the selected proxy node in authentication
	 * 
	 * @return
	 */
	public MdNode getAuthenticationProxyMdNode() {
		return this.authenticationProxyNode;
	}

	/**
	 * Return authentication node available
	 * 
	 * @return
	 */
	public List<MdNode> getExistingAuthenticationMdNode() {
		return this.securityNodes;
	}

	/**
	 * Set the list of authentication mdNode available (in model editor)
	 * 
	 * @param securityNodes
	 */
	public void setAuthenticationMdNodes(final List<MdNode> securityNodes) {
		this.securityNodes = securityNodes;
	}

	private void initialize() {
		if (this.hint == null) {
			// The WeakHashMap is keyed by the reversed node, so a hint lives only as long as that
			// node is still referenced elsewhere. The map is static and shared by all controllers
			// without any synchronization.
			inputHints.put(this.reversedMdNode, this.hint = new InputHint());
		}
		// The bean must be filled before the invocation input is built, because
		// createInvocationInput reads everything from the bean.
		this.nodeHandler.fillBean(this.reversedMdNode);

		this.createInvocationInput();
	}

	/**
	 * Refresh list of authentication nodes available under the root node
	 * 
	 * @return
	 */
	public List<MdNode> refreshExistingAuthenticationMdNode() {
		// The list is rebuilt on every call, unlike the proxy and keystore lists, which are
		// cached.
		this.securityNodes = new ArrayList<MdNode>();
		// rootMdNode must be set through setRootMdNode before this is called.
		this.securityNodes.addAll(this.rootMdNode.getNodeByCode("com.torrimex.wsdl.oauth")); //$NON-NLS-1$
		this.securityNodes.addAll(this.rootMdNode.getNodeByCode("com.torrimex.wsdl.oauth2")); //$NON-NLS-1$
		this.securityNodes.addAll(this.rootMdNode.getNodeByCode("com.torrimex.wsdl.basicauth")); //$NON-NLS-1$
		this.securityNodes.addAll(this.rootMdNode.getNodeByCode("com.torrimex.wsdl.ntlm")); //$NON-NLS-1$
		this.nodeHandler.refreshExistingAuthenticationMdNode(this.rootMdNode);

		return this.securityNodes;
	}

	/**
	 * Return list of available proxy declared in the model
	 * 
	 * @return
	 */
	public List<MdNode> refreshExistingProxyMdNode() {

		// The result is computed once and cached, so proxies added to the model later are not seen
		// by this controller. A failed lookup is cached as an empty list.
		if (this.proxyHttpNode == null) {
			try {
				this.proxyHttpNode = this.rootMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_PROXY_REF");
			} catch (final Exception ex) {
				this.logger.warn("Error while refreshing proxy node", ex);
			}
			if (this.proxyHttpNode == null) {
				this.proxyHttpNode = Collections.emptyList();
			}
		}
		return this.proxyHttpNode;
	}

	/**
	 * Refresh list of kestore and truststore found in the current project
	 * 
	 * @return
	 */
	public List<MdNode> refreshExistingKeystoreAndTruststoreMdNode() {

		// This uses the same cache-once rule as the proxy list; on failure the cached value is an
		// empty list.
		if (this.keyStoreAndTrustStoreNodeList == null) {

			try {
				this.keyStoreAndTrustStoreNodeList = this.rootMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_KEYSTORE_TRUSTSTORE_REF");
			} catch (final Exception ex) {
				java.util.logging.Logger.getLogger(RestWizardControler.class.getName()).log(Level.SEVERE, Messages.NodeHandlerWsdl_0, ex);
			}
			if (this.keyStoreAndTrustStoreNodeList == null) {
				this.keyStoreAndTrustStoreNodeList = Collections.emptyList();
			}
		}
		return this.keyStoreAndTrustStoreNodeList;
	}

	public InvokeResult getLastResult() {
		return this.lastResult;
	}

	public RestWizardBean getBean() {
		return this.bean;
	}

	private Job invokeJob = new Job(Messages.WSController_2) {

		@Override
		public IStatus run(final IProgressMonitor monitor) {
			try {
				final RuntimeHttpInvoker i = new RuntimeHttpInvoker(RestWizardControler.this);
				// The invocation input is rebuilt from the bean when the job runs, so edits made
				// after scheduling but before running are included.
				final InvokeResult result = i.doSend(RestWizardControler.this.createInvocationInput());
				// A cancelled call keeps no result
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				RestWizardControler.this.lastResult = result;
			} catch (final Throwable ex) {
				return new Status(Status.ERROR, "com.zenriza.addons.httprest", Messages.WSController_3, ex); //$NON-NLS-1$
			}

			return Status.OK_STATUS;
		}
	};

	/**
	 * Schedule the invocation job
	 * 
	 * @return
	 */
	public Job handleCallURL() {
		// Cancelling first means that rescheduling an already running job is a request to cancel
		// it and run again, rather than a second job running in parallel.
		this.invokeJob.cancel();
		this.invokeJob.setUser(true);
		this.invokeJob.schedule();
		return this.invokeJob;
	}

	public void handleCancelCall() {
		this.invokeJob.cancel();
		// lastResult is cleared between the two cancels, so an earlier result is not shown after a
		// cancel.
		this.lastResult = null;
		this.invokeJob.cancel();
	}

	public URL getURL() throws MalformedURLException, UnsupportedEncodingException {
		// The URL is the endpoint, then the encoded path, then the query already written in the
		// resource, then the URL-encoded parameters.
		String resource = this.getBean().getHttpResourcePath();

		// Build query parameters
		final List<RestWizardBean.Parameter> params = new ArrayList<RestWizardBean.Parameter>();
		for (final RestWizardBean.Parameter p : this.getBean().getParameters()) {
			// A parameter is skipped when it has no value, has no type, or is not marked to send.
			if (p.value == null || p.type == null || !p.send) {
			} else {
				switch (p.type) {
					case HTTP_URL_ENCODED:
						params.add(p);
						break;
					case HTTP_URL_REPLACEMENT:
						// A replacement value is inserted before the path is encoded, so its
						// characters are encoded too; for example "{id}" (REST) or "(id)" (a WSDL
						// location) with the value "a b" becomes "a%20b".
						resource = resource.replace("{" + p.name + "}", p.value).replace("(" + p.name + ")", p.value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						break;
					default:
						break;
				}
			}
		}

		final StringBuffer buf = new StringBuffer();
		buf.append(this.getBean().getHttpEndpoint());

		final StringBuffer pathBuf = new StringBuffer();
		String resourceQuery = null;

		// A trailing '?' with nothing after it is dropped and no query is kept.
		if (resource.contains("?")) { //$NON-NLS-1$
			final int i = resource.indexOf("?"); //$NON-NLS-1$
			resourceQuery = i + 1 < resource.length() ? resource.substring(i + 1) : null;
			resource = resource.substring(0, i);
		}

		// The limit -1 keeps empty segments, so "a//b/" keeps its double and trailing slashes;
		// each segment is encoded on its own, so the '/' separators survive.
		final String[] p = resource.split("/", -1); //$NON-NLS-1$
		for (int i = 0; i < p.length; i++) {
			if (i == 0) {
				// Skip the empty segment before a leading '/'
				if (resource.startsWith("/")) { //$NON-NLS-1$
					continue;
				}
			} else {
				pathBuf.append("/"); //$NON-NLS-1$
			}
			// Form encoding gives '+' for a space, which a path reads as a plus
			pathBuf.append(URLEncoder.encode(p[i], "UTF-8").replace("+", "%20")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		buf.append(pathBuf);

		// Add query from previous one
		if (resourceQuery != null) {
			// Always add a first separator before adding the first parameter
			buf.append("?"); //$NON-NLS-1$
			boolean first = true;
			for (final String s : resourceQuery.split("&")) { //$NON-NLS-1$
				// Don't add a parameter separator for the first parameter
				// (already added)
				if (!first) {
					buf.append("&"); //$NON-NLS-1$
				} else {
					first = false;
				}
				// Only the part before the second '=' is kept; "k=a=b" becomes "k=a".
				final String[] p1 = s.split("="); //$NON-NLS-1$
				buf.append(URLEncoder.encode(p1[0], "UTF-8")); //$NON-NLS-1$
				if (p1.length > 1) {
					buf.append("="); //$NON-NLS-1$
					buf.append(URLEncoder.encode(p1[1], "UTF-8")); //$NON-NLS-1$
				}
			}
		}

		if (params.size() > 0) {
			// The separator depends on whether the resource already put a '?' in the URL.
			if (resourceQuery == null) {
				buf.append("?"); //$NON-NLS-1$
			} else {
				// We already have other parameters
				buf.append("&"); //$NON-NLS-1$
			}
			final StringBuffer bufParameters = new StringBuffer();
			for (final RestWizardBean.Parameter p1 : params) {
				if (bufParameters.length() > 0) {
					bufParameters.append("&"); //$NON-NLS-1$
				}
				bufParameters.append(URLEncoder.encode(p1.name, "UTF-8")); //$NON-NLS-1$
				bufParameters.append("="); //$NON-NLS-1$
				bufParameters.append(URLEncoder.encode(p1.value, "UTF-8")); //$NON-NLS-1$
			}
			buf.append(bufParameters.toString());
		}

		return new URL(buf.toString());
	}

	public List<MdNode> getNewNode(final MdNode originalMdNode) {
		return this.nodeHandler.getNewNode(originalMdNode, this.createInvocationInput());
	}

	private InvocationInput createInvocationInput() {
		// An invalid URL leaves the url null
		URL url = null;
		try {
			url = this.getURL();
		} catch (final Exception e) {

		}
		return new InvocationInput(this.reverseMode, url, this.getBean().getHttpMethod(), this.getBean().getParameters(), this.getBean().getHttpEndpoint(), this.getBean().getHttpResourcePath(), this.getBean().getHttpResourcePaths(), this.getBean().getHttpInputContentType(),
				this.getBean().getHttpInputMediaType(), this.getBean().getInputData(), this.getBean().getHeaders(), this.getAuthenticationMdNode(), this.getAuthenticationProxyMdNode());
	}

	public InputHint getHint() {
		return this.hint;
	}

	public MdNode getReversedMdNode() {
		return this.reversedMdNode;
	}

	/**
	 * Get the parent node for retrieved security and proxy object
	 * 
	 * @return
	 */
	public MdNode getSecurityParentNode() {
		return this.rootMdNode;
	}

	/**
	 * Set the md node to browse authentication and proxy available
	 */
	public void setRootMdNode(final MdNode rootMdNode) {
		this.rootMdNode = rootMdNode;
	}

	public void registerHint() {
		// The saved hint replaces any earlier one for this node; parameters with the same name
		// keep the last value.
		final InputHint hint = new InputHint();
		hint.txtInput = this.getBean().getInputData();
		for (final RestWizardBean.Parameter p : this.getBean().getParameters()) {
			hint.parameterValues.put(p.name, p.value);
		}
		inputHints.put(this.reversedMdNode, hint);
	}

	/**
	 * Security node selected during wizard
	 * 
	 * @param securityNode
	 */
	public void setAuthenticationMdNode(final MdNode securityNode) {
		this.authenticationNode = securityNode;
	}

	/**
	 * Proxy node in authentication selected during wizard
	 * 
	 * @param securityNode
	 */
	public void setAuthenticationProxyMdNode(final MdNode securityNode) {
		this.authenticationProxyNode = securityNode;
	}

	public void setKeyStoreNode(final MdNode keyStoreNode) {
		this.keyStoreNode = keyStoreNode;
	}

	public MdNode getKeyStoreMdNode() {
		return this.keyStoreNode;
	}

	public void setTrustStoreNode(final MdNode trustStoreNode) {
		this.trustStoreNode = trustStoreNode;
	}

	public MdNode getTrustStoreMdNode() {
		return this.trustStoreNode;
	}

	public Map<String, Object> getKeyStoreParams() {
		if (this.bean.getKeyStoreParams() != null) {
			return this.bean.getKeyStoreParams().toMap();
		} else {
			return Collections.emptyMap();
		}
	}

	public Map<String, Object> getTrustStoreParams() {
		if (this.bean.getTrustStoreParams() != null) {
			return this.bean.getTrustStoreParams().toMap();
		} else {
			return Collections.emptyMap();
		}
	}

	public static interface IHttpInvoker {
		InvokeResult doSend(InvocationInput invocationInput) throws Exception;
	}

}
