/*
 * Converts between a bearer-token metadata node and a BearerTokenBean. The constructor copies the
 * node's name and bearerToken attribute into the bean. After editing, createNewMdNode builds a
 * node: a copy of the original, or a fresh node of DEF_TYPE when there is none. It writes the name
 * and the token value produced by SemaphoreManagerI, then hangs the node under the original parent
 * as its substitute container. Read or write failures are logged and rethrown unchecked as
 * BearerTokenException.
 */
package com.zenriza.addons.tokenBearer.wizard;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BearerTokenControler {

	private static final String BEARER_TOKEN_ATTR = "bearerToken";
	// Definition
	static final String DEF_TYPE = "com.torrimex.security.bearerToken";

	// Qualifiers
	private static final String BEARER_TOKEN_QUALIF_ATTR = DEF_TYPE + "." + BEARER_TOKEN_ATTR;
	private static final Logger LOGGER = LogManager.getLogger(BearerTokenControler.class);

	// Bean
	protected BearerTokenBean bean = new BearerTokenBean();

	// Container
	protected MdNode originalNodeParent;
	protected MdNode original;

	public BearerTokenControler(MdNode originalNode, MdNode originalParent) {
		initBean(originalNode, originalParent);
		original = originalNode;
	}

	public MdNode createNewMdNode() {
		MdNode node = null;
		if (original == null) {
			node = MdFactoryHelper.createMdNode(DEF_TYPE);
		} else {
			node = original.copy(1);
		}
		node.setName(bean.getName());

		Attribute attribute = node.getAttributeByShortCode(BEARER_TOKEN_ATTR);
		// A node without the attribute gets a new one, created with the qualified code
		// "com.torrimex.security.bearerToken.bearerToken" and appended to its attribute list.
		if (null == attribute) {
			attribute = MdFactoryHelper.createAttribute(BEARER_TOKEN_QUALIF_ATTR);
			node.getAttribute().add(attribute);
		}
		// Store the bearer token in protected form
		try {
			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");
			attribute.setValue(semaphoreManager.setSemaphore(true, bean.getBearerToken()));
		} catch (Exception e) {
			LOGGER.error(Messages.tokenBearerWizardError, e);
			throw new BearerTokenException(e);
		}
		// "Connected" in the tree to the original md node parent
		node.setSubstituteContainer(originalNodeParent);
		return node;
	}

	public void initBean(MdNode mdNode, MdNode parent) {
		originalNodeParent = parent;

		// A null node means a new entry: only the parent is recorded and the bean keeps its empty
		// defaults.
		if (mdNode != null) {
			if (mdNode.getName() != null) {
				bean.setName(mdNode.getName());
			}
			try {
				// An absent attribute reads as "", so the bean token is never null here.
				bean.setBearerToken(MdAttributeReader.readAttribute(BEARER_TOKEN_ATTR, mdNode, ""));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				LOGGER.error(Messages.tokenBearerWizardError, e);
				throw new BearerTokenException(e);
			}
		}

	}

	public BearerTokenBean getBean() {
		return bean;
	}

}
