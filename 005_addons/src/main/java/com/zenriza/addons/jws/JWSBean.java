package com.zenriza.addons.jws;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the JWS page edits and JWSLinker reads from and writes to the node: the name, the payload,
 * the secret, the serialization mode, the generated token and the signatures with their headers.
 */
public class JWSBean {

	/** A named signature with its protected and unprotected header parameters. */
	public static class JWSSignature {
		String signatureName;
		Map<String, String> protectedHeaders = new LinkedHashMap<>();
		Map<String, String> unprotectedHeaders = new LinkedHashMap<>();

		public JWSSignature(String signatureName) {
			this.signatureName = signatureName;
		}

		public String getSignatureName() {
			return signatureName;
		}

		public Map<String, String> getProtectedHeaders() {
			return protectedHeaders;
		}

		public Map<String, String> getUnprotectedHeaders() {
			return unprotectedHeaders;
		}
	}

	String name = ""; //$NON-NLS-1$
	String payload = ""; //$NON-NLS-1$
	String secret = ""; //$NON-NLS-1$
	String token = ""; //$NON-NLS-1$
	JWSTokenGenerator.SerializationMode serializationMode = JWSTokenGenerator.SerializationMode.COMPACT;
	List<JWSSignature> signatures = new ArrayList<>();

	public String getPayload() {
		return payload;
	}

	public String getSecret() {
		return secret;
	}

	public JWSTokenGenerator.SerializationMode getSerializationMode() {
		return serializationMode;
	}

	public void setSerializationMode(JWSTokenGenerator.SerializationMode serializationMode) {
		this.serializationMode = serializationMode;
	}

	public List<JWSSignature> getSignatures() {
		return signatures;
	}
}
