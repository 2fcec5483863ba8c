/*
 * Imports an OpenAPI document into the metadata model and merges it into the existing node tree.
 * The URL and connection settings are read from the root node, and the text is read either from a
 * local file or over HTTP with optional authentication, proxy and truststore. The Swagger parser
 * turns that text into a model. An OpenApiVisitor walks the model into a copy of the root node,
 * and IncrementalReverser then merges that copy into the original, matching by name. When the
 * parser reports any message, the partial result travels inside an OpenAPIException, and a dialog
 * lets the user keep it or abort.
 */
package com.zenriza.addons.httprest;

import com.zenriza.addons.httprest.internal.OpenApiVisitor;
import com.zenriza.addons.httprest.internal.Utils;
import com.drarara.xdi.base.core.auth.AuthenticationFactory;
import com.drarara.xdi.base.core.auth.OAuth2Utils;
import com.drarara.xdi.designer.core.http.ApacheHttpClient;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.util.MdAttributeReader;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.PlatformUI;

public final class ReverseOpenApiAction implements IExecute {
	private static final List<String> excludeAttributeToUpdate = new ArrayList<>();
	private static final Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseModes = new HashMap<>();
	/**
	 * A single parser instance is shared by every call of doGetSchemaFromOpenApi.
	 */
	private static final OpenAPIV3Parser openAPIParser = new OpenAPIV3Parser();

	/**
	 * Carries the parser's messages, the possibly partial OpenAPI model, and the Md node built
	 * from that model once createReversedMdNode has visited it, so a partial import can still be
	 * used.
	 */
	public static class OpenAPIException extends Exception {

		/**
		 * Set by createReversedMdNode after the partial schema is visited; null until then.
		 */
		MdNode openAPIToMd;

		public OpenAPIException(final SwaggerParseResult result) {
			this.openAPI = result.getOpenAPI();

			// Messages are joined one per line after the localized prefix, e.g. messages "a" and
			// "b" give prefix + "a\nb".
			final StringBuilder b = new StringBuilder();
			for (final String s : result.getMessages()) {
				if (b.length() > 0) {
					b.append("\n");
				}
				b.append(s);
			}
			this.message = Messages.ReverseOpenApiAction_2 + b.toString();
		}

		@Override
		public String getMessage() {
			return this.message;
		}

		public MdNode getOpenAPIToMd() {
			return this.openAPIToMd;
		}

		private OpenAPI openAPI;
		private String message;
	}

	/**
	 * Returns null on success; any failure, including the user rejecting a partial import, is
	 * wrapped in ExecuteException.
	 */
	@Override
	public final Object run(final Object mdNode, final String configuration, final Map<String, String> params)
			throws ExecuteException {
		Utils.logger.debug("START openAPI reverse"); //$NON-NLS-1$

		final MdNode rootNode = (MdNode) mdNode;
		try {
			MdNode openApiSchemaNode = null;
			try {
				openApiSchemaNode = createReversedMdNode(rootNode, new NullProgressMonitor());
			} catch (final OpenAPIException ex) {
				// Only the first button (index 0) keeps the partially imported model; any other
				// result rethrows the parse error.
				final int result = MessageDialog.open(MessageDialog.WARNING,
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.ReverseOpenApiAction_4, ex.getMessage(), SWT.NONE,
						new String[] { Messages.ReverseOpenApiAction_5, Messages.ReverseOpenApiAction_6 });
				if (result != 0) {
					throw ex;
				}
				openApiSchemaNode = ex.getOpenAPIToMd();
			}
			// The merge runs only with a fully built node, either from a clean parse or from a
			// partial one the user accepted.
			incrementalReverse(rootNode, openApiSchemaNode);

		} catch (final Exception exception) {
			throw new ExecuteException(exception);
		}

		Utils.logger.debug("STOP openAPI reverse"); //$NON-NLS-1$
		return null;
	}

	private static void incrementalReverse(final MdNode rootNode, final MdNode newRootNode) throws Exception {
		// The map pairs the freshly built root with the existing root, so the reverser starts from
		// that pair and matches the nodes below it by name.
		final Map<MdNode, MdNode> reversedMap = new HashMap<>();
		reversedMap.put(newRootNode, rootNode);
		final IncrementalReverser reverser = new IncrementalReverser(rootNode.getSubstituteContainer(), reversedMap,
				excludeAttributeToUpdate, true, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName,
				reverseModes, true);
		reverser.reverse();
	}

