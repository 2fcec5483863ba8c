package com.zenriza.jdbc.editor.connection;

/**
 * Stand-in for the host: the controller of the JDBC connection page, holding the bean it edits.
 */
public class ConnectionController
{
	private final ConnectionBean bean = new ConnectionBean();

	public ConnectionBean getBean()
	{
		return bean;
	}
}
