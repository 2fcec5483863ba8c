/*
 * Unchecked wrapper that lets controller failures escape methods declaring no checked exceptions.
 */
package com.zenriza.addons.tokenBearer.wizard;

class BearerTokenException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	BearerTokenException(Exception e) {
		super(e);
	}
}