	/**
	 * Builds a separate Md tree from the schema, which run later merges into rootNode.
	 */
	public static final MdNode createReversedMdNode(final MdNode rootNode, IProgressMonitor monitor) throws Exception {
		OpenAPI openAPISchema = null;
		// if the schema could not be parsed cleanly, the partial schema is still converted
		// and the error is rethrown afterwards with the resulting Md model attached
		OpenAPIException openApiError = null;
		try {
			openAPISchema = getSchemaFromOpenApi(rootNode);
		} catch (final OpenAPIException ex) {
			openAPISchema = ex.openAPI;
			openApiError = ex;
		}
		MdNode openApiSchemaNode = null;
		try {
			// The depth is validated before the copy is made, so an invalid recursivityDepth fails
			// before any visiting.
			final int recursivityLevel = getRecursivityDepth(rootNode);
			openApiSchemaNode = rootNode.copy(1);
			// The copy gets the original's substitute container, the same one the incremental
			// reverser is given later.
			openApiSchemaNode.setSubstituteContainer(rootNode.getSubstituteContainer());
			final OpenApiVisitor openApiVisitor = new OpenApiVisitor(openApiSchemaNode, recursivityLevel, monitor);
			openApiVisitor.visit(openAPISchema);
			if (openApiError != null) {
				throw openApiError;
			}

		} catch (final OpenAPIException ex) {
			// Attaching the node here lets run fall back to it when the user accepts the partial
			// result.
			ex.openAPIToMd = openApiSchemaNode;
			throw ex;

		} catch (final Exception ex) {
			throw new Exception(Messages.ReverseOpenApiAction_8, ex);
		}
		return openApiSchemaNode;
	}

	/**
	 * Generates an Apache HTTP client using metadata configurations
	 * @param trustStore the truststore configuration to be used
	 * @param proxyNode the proxy configuration to be used
	 * @return the HTTP client properly configured
	 * @throws Exception
	 */
	private static ApacheHttpClient buildHttpClient(MdNode trustStore, MdNode proxyNode) throws Exception {
		// sslConfig stays null when no truststore is referenced, and is then passed as is to the
		// client builder.
		ApacheHttpClient.SslConfig sslConfig = null;
		if(trustStore != null) {
			final SSLContextBuilder sslContextBuilder = SSLContextBuilder.create()
					.setKeyStoreType(MdAttributeReader.readAttribute("type", trustStore))
					.loadTrustMaterial(new File(MdAttributeReader.readAttribute("filePath", trustStore)),
							MdAttributeReader.readAttribute("password", trustStore).toCharArray());
			sslConfig = new ApacheHttpClient.SslConfig(sslContextBuilder.build());
		}
		
		if(proxyNode != null) {		
			// port must be a decimal integer, e.g. "8080" gives 8080; a non-numeric value makes
			// Integer.parseInt throw NumberFormatException.
			ApacheHttpClient.ProxyConfig proxyConfig = new ApacheHttpClient.ProxyConfig(MdAttributeReader.readAttribute("host", proxyNode),
					Integer.parseInt(MdAttributeReader.readAttribute("port", proxyNode)),
					MdAttributeReader.readAttribute("username", proxyNode),
					MdAttributeReader.readAttribute("password", proxyNode));
			return ApacheHttpClient.build(proxyConfig, sslConfig);
		} else {
			return ApacheHttpClient.build(sslConfig);
		}
	}

	/**
	 * Tries to get an OpenAPI schema from an url and parse the result into
	 * OpenAPI format.
	 * 
	 * @param openApiReverseUrl the URL to be reversed
	 * @param securityNode the security configuration
	 * @param proxyNode the proxy to be used
	 * @param trustStore the truststore to be used
	 * @return the OpenAPI schema is returned if correctly parsed
	 * @throws Exception
	 */
	static OpenAPI doGetSchemaFromOpenApi(final String openApiReverseUrl, MdNode securityNode, MdNode proxyNode, MdNode trustStore) throws Exception {
		// Only URLs beginning with "file:" are read from disk; everything else goes through the
		// HTTP client, and either way the text goes to the shared parser.
		boolean isNtlm = false;
		final Map<String, Object> headers = new HashMap<String, Object>();

		String protocol = "http";
		String openApiAsText = "";
		try {
			protocol = openApiReverseUrl.startsWith("file:") ? "file": "http";
			if (protocol.equals("file")) {
				// Backslashes are turned into slashes and a drive path gets its leading slash, so
				// Windows-style paths such as file:C:\a\b.json become a valid URI (file:/C:/a/b.json).
				String escapedUrl = openApiReverseUrl.replace("\\", "/");
				if (!escapedUrl.startsWith("file:/")) {
					escapedUrl = "file:/" + escapedUrl.substring("file:".length());
				}
				final Path path = Paths.get(URI.create(escapedUrl));
				openApiAsText = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8.displayName());
			}
		} catch (MalformedURLException e) {
			Utils.logger.warn(String.format("Could not parse protocol from %s. The default http protocol will be used for reverse.", openApiReverseUrl));
		}
		
