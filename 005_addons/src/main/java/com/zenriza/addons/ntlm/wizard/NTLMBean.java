package com.zenriza.addons.ntlm.wizard;

/**
 * The NTLM credentials that the wizard page edits: the node name, user, password and domain.
 */
public class NTLMBean {
	private String name = ""; //$NON-NLS-1$
	private String userName = ""; //$NON-NLS-1$
	private String password = ""; //$NON-NLS-1$
	private String domain = ""; //$NON-NLS-1$

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
