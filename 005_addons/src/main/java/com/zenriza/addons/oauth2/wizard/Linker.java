/*
 * Connects the wizard to an MdNode for the authorization code and implicit flows, holding the
 * settings in one AuthorizationCodeGrantBean. setNode only marks the bean stale; the next getBean
 * copies the node's attributes into it, and later calls return the same bean, so edits made
 * meanwhile persist. executeFlow runs the browser flow and stores the tokens in that bean.
 * updateMdNode writes every field back by reversing a modified copy of the node onto the original.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.AttributeUtil;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.oauth2.wizard.OAuth2Wizard.FlowType;
import com.zenriza.addons.oauth2.wizard.OAuth2Wizard.ILinker;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.util.MdAttributeReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.wizard.IWizard;

public class Linker implements ILinker {
	private static final Logger logger = LogManager.getLogger(Linker.class);
	private static final String UNEXPECTED_LOG_MESSAGE = "unexpected"; //$NON-NLS-1$
	
	private MdNode node;
	/**
	 * Set by setNode and cleared after one reload, so the node is read lazily and once per
	 * setNode.
	 */
	private boolean refreshBean = false;
	/**
	 * Created once and refilled in place by refreshBean, so holders of this reference see reloaded
	 * values.
	 */
	private AuthorizationCodeGrantBean bean = new AuthorizationCodeGrantBean();
	/**
	 * Endpoints as read from the node, kept for the first preset entry.
	 */
	private String _originalAuthURI = ""; //$NON-NLS-1$
	private String _originalTokenURI = ""; //$NON-NLS-1$
	private FlowType flowType;

	
	public Linker(FlowType flowType) {
		this.flowType = flowType;
	}
	@Override
	public FlowType getFlowType() {
		return flowType;
	}

	@Override
	public void setNode(MdNode node) {
		this.node = node;
		refreshBean = true;
	}

	@Override
	public Object getBean() {
		if(refreshBean) {
			refreshBean();
			refreshBean = false;
		}
		
		return this.bean;
	}

	public void executeFlow(IWizard wizard) throws Exception {
		// getBean loads the node before the flow reads the bean; a null response, from cancelling
		// or declining the busy port, leaves the bean unchanged.
		AuthorizationCodeGrantFlow flow = new AuthorizationCodeGrantFlow((AuthorizationCodeGrantBean)getBean());
		AuthorizationCodeGrantFlow.AccessTokenResponse response = flow.getToken(wizard);
		if(response != null) {
			bean.token = response.token;
			bean.refreshToken = response.refreshToken;
			bean.expiresIn = response.expireIn;
			bean.responseInfo = response.allInfos;
			// Fields absent from the response become empty strings rather than null before they
			// are written back.
			if(bean.token == null)
				bean.token = ""; //$NON-NLS-1$
			if(bean.refreshToken == null)
				bean.refreshToken = ""; //$NON-NLS-1$
			if(bean.expiresIn == null)
				bean.expiresIn = ""; //$NON-NLS-1$
		}
	}
	
	/**
	 * Each attribute is read in its own try, so a failing read is logged and leaves only that
	 * field at its previous value; isImplicit is only ever set to true here, never back to false.
	 */
	private void refreshBean(){
		try {
			String s = MdAttributeReader.readAttribute("flowType", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
			if(FlowType.IMPLICIT_GRANT.getValue().equals(s)) {
				bean.isImplicit = true;
			}
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// An empty or missing node name becomes null in the bean.
		if (node.getName() != null && !node.getName().isEmpty()) {
			bean.name = node.getName();
		} else {
			bean.name = null;
		}

		try {
			this.bean.authorizationURI = MdAttributeReader.readAttribute("authorizationEndpoint", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		this._originalAuthURI = this.bean.authorizationURI;

		try {
			this.bean.tokenURI = MdAttributeReader.readAttribute("tokenEndpoint", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		this._originalTokenURI = this.bean.tokenURI;

		try {
			this.bean.clientId = MdAttributeReader.readAttribute("clientId", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		try {
			this.bean.clientSecret = MdAttributeReader.readAttribute("clientSecret", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		try {
			this.bean.redirectURI = MdAttributeReader.readAttribute("redirectionEndpoint", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		try {
			// Copied into new collections so the bean owns the lists and maps it changes.
			this.bean.scopes = new ArrayList<String>(MdAttributeReader.readAttributeList("scope", node)); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		try {
			this.bean.token = MdAttributeReader.readAttribute("accessToken", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		
		try {
			this.bean.refreshToken = MdAttributeReader.readAttribute("refreshToken", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		
		try {
			this.bean.expiresIn = MdAttributeReader.readAttribute("expiresIn", node, ""); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		
		try {
			this.bean.authParams = new HashMap<String, String>(MdAttributeReader.readAttributeMap("authorizationParameter", node)); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		try {
			this.bean.additionalHeaders = new HashMap<String, String>(MdAttributeReader.readAttributeMap("additionalHttpHeaders", node)); //$NON-NLS-1$
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// Missing, empty or unreadable flags load as false.
		this.bean.enableHostnameVerification = getAttributeBooleanValue("enableHostnameVerification");
		this.bean.enableCertificateVerification = getAttributeBooleanValue("enableCertificateVerification");

		// Cleared first so repeated reloads do not pile up entries; the order is the node's own
		// endpoints, an empty entry, then the two shared static presets.
		this.bean.preconfs.clear();
		this.bean.preconfs.add(new AuthorizationCodeGrantBean.Preconf(
				Messages.Linker_0, 
				this._originalAuthURI, 
				this._originalTokenURI,
				false,
				false
		));

		this.bean.preconfs.add(new AuthorizationCodeGrantBean.Preconf(
				Messages.Linker_26,
				"",
				"",
				false,
				false
		));
		
		this.bean.preconfs.add(AuthorizationCodeGrantBean.googleConf);
		this.bean.preconfs.add(AuthorizationCodeGrantBean.linkedInConf);
	}

	@Override
	public void dispose() {
		// Only drops the node reference; the bean and its values stay.
		this.node = null;
	}

	@Override
	public void updateMdNode() throws Exception {
		// The copy gets the bean's name, the original's container and, below, its position before
		// it is reversed onto the original.
		MdNode dummyNode = node.copy(0);
		dummyNode.setName(this.bean.name);
		dummyNode.setSubstituteContainer(node.getSubstituteContainer());
		
		// Each bean field is set on the copy under its attribute code, with the original passed
		// alongside; responseInfo goes to "authorizationProperties".
		AttributeUtil.setAttribute("accessToken", this.bean.token, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("clientSecret", this.bean.clientSecret, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("authorizationEndpoint", this.bean.authorizationURI, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("clientId", this.bean.clientId, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("expiresIn", this.bean.expiresIn, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("redirectionEndpoint", this.bean.redirectURI, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("refreshToken", this.bean.refreshToken, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("scope", this.bean.scopes, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("tokenEndpoint", this.bean.tokenURI, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("authorizationParameter", this.bean.authParams, dummyNode, node); //$NON-NLS-1$
				
		AttributeUtil.setAttribute("additionalHttpHeaders", this.bean.additionalHeaders, dummyNode, node); //$NON-NLS-1$
		AttributeUtil.setAttribute("authorizationProperties", this.bean.responseInfo, dummyNode, node); //$NON-NLS-1$
		
		dummyNode.setPosition(node.getPosition());
				
		// Maps the copy to the node it updates.
		Map<MdNode, MdNode> reversedObject = new HashMap<>();
		reversedObject.put(dummyNode, node);

		List<String> nonDeletableAttributes = new ArrayList<String>();
		// These three attribute codes are passed to the reverser as non-deletable.
		nonDeletableAttributes.add("com.torrimex.wsdl.oauth2.connectionTimeout"); //$NON-NLS-1$
		nonDeletableAttributes.add("com.torrimex.wsdl.oauth2.expiresIn"); //$NON-NLS-1$
		nonDeletableAttributes.add("com.torrimex.wsdl.oauth2.numberOfAttempts"); //$NON-NLS-1$

		// Runs with the by-name matching strategy.
		IncrementalReverser ir = new IncrementalReverser(node.getSubstituteContainer(), reversedObject, nonDeletableAttributes, false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName,
				null, true);
		ir.reverse();
	}
	
	@Override
	public boolean canFinish() {
		// Without a token the wizard still lets the user finish after a confirmation question.
		return this.bean.hasToken();
	}
	
	/**
	 * Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" load as false.
	 */
	private boolean getAttributeBooleanValue(String attributeName) {
		boolean result = false;
		try {
			String attributeValue = MdAttributeReader.readAttribute(attributeName, node);
			if (attributeValue == null || attributeValue .isEmpty()) {
				return false;
			}
			
			result = Boolean.valueOf(attributeValue);
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		return result;
	}

}
