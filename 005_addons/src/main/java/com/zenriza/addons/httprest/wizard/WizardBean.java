/*
 * Holds the choices made in the HTTP REST reverse wizard as plain fields with getters and setters
 * and no checks: the security, proxy, keystore and truststore model nodes, and the reverse URL
 * text.
 */
package com.zenriza.addons.httprest.wizard;

import com.torrimex.md.MdNode;

public class WizardBean {

	private MdNode securityMdNode;
	private MdNode proxyMdNode;
	private MdNode keystoreMdNode;
	private MdNode trustStoreMdNode;

	/**
	 * Raw text as the user entered it. Native evaluation blocks and environment variables are
	 * resolved only by the controller when it reads the value.
	 */
	private String reverseURL;

	public MdNode getSecurityMdNode() {
		return securityMdNode;
	}

	public void setSecurityMdNode(MdNode securityMdNode) {
		this.securityMdNode = securityMdNode;
	}

	public MdNode getProxyMdNode() {
		return proxyMdNode;
	}

	public void setProxyMdNode(MdNode proxyMdNode) {
		this.proxyMdNode = proxyMdNode;
	}

	public String getReverseURL() {
		return reverseURL;
	}

	public void setReverseURL(String reverseURL) {
		this.reverseURL = reverseURL;
	}

	public MdNode getKeystoreMdNode() {
		return keystoreMdNode;
	}

	public void setKeystoreMdNode(MdNode keystoreMdNode) {
		this.keystoreMdNode = keystoreMdNode;
	}

	public MdNode getTrustStoreMdNode() {
		return trustStoreMdNode;
	}

	public void setTrustStoreMdNode(MdNode trustStoreMdNode) {
		this.trustStoreMdNode = trustStoreMdNode;
	}







}