		if(!protocol.equals("file")) {
			// authorization header from the security configuration
			if (securityNode != null) {
				// The security node's attributes are exported as Java properties text, and its
				// element name is added as "type"; these are passed with the GET method and the
				// URL to AuthenticationFactory to build the Authorization header.
				final String props = securityNode.evaluate("./internal:toJavaProperties()");
				final Properties p = new Properties();
				p.load(new StringReader(props));
				p.setProperty("type", securityNode.evaluate("name()"));
				
				// isNtlm can only become true inside this block, so securityNode is non-null when
				// the NTLM credentials are read below.
				isNtlm = "ntlm".equals(securityNode.evaluate("name()"));

				final URL reverseURL = new URL(openApiReverseUrl);

				final String authHeader = AuthenticationFactory.getAuthHeader(OAuth2Utils.convertPropertiesToMap(p), "GET", reverseURL, null);
				headers.put("Authorization", authHeader);
			}

			// NTLM authentication needs credentials
			Credentials credentials = null;
			if (isNtlm) {
				credentials = ApacheHttpClient
						.createNTAuthCredentials(
								MdAttributeReader.readAttribute("userName", securityNode),
								MdAttributeReader.readAttribute("password", securityNode).toCharArray(), //$NON-NLS-1$
								MdAttributeReader.readAttribute("domain", securityNode));
			}

			// The client is built per call from the truststore and proxy references, either of
			// which may be null.
			final ApacheHttpClient httpClient = buildHttpClient(trustStore, proxyNode);

			// call the service
			openApiAsText = httpClient.get(openApiReverseUrl, Collections.emptyMap(), headers, credentials,
					false, r -> EntityUtils.toString(r.getEntity()));
		}
		final SwaggerParseResult swaggerParseResult = openAPIParser.readContents(openApiAsText);
		final List<String> messages = swaggerParseResult.getMessages();
		// Any parser message, even one that still yields a model, is treated as an error, and the
		// exception keeps the possibly partial model.
		if ((messages != null) && !messages.isEmpty()) {
			throw new OpenAPIException(swaggerParseResult);
		}
		final OpenAPI openAPISchema = swaggerParseResult.getOpenAPI();
		Utils.logger.debug("Open API schema: {}", openAPISchema); //$NON-NLS-1$
		return openAPISchema;
	}

	/**
	 * Retrieves the open API schema using the metadata set for the connection
	 *
	 * @param rootNode the root node of the OpenAPI
	 * @return the openAPI schema
	 * @throws Exception
	 */
	private static final OpenAPI getSchemaFromOpenApi(final MdNode rootNode) throws Exception {
		// A null, empty or whitespace-only reverseUrl, e.g. "  ", ends the import with a localized
		// error before any connection is made.
		final String openApiReverseUrl = rootNode.evaluate("@reverseUrl"); //$NON-NLS-1$
		Utils.logger.debug("Open API reverse URL: {}", openApiReverseUrl); //$NON-NLS-1$

		if ((openApiReverseUrl != null) && (openApiReverseUrl.trim().length() > 0)) {
				// Each reference may be null: no security node means no Authorization header, no
				// proxy node means a direct client, and no truststore means a null SSL config.
				MdNode securityNode = MdAttributeReader.readAttributeRef("security", rootNode);
				MdNode proxyNode = MdAttributeReader.readAttributeRef("proxy", rootNode);
				MdNode trustStore = MdAttributeReader.readAttributeRef("truststore", rootNode);
				
				
				return doGetSchemaFromOpenApi(openApiReverseUrl, securityNode, proxyNode, trustStore);
			} else {
				throw new Exception(Messages.ReverseOpenApiAction_36);
			}
	}

	/**
	 * Retrieves the recursivity depth for the open API
	 *
	 * @param rootNode the root node of the OpenAPI
	 * @return the recursivity depth
	 * @throws Exception
	 */
	private static final int getRecursivityDepth(final MdNode rootNode) throws Exception {
		// The attribute must parse as a positive int: "3" gives 3, "0" or "-1" fail the range
		// check, and "abc" or a missing value fail parsing, each reported with the raw value.
		final String recursivityDepth = MdAttributeReader.readAttribute("recursivityDepth", rootNode); //$NON-NLS-1$
		Utils.logger.debug("recursivity depth: {}", recursivityDepth); //$NON-NLS-1$
		int recursivityLevel = 0;
		try {
			recursivityLevel = Integer.valueOf(recursivityDepth);
		} catch (final Exception exception) {
			throw new Exception(Messages.ReverseOpenApiAction_39 + recursivityDepth);
		}

		if (recursivityLevel <= 0) {
			throw new Exception(Messages.ReverseOpenApiAction_40 + recursivityDepth);
		}
		return recursivityLevel;
	}
}
