/*
 * Holds display labels for binding types and picks the one that matches a given binding type.
 */
package com.zenriza.addons.httprest.wizard;

public class ConfigurableLabels {
	String endpointLabel;
	String resourceLabel;
	String mediaTypeLabel;
	String headerLabel;
	String urlEncodedLabel;
	String methodLabel;
	String urlReplacementLabel;
	String contentLabel;
	String cookieLabel;

	/**
	 * Returns null for a null type, for a type with no case here, and when the matching label
	 * field was never set.
	 */
	public String getBindingTypeLabel(RestWizardControler.BindingType type) {
		if (type == null) {
			return null;
		}
		switch (type) {
			case HTTP_HEADER:
				return headerLabel;
			case HTTP_METHOD:
				return methodLabel;
			case HTTP_URL_ENCODED:
				return urlEncodedLabel;
			case HTTP_URL_REPLACEMENT:
				return urlReplacementLabel;
			case MIME_CONTENT:
				return contentLabel;
			case HTTP_COOKIE:
				return cookieLabel;
			default:
				return null;
		}
	}
}
