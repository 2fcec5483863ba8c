/*
 * Builds one HTTP request from the wizard's current settings, sends it, and turns the reply into
 * the controller's result object. doSend reads the endpoint, verb, resource path and TLS flags
 * from the controller's bean. It turns the authentication, proxy, key store and trust store
 * metadata nodes into parameter maps and sorts the input parameters into header, path, query,
 * cookie or form-body entries. It then hands the metadata and the exchange to the web service
 * invoker, resolving external OAuth2 secrets first when needed. The reply's charset, status,
 * headers, cookies and body bytes are packed into an InvokeResult created on the same controller.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.connector.httprest.core.WebServiceExchange;
import com.zenriza.connector.httprest.core.WebServiceMetaData;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.drarara.xdi.base.core.auth.OAuth2Utils;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.engine.common.exceptions.SecretStatementException;
import com.torrimex.httprest.impl.WebServiceInvokerImpl;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.XpathExpression;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RuntimeHttpInvoker implements RestWizardControler.IHttpInvoker {

    /**
     * Source of every setting and metadata node read by doSend, and the outer instance on which
     * the InvokeResult is created; it is set once by the constructor.
     */
    RestWizardControler controler;

    public RuntimeHttpInvoker(RestWizardControler controler) {
        super();
        this.controler = controler;
    }

    @Override
    public RestWizardControler.InvokeResult doSend(RestWizardControler.InvocationInput input) throws Exception {
        // A new metadata object is built for each send, so nothing from an earlier call carries
        // over into this one.
        WebServiceMetaData md = new WebServiceMetaData();
        md.baseUrl = controler.getBean().getHttpEndpoint();
        md.verb = controler.getBean().getHttpMethod();
        md.resource = controler.getBean().getHttpResourcePath();
        md.parameterByKey = new HashMap<String, WebServiceMetaData.Parameter>();

        md.enableCertificateVerification = controler.getBean().getEnableCertificateVerification();
        md.enableHostnameVerification = controler.getBean().getEnableHostnameVerification();

        // Auth properties
        if (controler.getAuthenticationMdNode() != null) {
            try {
                MdNode securityNode = controler.getAuthenticationMdNode();
                // The node renders its attributes as Java properties text, which Properties.load
                // parses; password-type attributes are then set again from MdAttributeReader,
                // replacing any value already under the same XML name.
                String props = securityNode.evaluate("./internal:toJavaProperties()");
                Properties properties = new Properties();
                properties.load(new StringReader(props));

                // The type comes from the level's INTERNAL_AUTHENTICATION_TYPE expression when the
                // level defines it and it yields a non-null value, otherwise from the node's
                // element name; it is stored under "type", which the OAuth2 check further down
                // reads.
                XpathExpression exp = securityNode.getLevel().findXPathExpression(
                        "INTERNAL_AUTHENTICATION_TYPE"); //$NON-NLS-1$
                String authType = null;
                if (exp != null) {
                    authType = securityNode.evaluateXpathExpressionCached(
                            "INTERNAL_AUTHENTICATION_TYPE", null); //$NON-NLS-1$
                }
                if (authType == null) {
                    authType = securityNode.evaluate("name()"); //$NON-NLS-1$
                }
                properties.setProperty("type", authType); //$NON-NLS-1$
                for (Attribute a : securityNode.getAttribute()) {
                    Property prop = securityNode.getLevel().getAttributeByCode(a.getDefType());
                    if (prop != null && prop.getType() == PropertyType.PASSWORD) {
                        properties.setProperty(prop.getXmlName(),
                                MdAttributeReader.readAttribute(prop.getCode(), securityNode));
                    }
                }

                md.securityParams = OAuth2Utils.convertPropertiesToMap(properties);

            } catch (Exception ex) {
                // Any failure in reading the node, parsing included, is rethrown with the security
                // error message and the original exception as its cause.
                throw new Exception(Messages.RuntimeHttpInvoker_security_error, ex);
            }
        }

        // Proxy Auth properties
        if (controler.getAuthenticationProxyMdNode() != null) {
            // Same steps as the authentication block, except that no "type" property is set and
            // the map goes to proxyParams.
            try {
                MdNode securityNode = controler.getAuthenticationProxyMdNode();
                String props = securityNode.evaluate("./internal:toJavaProperties()");
                Properties properties = new Properties();
                properties.load(new StringReader(props));

                for (Attribute a : securityNode.getAttribute()) {
                    Property prop = securityNode.getLevel().getAttributeByCode(a.getDefType());
                    if (prop != null && prop.getType() == PropertyType.PASSWORD) {
                        properties.setProperty(prop.getXmlName(),
                                MdAttributeReader.readAttribute(prop.getCode(), securityNode));
                    }
                }

                md.proxyParams = OAuth2Utils.convertPropertiesToMap(properties);

            } catch (Exception ex) {
                throw new Exception(Messages.RuntimeHttpInvoker_security_error, ex);
            }
        }
        // KeyStore properties
        md.keyStoreParams = getStoreParams(controler.getKeyStoreMdNode());
        if (md.keyStoreParams == null || md.keyStoreParams.isEmpty()) {
            md.keyStoreParams = controler.getKeyStoreParams();
        }
        md.trustStoreParams = getStoreParams(controler.getTrustStoreMdNode());
        if (md.trustStoreParams == null || md.trustStoreParams.isEmpty()) {
            md.trustStoreParams = controler.getTrustStoreParams();
        }

        WebServiceExchange exchange = new WebServiceExchange();
        exchange.params = new HashMap<String, String>();
        // Collects MIME_CONTENT parameters as URL-encoded form text; for example name "a b" with
        // value "x&y", then name "c" with a null value, gives "a+b=x%26y&c=".
        StringBuffer plainParameterAsInput = new StringBuffer();
        for (RestWizardBean.Parameter parameter : input.parameters) {
            // Unsent parameters get neither a metadata entry nor an exchange value.
            if (!parameter.send) {
                continue;
            }
            WebServiceMetaData.Parameter metaParam = new WebServiceMetaData.Parameter();
            // A missing allowEmptyValue counts as true.
            metaParam.allowEmptyValue = parameter.allowEmptyValue == null ? true : parameter.allowEmptyValue.booleanValue();

            switch (parameter.type) {
            case HTTP_HEADER:
                metaParam.location = WebServiceMetaData.ParameterLocation.header;
                exchange.params.put(parameter.name, parameter.value);
                break;
            case HTTP_URL_REPLACEMENT:
                metaParam.location = WebServiceMetaData.ParameterLocation.path;
                exchange.params.put(parameter.name, parameter.value);
                break;
            case MIME_CONTENT:
            case HTTP_URL_ENCODED:
                // The two types share one case: URL-encoded parameters become query values, while
                // MIME_CONTENT parameters with a name only go into the form text and keep no
                // location or exchange value.
                if (parameter.type == RestWizardControler.BindingType.HTTP_URL_ENCODED) {
                    metaParam.location = WebServiceMetaData.ParameterLocation.query;
                    exchange.params.put(parameter.name, parameter.value);
                } else {
                    if (parameter.name != null) {
                        if (plainParameterAsInput.length() > 0) {
                            plainParameterAsInput.append("&");//$NON-NLS-1$
                        }
                        plainParameterAsInput.append(URLEncoder.encode(parameter.name, "UTF-8"));//$NON-NLS-1$
                        plainParameterAsInput.append("=");//$NON-NLS-1$
                        if (parameter.value != null) {
                            plainParameterAsInput.append(URLEncoder.encode(parameter.value, "UTF-8"));//$NON-NLS-1$
                        }
                    }
                }
                break;
            case HTTP_COOKIE:
                metaParam.location = WebServiceMetaData.ParameterLocation.cookie;
                exchange.params.put(parameter.name, parameter.value);
                break;
            // HTTP_METHOD parameters set nothing here but still get a metadata entry below; any
            // other binding type throws.
            case HTTP_METHOD:
                break;
            default:
                throw new RuntimeException();
            }
            // Entries are keyed by name, so a later parameter with the same name replaces an
            // earlier one; the header loop below does the same.
            md.parameterByKey.put(parameter.name, metaParam);

        }
        // The page's HTTP headers (WSDL mode, such as SOAPAction) go with the call too.
        for (String[] header : input.getHeaders()) {
            WebServiceMetaData.Parameter metaParam = new WebServiceMetaData.Parameter();
            metaParam.location = WebServiceMetaData.ParameterLocation.header;
            metaParam.allowEmptyValue = true;
            md.parameterByKey.put(header[0], metaParam);
            exchange.params.put(header[0], header[1]);
        }
        // The form text replaces input.input only when at least one MIME_CONTENT parameter was
        // written, and it is written into the caller's input object.
        if (plainParameterAsInput.length() > 0) {
            input.input = plainParameterAsInput.toString();
        }
        md.defaultResponse = new WebServiceMetaData.WebServiceResponseMetaData();
        md.defaultResponse.content = new WebServiceMetaData.ContentMetadata();
        md.defaultResponse.content.mediaType = WebServiceMetaData.ContentType.AUTO;
        // A request body is described only for non-empty input, and the exchange holds that body
        // under a single null key.
        if (input.input != null && !input.input.isEmpty()) {
            md.request = new WebServiceMetaData.RequestBody();
            md.request.content = new WebServiceMetaData.ContentMetadata();
            md.request.content.mediaType = WebServiceMetaData.ContentType.AUTO;
            md.request.content.contentType = controler.getBean().getHttpInputContentType();
            exchange.request = Collections.singletonMap(null, input.input);
        }

        // The invoker is built on md before md.init() runs; both calls use the same metadata
        // instance.
        WebServiceInvokerImpl impl = new WebServiceInvokerImpl(md, null, null);
        md.init();

        // Resolve secrets if needed
        if (md.securityParams != null && "oauth2".equals(md.securityParams.get("type"))) {//$NON-NLS-1$ //$NON-NLS-2$
            final String clientId = (String) md.securityParams.get("clientId");//$NON-NLS-1$
            final String clientSecret = (String) md.securityParams.get("clientSecret");//$NON-NLS-1$
            final String username = (String) md.securityParams.get("username");//$NON-NLS-1$
            final String password = (String) md.securityParams.get("password");//$NON-NLS-1$

            final IExternalValueResolver resolver = E4InjectorHelper.getService(IExternalValueResolver.class);
            if (resolver.needResolution(new String[] { clientId, clientSecret, username, password })) {
                resolver.executeSecured(new IExternalValueResolver.SecuredRunner() {
                    @Override
                    public void run() throws Exception {
                        md.securityParams.put("clientId", resolver.resolve(clientId));//$NON-NLS-1$
                        md.securityParams.put("clientSecret", resolver.resolve(clientSecret));//$NON-NLS-1$
                        md.securityParams.put("username", resolver.resolve(username));//$NON-NLS-1$
                        md.securityParams.put("password", resolver.resolve(password));//$NON-NLS-1$
                    }

                    @Override
                    public Exception getFailure() {
                        return new SecretStatementException();
                    }
                });
            }
        }

        WebServiceExchange.WebServiceResponse resp = impl.handleRequest(md, exchange);

        // UTF-8 stays unless the reply names a charset that Charset.forName accepts.
        String encoding = "UTF-8"; //$NON-NLS-1$

        try {
            // Only the exact "Content-type" key is looked up; a null headers map throws here and
            // the catch below keeps the default.
            String contentType = (String) resp.headers.get("Content-type"); //$NON-NLS-1$
            if (contentType != null && contentType.contains("charset=")) { //$NON-NLS-1$
                // Traced example: "text/xml; charset=ISO-8859-1; x=y" becomes "charset=ISO-8859-1;
                // x=y", then "charset=ISO-8859-1" after the cut at ";", then "ISO-8859-1"; an
                // unknown name makes forName throw, which the catch absorbs.
                contentType = contentType.substring(contentType.indexOf("charset=")).trim(); //$NON-NLS-1$
                if (contentType.contains(";")) { //$NON-NLS-1$
                    contentType = contentType.substring(0, contentType.indexOf(";")); //$NON-NLS-1$
                }
                contentType = contentType.replace("charset=", ""); //$NON-NLS-1$ //$NON-NLS-2$
                if (Charset.forName(contentType) != null) {
                    encoding = contentType;
                }
            }
        } catch (Exception e) {
            // nothing to do, keep default encoding
        }

        // An unparsable status leaves -1 and marks the call as an error.
        int responseCode = -1;
        boolean isError = false;
        try {
            responseCode = Integer.parseInt(resp.respInfos.statusCode);
            // Only the listed codes count as errors; any other code, such as 200, 301, 302 or 429,
            // is not flagged.
            switch (responseCode) {
            case HttpURLConnection.HTTP_NOT_AUTHORITATIVE: // 203
            case HttpURLConnection.HTTP_RESET: // 205
            case HttpURLConnection.HTTP_SEE_OTHER: // 303
            case HttpURLConnection.HTTP_NOT_MODIFIED: // 304
            case HttpURLConnection.HTTP_BAD_REQUEST: // 400
            case HttpURLConnection.HTTP_UNAUTHORIZED: // 401
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED: // 402
            case HttpURLConnection.HTTP_FORBIDDEN: // 403
            case HttpURLConnection.HTTP_NOT_FOUND: // 404
            case HttpURLConnection.HTTP_BAD_METHOD: // 405
            case HttpURLConnection.HTTP_NOT_ACCEPTABLE: // 406
            case HttpURLConnection.HTTP_PROXY_AUTH: // 407
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT: // 408
            case HttpURLConnection.HTTP_CONFLICT: // 409
            case HttpURLConnection.HTTP_GONE: // 410
            case HttpURLConnection.HTTP_LENGTH_REQUIRED: // 411
            case HttpURLConnection.HTTP_PRECON_FAILED: // 412
            case HttpURLConnection.HTTP_ENTITY_TOO_LARGE: // 413
            case HttpURLConnection.HTTP_REQ_TOO_LONG: // 414
            case HttpURLConnection.HTTP_UNSUPPORTED_TYPE: // 415
            case HttpURLConnection.HTTP_INTERNAL_ERROR: // 500
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED: // 501
            case HttpURLConnection.HTTP_BAD_GATEWAY: // 502
            case HttpURLConnection.HTTP_UNAVAILABLE: // 503
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT: // 504
            case HttpURLConnection.HTTP_VERSION: // 505
                isError = true;
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            isError = true;
        }

        // Each response header holds one value, wrapped in a one-element list to fit the result's
        // header map.
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        Map<String, String> cookies = new HashMap<String, String>();

        if (resp.headers != null) {
            for (String k : resp.headers.keySet()) {
                headers.put(k, new ArrayList<String>());
                headers.get(k).add((String) resp.headers.get(k));
            }
        }
        if (resp.cookies != null) {
            for (String k : resp.cookies.keySet()) {
                cookies.put(k, (String) resp.cookies.get(k));
            }
        }

        // Byte content is used as is, string content is encoded with the detected charset,
        // otherwise the raw content text is encoded, and with nothing at all the body is an empty
        // array rather than null.
        byte[] contentBytes = null;
        if (resp.content instanceof byte[]) {
            contentBytes = (byte[]) resp.content;
        } else if (resp.content instanceof String) {
            contentBytes = ((String) resp.content).getBytes(encoding);
        } else {
            // AUTO !
            if (resp.rawContent != null) {
                contentBytes = resp.rawContent.getBytes(encoding);
            } else {
                contentBytes = new byte[0];
            }
        }

        // InvokeResult is an inner class of the controller, hence the controler.new form; the
        // reason phrase is read from respInfos.
        return controler.new InvokeResult(encoding, contentBytes, isError, headers, cookies,
                resp.respInfos.reasonPhrase, responseCode);
    }

    // Return a map to be used for keyStore or trustStore initialization
    // Return null if no store is used
    private Map<String, Object> getStoreParams(MdNode mdNode) throws Exception {
        if (mdNode != null) {
            try {
                // Same parsing and password overlay as the authentication nodes; any failure is
                // rethrown with the key store / trust store message and the original cause.
                String props = mdNode.evaluate("./internal:toJavaProperties()"); //$NON-NLS-1$
                Properties properties = new Properties();
                properties.load(new StringReader(props));
                for (Attribute a : mdNode.getAttribute()) {
                    Property prop = mdNode.getLevel().getAttributeByCode(a.getDefType());
                    if (prop != null && prop.getType() == PropertyType.PASSWORD) {
                        properties.setProperty(prop.getXmlName(),
                                MdAttributeReader.readAttribute(prop.getCode(), mdNode));
                    }
                }
                return OAuth2Utils.convertPropertiesToMap(properties);

            } catch (Exception ex) {
                throw new Exception(Messages.RuntimeHttpInvoker_keystore_trustore_error, ex);
            }
        }
        return null;
    }

}
