/*
 * Holds the state of one REST or WSDL invocation as a plain mutable object with getters and
 * setters. The setters for input content type, the input and output media types and the resource
 * path turn null into an empty string, a null HTTP method into GET, and a null path list into a
 * new empty list. Other setters store their argument as given. The list getters return the stored
 * lists themselves, so callers change bean state by editing them. allowedInput combines the HTTP
 * method, the reverse mode given at construction and the parameter binding types to decide whether
 * a request body may be sent.
 */
package com.zenriza.addons.httprest.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RestWizardBean {
	/**
	 * Unlike the other string fields, this one starts as null rather than an empty string.
	 */
	private String fullURL;
	
	/**
	 * An inner (non-static) class, so instances are normally made through addParameter, which ties
	 * them to this bean.
	 */
	public class Parameter {
		public String name = "";
		public RestWizardControler.BindingType type;
		public String value = "";
		public Boolean send;
		public Boolean allowEmptyValue;
		public Parameter(String name, String value, RestWizardControler.BindingType type, Boolean send, Boolean allowEmptyValue) {
			this.name = name;
			this.value = value;
			this.type = type;
			this.send = send;
			this.allowEmptyValue = allowEmptyValue;
		}
		
	}
	
	public class SecurityBean {
		String securityType;

	}
	
	private List<String[]> headers = new ArrayList<>();
	private String httpEndpoint = "";
	private String httpInputContentType = "";
	private String httpInputMediaType = "";
	private String httpOutputMediaType = "";
	private String httpMethod = "";
	private String httpResourcePath = "";
	/**
	 * Both verifications are on until a caller turns them off. The setters accept null.
	 */
	private Boolean enableCertificateVerification = true;
	private Boolean enableHostnameVerification = true;

	private List<String> httpResourcePaths = new ArrayList<>();
	private String inputData;
	private List<Parameter> parameters = new ArrayList<>();
	/**
	 * Null until setHttpOutputMediaTypePerResultCode is called, and the getter returns null until
	 * then.
	 */
	private Map<String, String> outputMimeTypesByHttpResultCode;
	
	private RestWizard.RestReverseMode reverseMode;
	
	/**
	 * These flags start true and can only be cleared through the disable methods. No method sets
	 * them back to true.
	 */
	private boolean endpointEditable = true;
	private boolean authenticationEditable = true;
	private StoreParameters trustStoreParams;
	private StoreParameters keyStoreParams;

	public RestWizardBean(RestWizard.RestReverseMode reverseMode) {
		this.reverseMode = reverseMode;
	}

	public void addParameter(String name, String value, RestWizardControler.BindingType type, Boolean send, Boolean allowEmptyValue) {
		// A null value is stored as an empty string. The name, binding type and both flags are
		// kept as given.
		parameters.add(new Parameter(name, value == null ? "" : value, type, send, allowEmptyValue));
	}
	
	public String getFullURL() {
		return fullURL;
	}
	
	
	
	public List<String[]> getHeaders() {
		return headers;
	}
	
	public String getHttpEndpoint() {
		return httpEndpoint;
	}
	
	public String getHttpInputContentType() {
		return httpInputContentType;
	}
	
	public String getHttpMethod() {
		return httpMethod;
	}
	
	public String getHttpResourcePath() {
		return httpResourcePath;
	}
	
	public List<String> getHttpResourcePaths() {
		return httpResourcePaths;
	}

	public String getInputData() {
		return inputData;

	}

	public List<Parameter> getParameters() {
		return parameters;
	}


	public void setFullURL(String fullURL) {
		this.fullURL = fullURL;
	}
	
	
	public void setHttpEndpoint(String httpEndpoint) {
		this.httpEndpoint = httpEndpoint;
	}

	public String getHttpInputMediaType() {
		return httpInputMediaType;
	}

	public void setHttpInputMediaType(String httpInputMediaType) {
		if (httpInputMediaType == null) {
			this.httpInputMediaType = "";
		} else {
			this.httpInputMediaType = httpInputMediaType;
		}
	}
	
	public void setHttpInputContentType(String httpContentType) {
		if(httpContentType == null) {
			this.httpInputContentType = "";
		} else {
			this.httpInputContentType = httpContentType;
		}
	}
	
	public void setHttpMethod(String httpMethod) {
		if (httpMethod == null) {
			// A null method falls back to GET, so getHttpMethod never returns null once this
			// setter has run. The initial value before any call is an empty string.
			this.httpMethod = "GET";
		} else {
			this.httpMethod = httpMethod;
		}
	}
	
	public void setHttpResourcePath(String httpResourcePath) {
		if (httpResourcePath != null) {
			this.httpResourcePath = httpResourcePath;
		} else {
			this.httpResourcePath = "";
		}
	}
	
	/**
	 * The list passed in is kept as is, not copied, so later changes to it by the caller are
	 * visible through the bean.
	 */
	public void setHttpResourcePaths(List<String> httpResourcePaths) {
		if (httpResourcePaths == null) {
			this.httpResourcePaths = new ArrayList<>();
		} else {
			this.httpResourcePaths = httpResourcePaths;
		}
	}
	
	public void setInputData(String inputData) {
		this.inputData = inputData;
	}
	
	/**
	 * For GET, input is allowed in HTTPREST mode, or in WSDL mode when any parameter uses
	 * MIME_CONTENT binding. Any other GET is refused, and so is HEAD. Every other method,
	 * including null, is allowed. Example: "HEAD" gives false in both modes, while "POST" gives
	 * true.
	 */
	public boolean allowedInput(String httpMethod) {
		// in HTTP REST mode, input data is always allowed for GET
		if ("GET".equals(httpMethod)) {
			if (this.reverseMode == RestWizard.RestReverseMode.HTTPREST) {
				return true;
			}
			for (Parameter p : getParameters()) {
				if (p.type == RestWizardControler.BindingType.MIME_CONTENT) {
					return true;
				}
			}
		}
		if ("GET".equals(httpMethod) || "HEAD".equals(httpMethod)) {
			return false;
		} else 
			return true;

	}

	public String getHttpOutputMediaType() {
		return httpOutputMediaType;
	}

	public void setHttpOutputMediaType(String mediaType) {
		if (mediaType == null) {
			httpOutputMediaType = "";
		} else {
			httpOutputMediaType = mediaType;
		}
	}

	public void setHttpOutputMediaTypePerResultCode(Map<String, String> outputMimeTypesByHttpResultCode) {
		this.outputMimeTypesByHttpResultCode = outputMimeTypesByHttpResultCode;
	}

	public Map<String, String> getHttpOutputMediaTypePerResultCode() {
		return outputMimeTypesByHttpResultCode;
	}

	public Boolean getEnableCertificateVerification() {
		return enableCertificateVerification;
	}

	public void setEnableCertificateVerification(Boolean enableCertificateVerification) {
		this.enableCertificateVerification = enableCertificateVerification;
	}

	public Boolean getEnableHostnameVerification() {
		return enableHostnameVerification;
	}

	public void setEnableHostnameVerification(Boolean enableHostnameVerification) {
		this.enableHostnameVerification = enableHostnameVerification;
	}

	public void disableEndpointEditing() {
		this.endpointEditable = false;
		
	}

	public void disableAuthenticationEditing() {
		this.authenticationEditable = false;
		
	}

	public boolean isEndpointEditable() {
		return endpointEditable;
	}

	public boolean isAuthenticationEditable() {
		return authenticationEditable;
	}


	public StoreParameters getTrustStoreParams() {
		return trustStoreParams;
	}

	public void setTrustStoreParams(StoreParameters trustStoreParams) {
		this.trustStoreParams = trustStoreParams;
	}

	public StoreParameters getKeyStoreParams() {
		return keyStoreParams;
	}

	public void setKeyStoreParams(StoreParameters keyStoreParams) {
		this.keyStoreParams = keyStoreParams;
	}

	
	public record StoreParameters(String filePath, String type, String password) {
		/**
		 * Builds a new mutable map with the keys filePath, type and password. Null components
		 * become null values, since HashMap accepts them.
		 */
		public Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("filePath", filePath);
			map.put("type", type);
			map.put("password", password);
			return map;
		}
	};

}
