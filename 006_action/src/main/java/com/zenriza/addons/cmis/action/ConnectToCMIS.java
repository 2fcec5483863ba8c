/*
 * Builds an OpenCMIS session over the AtomPub binding from connection attributes (cmisUrl,
 * cmisUser, cmisPassword) found on a model node or its ancestors. The one-argument form also reads
 * the repository id from that same chain, while the two-argument form lets the caller choose it,
 * as the reverse actions do when looping over every repository on a server. A stored password is
 * first passed through SemaphoreManagerI and is used unchanged if that fails; any other failure
 * reaches the caller as an ExecuteException.
 */
package com.zenriza.addons.cmis.action;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.exception.ExecuteException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectToCMIS {

	/**
	 * Static helper only; the private constructor keeps it from being instantiated.
	 */
	private ConnectToCMIS() {
	}

	private static final Logger LOGGER = LogManager.getLogger(ConnectToCMIS.class);

	/**
	 * get the cmis Session from the Mdfile root
	 * 
	 * @throws ExecuteException
	 * @throws XPathExpressionException
	 */
	public static Session connectToCMIS(MdNode node)
			throws ExecuteException, XPathExpressionException {

		// The repository id is looked up with the same ancestor-or-self path as the connection
		// attributes.
		return connectToCMIS(node, node.evaluate("ancestor-or-self::*/@cmisRepositoryId"));

	}

	/**
	 * get the cmis Session from the Mdfile root with the given repository
	 * 
	 * @throws ExecuteException
	 */
	public static Session connectToCMIS(MdNode node, String repository)
			throws ExecuteException {

		try {
			String url = node.evaluate("ancestor-or-self::*/@cmisUrl");
			String user = node.evaluate("ancestor-or-self::*/@cmisUser");
			String password = node.evaluate("ancestor-or-self::*/@cmisPassword");
			// A null or empty password skips decoding and is put into the parameters as it stands.
			if (password != null && !password.isEmpty()) {
				try {
					SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
					semaphoreManager.getIsSemaphore("Incorrect Semaphore");
					String decrypt = semaphoreManager.getStringAsciiInfo(password);
					password = decrypt;
				} catch (Exception e) {
					// A decoding failure is only logged, so the session is still attempted with
					// the stored value.
					LOGGER.warn("Cannot decrypt password", e);
				}
			}
			// create session factory
			SessionFactory factory = SessionFactoryImpl.newInstance();
			Map<String, String> parameter = new HashMap<String, String>();

			// user credentials
			parameter.put(SessionParameter.USER, user);
			parameter.put(SessionParameter.PASSWORD, password);

			// connection settings
			parameter.put(SessionParameter.ATOMPUB_URL, url);
			parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());

			// set the repository id
			parameter.put(SessionParameter.REPOSITORY_ID, repository);
			// read timeout in milliseconds
			parameter.put(SessionParameter.READ_TIMEOUT, "10000");

			// create session
			return factory.createSession(parameter);
		} catch (Exception e) {
			// An ExecuteException raised inside passes through unwrapped; anything else, including
			// OpenCMIS connection errors, is wrapped once.
			if (e instanceof ExecuteException) {
				throw (ExecuteException) e;
			} else {
				throw new ExecuteException(e);
			}
		}
	}

}
