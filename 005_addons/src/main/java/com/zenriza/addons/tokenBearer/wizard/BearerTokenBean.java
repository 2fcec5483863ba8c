/*
 * Carries the node name and bearer token edited in the wizard; both start as empty strings, not
 * null.
 */
package com.zenriza.addons.tokenBearer.wizard;

public class BearerTokenBean {
	private String name = "";
	private String bearerToken = "";

	public void setBearerToken(String bearerToken) {
		this.bearerToken = bearerToken;

	}

	public String getBearerToken() {
		return bearerToken;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
