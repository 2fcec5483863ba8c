/*
 * Builds a JWS token in compact form: the protected headers become a JSON object with sorted keys,
 * the header and payload are Base64URL-encoded and joined by a dot, and that string is signed with
 * the algorithm named by the "alg" header. The Base64URL signature is then appended after a second
 * dot. Algorithm maps each JWS name to a JCA algorithm name and performs the signing, and
 * generateCompactToken drives the steps in order. SerializationMode only carries display labels.
 */
package com.zenriza.addons.jws;

import com.zenriza.runtime.json.JSonEvent;
import com.zenriza.runtime.json.JsonEventWriter;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class JWSTokenGenerator {

	public enum SerializationMode {

		COMPACT("JWS Compact Serialization"),
		JSON("JWS JSON Serialization");

		String label;

		private SerializationMode(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	};
	
	public enum Algorithm {
		
		HS256("HmacSHA256"), HS384("HmacSHA384"), HS512("HmacSHA512"), RS256("SHA256withRSA"), NONE("none");
		
		String code;

		private Algorithm(String code) {
			this.code = code;
		}
	

		/**
		 * For HS* the secret is the raw UTF-8 HMAC key; for RS256 it must be a Base64 PKCS#8 RSA
		 * private key. NONE returns an empty signature.
		 */
		public byte[] sign(String message, String messageEncoding, String secret)
				throws Exception {
			Mac mac = null;
			SecretKeySpec secret_key = null;
			
			// Each case returns directly, so the signing branch is chosen only by the constant
			// name.
			switch (this) {
			
				case HS256:
				case HS384:
				case HS512:
					// The JCA name in code serves as both the Mac algorithm and the key spec
					// algorithm, e.g. HS384 uses "HmacSHA384" for both.
					mac = Mac.getInstance(code);
					secret_key = new SecretKeySpec(secret.getBytes("UTF-8"),code);
					mac.init(secret_key);
					// The message is encoded with the platform default charset here, unlike RS256
					// which uses messageEncoding.
					return mac.doFinal(message.getBytes());
					
				case RS256:				
					// The key text is decoded with the standard Base64 alphabet, not the URL-safe
					// one, and must hold PKCS#8 DER bytes.
					byte[] keyBytes = Base64.getDecoder().decode(secret.getBytes());
				    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
				    KeyFactory kf = KeyFactory.getInstance("RSA");
				    // Initialize the signature				    
					Signature privateSignature = Signature.getInstance("SHA256withRSA");
					privateSignature.initSign(kf.generatePrivate(spec));
					privateSignature.update(message.getBytes(messageEncoding));
	
					return privateSignature.sign();
				
				case NONE:
					return new byte[0];
					
				default :
					throw new UnsupportedOperationException();
				
			}
			
			
			
		}
		
		/**
		 * The array is indexed by ordinal, giving ["HS256","HS384","HS512","RS256","NONE"] in
		 * declaration order.
		 */
		public static String[] stringValues() {
			String[] s = new String[Algorithm.values().length];
			for (Algorithm algorithm : values())
				s[algorithm.ordinal()] = algorithm.name();
			return s;
		}
	}
	
	
	
	/* Generates a JWS token in compact serialization */
	public String generateCompactToken(String payload, Map<String, String> protectedHeaders, String secret) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		JsonEventWriter writer = new JsonEventWriter(bos, "UTF-8");
		
		writer.add(new JSonEvent(JSonEvent.Type.START_OBJECT, null));
		
		String algorithm = null;
		// Keys are sorted so the header JSON, and therefore the signed bytes, does not depend on
		// the map's iteration order.
		List<String> keys = new ArrayList<>(protectedHeaders.keySet());
		Collections.sort(keys);
		for (String s : keys) {
			if (s.equals("alg")) {
				algorithm = protectedHeaders.get(s);
			}
			writer.add(new JSonEvent(JSonEvent.Type.MEMBER, s));
			writer.add(new JSonEvent(JSonEvent.Type.STRING, protectedHeaders.get(s)));
		}
		
		writer.add(new JSonEvent(JSonEvent.Type.END_OBJECT, null));
		writer.close();
		
		// The check runs only after the whole header has been written, so a missing alg is
		// reported only once the JSON is complete.
		if (algorithm == null) {
			throw new Exception("Missing alg in the JWS Protected Headers");
		}
		
		// 1 - build message
		byte[] joseHeaderBytes = Base64.getEncoder().encode(bos.toByteArray());
		byte[] payloadBytes = Base64.getEncoder().encode(payload.getBytes("UTF-8"));

		// base64URLEncode turns standard Base64 into the URL-safe form, e.g. "a+b/==" becomes
		// "a-b_".
		String message =  base64URLEncode(new String(joseHeaderBytes)) + "." + base64URLEncode(new String(payloadBytes));
		
		// 2 - build signature
		Algorithm alg = Algorithm.valueOf(algorithm);
		if (alg == null) {
			throw new Exception("The algorithm "+ algorithm + " is not supported");
		}
		
		// For NONE the signature bytes are empty, so the token ends with a trailing dot.
		String signature = base64URLEncode(new String(Base64.getEncoder().encode(alg.sign(message, "UTF-8", secret))));
		
		
		return message + "." + signature;
	}

	private String base64URLEncode(String toEncode) {
		return toEncode
				.replace("/", "_")
	        .replace("+", "-")
	        .replace("=", "");
	}
	
}
