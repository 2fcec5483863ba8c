/*
 * Connects an authentication metadata node to the bean its wizard page edits. setNode marks the
 * cached beans stale, and the next getBean reloads either the OAuth 1 bean or the basic bean from
 * the node's attributes, chosen by the node's def type. Later calls return that same instance, so
 * page edits accumulate in it. updateMdNode writes the bean's values back into the node through
 * setAttribute, which creates, replaces or removes each attribute. setNode must be called before
 * getBean or updateMdNode, since both read the node's def type.
 */
package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.oauth1.wizard.Oauth1Bean.ParameterBean;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.Property;
import com.torrimex.tech.PropertyType;
import com.torrimex.tech.provider.wizard.IBeanLinker;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanMdLinker implements IBeanLinker {
	public static final String DEF_TYPE_OAUTH1 = "com.torrimex.wsdl.oauth"; //$NON-NLS-1$
	public static final String DEF_TYPE_OAUTH2 = "com.torrimex.wsdl.oauth2"; //$NON-NLS-1$
	public static final String DEF_TYPE_BASIC = "com.torrimex.wsdl.basicauth"; //$NON-NLS-1$
	public static final String DEF_TYPE_NTLM = "com.torrimex.wsdl.ntlm"; //$NON-NLS-1$
	public static final String DEF_TYPE_BASIC_STANDALONE = "com.torrimex.security.basic"; //$NON-NLS-1$
	public static final String DEF_TYPE_OAUTH1_STANDALONE = "com.torrimex.security.oauth"; //$NON-NLS-1$
	private final Logger logger = LogManager.getLogger(getClass());
	private MdNode node;
	private Oauth1Bean oauth1Bean = new Oauth1Bean();
	/**
	 * Constructed with the same Oauth1Bean instance that getBean returns for OAuth 1 nodes.
	 */
	Oauth1Controller oauth1Controller;
	private BasicAuthenticationBean basicBean = new BasicAuthenticationBean();
	/**
	 * Set by setNode and cleared after the next load, so the node is read at most once per setNode
	 * call.
	 */
	private boolean refreshBean = false;
	String token, tokenSecret;

	public BeanMdLinker() {
		this.oauth1Controller = new Oauth1Controller(oauth1Bean);
	}

	public void dispose() {
		oauth1Controller.dispose();

	}

	@Override
	public void setNode(MdNode node) {
		this.node = node;
		refreshBean = true;
	}

	@Override
	public Object getBean() {
		// The reload happens lazily here, not in setNode. A def type matching neither family
		// leaves both beans untouched and then falls through to the exception below.
		if (refreshBean) { // $torrimex-translation-skip$
			if (DEF_TYPE_OAUTH1.equals(node.getDefType()) || DEF_TYPE_OAUTH1_STANDALONE.equals(node.getDefType())) {
				refreshOauth1Bean();
			} else if (DEF_TYPE_BASIC.equals(node.getDefType()) || DEF_TYPE_BASIC_STANDALONE.equals(node.getDefType())) {
				refreshBasicBean();
			}
			refreshBean = false;
		}
		if (DEF_TYPE_OAUTH1.equals(node.getDefType()) || DEF_TYPE_OAUTH1_STANDALONE.equals(node.getDefType())) {
			return oauth1Bean;
		} else if (DEF_TYPE_BASIC.equals(node.getDefType()) || DEF_TYPE_BASIC_STANDALONE.equals(node.getDefType())) {
			return basicBean;
		}
		// Any other def type, for example an OAuth 2 or NTLM node, has no bean and fails here.
		throw new RuntimeException();
	}

	/**
	 * Any failure while reading is logged as a warning and turned into an empty string, so one bad
	 * attribute does not abort loading the rest.
	 */
	private String readAttribute(String shortCode) {
		try {
			return MdAttributeReader.readAttribute(shortCode, node);
		} catch (Exception e) {
			logger.warn("Unable to read attribute", e); // $torrimex-translation-skip$
		}
		return "";
	}

	private void refreshBasicBean() {
		basicBean.userName = readAttribute("userName"); //$NON-NLS-1$
		basicBean.password = readAttribute("password"); //$NON-NLS-1$
		basicBean.name = node.getName();
		if (basicBean.name == null)
			basicBean.name = ""; //$NON-NLS-1$
		
	}

	private void refreshOauth1Bean() {
		oauth1Bean.consumerKey = readAttribute("consumerKey"); //$NON-NLS-1$
		oauth1Bean.consumerSecret = readAttribute("consumerSecret"); //$NON-NLS-1$
		oauth1Bean.signatureMethod = readAttribute("signatureMethod"); //$NON-NLS-1$

		/* Request token */
		oauth1Bean.requestTokenBean.httpMethod = readAttribute("requestTokenHttpMethod"); //$NON-NLS-1$
		oauth1Bean.requestTokenBean.url = readAttribute("requestTokenURL"); //$NON-NLS-1$

		// Kept in fields as well as in the bean; the same values become the access-token response
		// that updateMdNode persists.
		token = readAttribute("token");
		tokenSecret = readAttribute("tokenSecret");

		/* authorize */
		oauth1Bean.authorizationBean.callBackURL = readAttribute("callbackURL"); //$NON-NLS-1$

		oauth1Bean.accessTokenResponse.oauthToken = token;
		oauth1Bean.accessTokenResponse.oauthTokenSecret = tokenSecret;

		// Key-value attributes hold their pairs in the value-entry map; each entry becomes one
		// ParameterBean added to the request-token parameters.
		Attribute attribute = node.getAttributeByShortCode("requestTokenParameter"); //$NON-NLS-1$
		if (attribute != null) {
			ParameterBean parameterBean;
			for (String key : attribute.getValueEntry().keySet()) {
				parameterBean = new ParameterBean(key, attribute.getValueEntry().get(key));
				oauth1Bean.requestTokenBean.additionalParams.add(parameterBean);
			}
		}

		/* Access token */
		oauth1Bean.accessTokenBean.httpMethod = readAttribute("accessTokenHttpMethod"); //$NON-NLS-1$
		oauth1Bean.accessTokenBean.url = readAttribute("accessTokenURL"); //$NON-NLS-1$

		/* Authorize */
		oauth1Bean.authorizationBean.url = readAttribute("authorizationURL"); //$NON-NLS-1$
		attribute = node.getAttributeByShortCode("authorizationParameter"); //$NON-NLS-1$
		if (attribute == null) {
			return;
		}
		ParameterBean parameterBean;
		for (String key : attribute.getValueEntry().keySet()) {
			parameterBean = new ParameterBean(key, attribute.getValueEntry().get(key));
			oauth1Bean.authorizationBean.additionalParams.add(parameterBean);
		}
	}

	/**
	 * Mutates the node held by the linker and returns it. A def type outside both families returns
	 * the node unchanged instead of throwing as getBean does.
	 */
	public MdNode updateMdNode() throws Exception {
		if (DEF_TYPE_OAUTH1.equals(node.getDefType()) || DEF_TYPE_OAUTH1_STANDALONE.equals(node.getDefType())) {
			setAttribute("token", oauth1Bean.accessTokenResponse.oauthToken, node); //$NON-NLS-1$
			setAttribute("tokenSecret", oauth1Bean.accessTokenResponse.oauthTokenSecret, node); //$NON-NLS-1$

			setAttribute("consumerKey", oauth1Bean.consumerKey, node); //$NON-NLS-1$
			setAttribute("consumerSecret", oauth1Bean.consumerSecret, node); //$NON-NLS-1$
			setAttribute("signatureMethod", oauth1Bean.signatureMethod, node); //$NON-NLS-1$ 

			setAttribute("requestTokenURL", oauth1Bean.requestTokenBean.url, node); //$NON-NLS-1$
			setAttribute("requestTokenHttpMethod", oauth1Bean.requestTokenBean.httpMethod, node); //$NON-NLS-1$
			setAttribute("requestTokenParameter", oauth1Bean.requestTokenBean.additionalParams, node); //$NON-NLS-1$

			setAttribute("accessTokenURL", oauth1Bean.accessTokenBean.url, node); //$NON-NLS-1$
			setAttribute("accessTokenHttpMethod", oauth1Bean.accessTokenBean.httpMethod, node); //$NON-NLS-1$

			setAttribute("authorizationURL", oauth1Bean.authorizationBean.url, node); //$NON-NLS-1$
			// A null callback becomes an empty string, which setAttribute treats as blank, so the
			// callbackURL attribute is removed.
			setAttribute("callbackURL", oauth1Bean.authorizationBean.callBackURL == null ? "" : oauth1Bean.authorizationBean.callBackURL, node); //$NON-NLS-1$
			setAttribute("authorizationParameter", oauth1Bean.authorizationBean.additionalParams, node); //$NON-NLS-1$

		} else if (DEF_TYPE_BASIC.equals(node.getDefType()) || DEF_TYPE_BASIC_STANDALONE.equals(node.getDefType())) {

			setAttribute("userName", basicBean.userName, node); //$NON-NLS-1$
			setAttribute("password", basicBean.password, node); //$NON-NLS-1$
			node.setName(basicBean.name);
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	private void setAttribute(String shortCode, Object value, MdNode curNode) {
		// The property definition comes from the level of the linker's node and must exist for
		// every short code passed in. A missing attribute is created with the node's def type, a
		// dot and the short code as its code.
		Property property = this.node.getLevel().getAttributeByShortCode(shortCode);
		Attribute attribute = curNode.getAttributeByShortCode(shortCode);
		if (attribute == null) {
			attribute = MdFactoryHelper.createAttribute(this.node.getDefType() + "." + shortCode);//$NON-NLS-1$
		}
		// List-valued properties expect value to be a List; null elements and parameters without a
		// name are skipped. The list replaces what the attribute held.
		if (property.isUnbounded()) {
			// Tracks whether any value survived. If none did, for example with an empty list, the
			// attribute is removed from the node rather than written empty.
			boolean addedVal = false;
			attribute.getValues().clear();
			attribute.getValueEntry().clear();
			for (Object element : (List<Object>) value) {
				if (element != null) {
					// On a key-value property a ParameterBean becomes a map entry; any other
					// element, or any element on a plain list property, is stored as its toString
					// text.
					if (property.isKeyValue() && (element instanceof ParameterBean)) {
						if (((ParameterBean) element).name != null) {
							attribute.getValueEntry().put(((ParameterBean) element).name, ((ParameterBean) element).value);
							addedVal = true;
						}
						continue;
					}
					attribute.getValues().add(element.toString());
					addedVal = true;
				}
			}
			if (addedVal) {
				curNode.getAttribute().add(attribute);
			} else {
				curNode.getAttribute().remove(attribute);
			}
			return;
		}
		String text = null;
		if (value instanceof String) {
			// Blank strings leave text null so no attribute is written (a cleared one is removed),
			// while a null non-string value is written as an empty string.
			if (!((String) value).trim().isEmpty()) {
				text = (String) value;
			}
		} else {
			text = value == null ? "" : value.toString(); //$NON-NLS-1$
		}
		// Password-typed properties store the text returned by SemaphoreManagerI.setSemaphore
		// instead of the plain text. If that throws, the unconverted text is kept and the error is
		// logged only at debug level.
		if (property.getType() == PropertyType.PASSWORD) {
			try {
				SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
				semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
				text = semaphoreManager.setSemaphore(true, text);
			} catch (Exception e) {
				logger.debug("Error while setting semaphore", e); // $torrimex-translation-skip$
			}
		}
		// For a non-password property, a value of "  " leaves text null here and removes the
		// attribute, while "abc" is set and the attribute added.
		if (text != null) {
			attribute.setValue(text);
			curNode.getAttribute().add(attribute);
		} else {
			curNode.getAttribute().remove(attribute);
		}
	}
}
