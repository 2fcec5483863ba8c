/*
 * Mutable holder for the basic-authentication fields the page edits.
 */
package com.zenriza.addons.oauth1.wizard;

public class BasicAuthenticationBean {
	String userName = "";
	String password = "";
	String name = "";
	int passwordType = 0;
}
