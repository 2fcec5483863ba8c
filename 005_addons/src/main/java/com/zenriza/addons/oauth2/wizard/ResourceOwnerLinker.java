/*
 * Links a metadata node to a ResourceOwnerGrantBean for the OAuth2 wizard. setNode marks the bean
 * stale, getBean reloads it lazily from the node's attributes, executeFlow requests a token with
 * either the client-credentials grant or the password grant, and updateMdNode writes the bean
 * back. refreshBean reads each attribute in its own try block, so a read that throws leaves that
 * bean field with its previous value. The write-back fills a fresh node of the same definition
 * type, which IncrementalReverser merges into the original, matched by name. updateMdNode needs a
 * node to be set.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.AttributeUtil;
import com.zenriza.addons.httprest.Messages;
import com.drarara.xdi.base.core.auth.OAuth2;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResourceOwnerLinker implements OAuth2Wizard.ILinker {
	private static final Logger logger = LogManager.getLogger(ResourceOwnerLinker.class);
	private static final String UNEXPECTED_LOG_MESSAGE = "unexpected";
	private MdNode node;
	/**
	 * True from setNode until the next getBean, which then reloads the bean from the node.
	 */
	private boolean refreshBean = false;
	private ResourceOwnerGrantBean bean = new ResourceOwnerGrantBean();
	/**
	 * Token endpoint as it was read at the last refresh. It feeds the first preconf and the
	 * salesforce check there.
	 */
	private String _originalTokenURI = "";
	/**
	 * Set only by refreshBean from the node's flowType attribute. It picks the grant used by
	 * executeFlow.
	 */
	boolean isClientCredentialFlow = false;
	/**
	 * Returned by getFlowType and written as the flowType attribute by updateMdNode.
	 */
	private OAuth2Wizard.FlowType flowType;
	
	public ResourceOwnerLinker(OAuth2Wizard.FlowType flowType){
		this.flowType = flowType;
	}
	
	@Override
	public OAuth2Wizard.FlowType getFlowType(){
		return flowType;
	}
	
	@Override
	public void setNode(MdNode node) {
		this.node = node;
		this.refreshBean = true;
	}

	@Override
	public Object getBean() {
		if (this.refreshBean) {
			this.refreshBean();
			this.refreshBean = false;
		}
		return this.bean;
	}

	public String executeFlow() throws Exception {
		AuthorizationCodeGrantFlow.AccessTokenResponse response = null;

		// The grant is chosen by the flowType attribute read in refreshBean, not by the flowType
		// passed to the constructor; getBean() first, so a node set since the last read is loaded.
		getBean();
		if (isClientCredentialFlow) {
			ClientCredentialGrantFlow flow = new ClientCredentialGrantFlow((ResourceOwnerGrantBean) getBean());
			response = flow.getToken();
		} else {
			ResourceOwnerGrantFlow flow = new ResourceOwnerGrantFlow((ResourceOwnerGrantBean) getBean());
			response = flow.getToken();
		}

		// The full token response is kept on the bean so it can be read through getBean after the
		// call. The caller gets only the token string.
		this.bean.responseInfo = response.allInfos;

		return response.token;
	}

	/**
	 * Each attribute read falls back to an empty string when absent. A read that throws is logged
	 * at debug level and skipped, so the field keeps whatever the bean already held.
	 */
	private void refreshBean() {

		// name
		if (node.getName() != null && !node.getName().isEmpty()) {
			bean.name = node.getName();
		} else {
			bean.name = null;
		}

		// token uri
		try {
			bean.tokenURI = MdAttributeReader.readAttribute("tokenEndpoint", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		// If the tokenEndpoint read threw, this copies the earlier bean.tokenURI rather than a
		// fresh value.
		this._originalTokenURI = bean.tokenURI;

		// userName/pwd
		try {
			bean.userName = MdAttributeReader.readAttribute("username", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		try {
			bean.password = MdAttributeReader.readAttribute("password", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// client ID / Secret
		try {
			bean.clientId = MdAttributeReader.readAttribute("clientId", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		try {
			bean.clientSecret = MdAttributeReader.readAttribute("clientSecret", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// credentialMode
		String clientCredentialPolicy = null;
		try {
			clientCredentialPolicy = MdAttributeReader.readAttribute("sendClientCredentialsPolicy", node, "");
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		if ("".equals(clientCredentialPolicy)) { // no policy set: try mapping
													// the 2 booleans for send
													// client credential.

			Boolean includeClientSecret = null;
			Boolean includeClientId = null;
			try {
				includeClientSecret = Boolean
						.valueOf(MdAttributeReader.readAttribute("useClientSecret4TokenGeneration", node, ""));
			} catch (Exception ex) {
				logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
			}

			try {
				includeClientId = Boolean
						.valueOf(MdAttributeReader.readAttribute("useClientId4TokenGeneration", node, ""));
			} catch (Exception ex) {
				logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
			}

			// Only a true client-id flag selects a parameter mode. For example,
			// useClientSecret4TokenGeneration "true" with useClientId4TokenGeneration "false"
			// still maps to NONE.
			if (Boolean.TRUE.equals(includeClientId)) {
				if (Boolean.TRUE.equals(includeClientSecret)) {
					clientCredentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET.getLabel();
				} else {
					clientCredentialPolicy = OAuth2.CredentialMode.PARAMETER_CLIENT_ID.getLabel();
				}
			} else {// Note !Boolean.TRUE.equals(boolean) is equivalent to
					// !boolean but stronger in case of null.
				clientCredentialPolicy = OAuth2.CredentialMode.NONE.getLabel();
			}
		}

		bean.credentialMode = OAuth2.CredentialMode.fromLabel(clientCredentialPolicy);

		// scopes
		try {
			// Copied into a new list so the bean holds its own modifiable collection. The two maps
			// below are copied the same way.
			bean.scopes = new ArrayList<String>(MdAttributeReader.readAttributeList("scope", node));
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// additional auth params
		try {
			bean.authParams = new HashMap<String, String>(MdAttributeReader.readAttributeMap("authorizationParameter", node));
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// additional http headers
		try {
			bean.additionalHeaders = new HashMap<String, String>(MdAttributeReader.readAttributeMap("additionalHttpHeaders", node));
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}
		// flow type
		this.isClientCredentialFlow = false;
		try {
			String flowTypeName = MdAttributeReader.readAttribute("flowType", node, "");
			// The constant's value is the receiver of equals, so a null flowTypeName simply
			// compares false.
			if (OAuth2Wizard.FlowType.CLIENT_CREDENTIALS_GRANT.getValue().equals(flowTypeName)) {
				this.isClientCredentialFlow = true;
			}
		} catch (Exception ex) {
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}

		// http method
		try {
			// This read passes no default, so both a thrown exception and a null result fall back
			// to POST.
			bean.httpMethod = MdAttributeReader.readAttribute("tokenEndpointHttpMethod", node);
		} catch (Exception ex) {
			bean.httpMethod = "POST";
		}
		if (bean.httpMethod == null)
			bean.httpMethod = "POST";

		// hostname and certificate verification flags
		bean.enableHostnameVerification = getAttributeBooleanValue("enableHostnameVerification");
		bean.enableCertificateVerification = getAttributeBooleanValue("enableCertificateVerification");

		// preconf (we need to detect salesforce token URI)
		this.bean.preconfs.clear();
		boolean isSalesForce = this._originalTokenURI.equals(AuthorizationCodeGrantBean.salesForceConf.tokenEndPoint);
		this.bean.preconfs.add(new AuthorizationCodeGrantBean.Preconf(Messages.ResourceOwnerLinker_15, null, this._originalTokenURI, isSalesForce, isSalesForce));
		this.bean.preconfs.add(new AuthorizationCodeGrantBean.Preconf(Messages.ResourceOwnerLinker_16, "", "", false, false));
		this.bean.preconfs.add(AuthorizationCodeGrantBean.googleConf);
		this.bean.preconfs.add(AuthorizationCodeGrantBean.linkedInConf);
		this.bean.preconfs.add(AuthorizationCodeGrantBean.salesForceConf);
	}

	@Override
	public void dispose() {
		this.node = null;
	}

	@Override
	public void updateMdNode() throws Exception {
		// The bean's values go onto a new node of the same definition type, named after the bean
		// and sharing the original's substitute container. That node is then reversed onto the
		// original.
		MdNode dummyNode = MdFactoryHelper.createMdNode(node.getDefType());
		dummyNode.setName(bean.name);
		dummyNode.setSubstituteContainer(node.getSubstituteContainer());

		AttributeUtil.setAttribute("clientId", bean.clientId, dummyNode, node);
		AttributeUtil.setAttribute("clientSecret", bean.clientSecret, dummyNode, node);
		AttributeUtil.setAttribute("password", bean.password, dummyNode, node);
		AttributeUtil.setAttribute("username", bean.userName, dummyNode, node);
		AttributeUtil.setAttribute("scope", bean.scopes, dummyNode, node);
		AttributeUtil.setAttribute("tokenEndpoint", bean.tokenURI, dummyNode, node);
		AttributeUtil.setAttribute("authorizationParameter", bean.authParams, dummyNode, node);
		AttributeUtil.setAttribute("additionalHttpHeaders", bean.additionalHeaders, dummyNode, node);
		AttributeUtil.setAttribute("sendClientCredentialsPolicy", bean.credentialMode.getLabel(), dummyNode, node);
		AttributeUtil.setAttribute("tokenEndpointHttpMethod", bean.httpMethod, dummyNode, node);

		// Written from the constructor's flow type, not from isClientCredentialFlow. A later
		// refreshBean therefore reads back this linker's type.
		AttributeUtil.setAttribute("flowType", this.flowType.getValue(), dummyNode, node);

		Map<MdNode, MdNode> reversedObject = new HashMap<MdNode, MdNode>();
		// The map pairs the filled node with the original node it should update inside the
		// original's container.
		reversedObject.put(dummyNode, node);
		IncrementalReverser reverser = new IncrementalReverser(node.eContainer(), reversedObject, Collections.EMPTY_LIST,
				false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
		reverser.reverse();

	}

	@Override
	public boolean canFinish() {
		return true;
	}
	
	/**
	 * A missing, empty or unreadable attribute gives false. Otherwise Boolean.valueOf applies, so
	 * only "true" in any letter case gives true and "yes" gives false.
	 */
	private boolean getAttributeBooleanValue(String attributeName){
		try{
			String attributeValue = MdAttributeReader.readAttribute(attributeName,node);		
			
			if(attributeValue == null || attributeValue.isEmpty()){
				return false;
			}			

			return Boolean.valueOf(attributeValue);	
		}catch(Exception ex){
			logger.debug(UNEXPECTED_LOG_MESSAGE, ex);
		}	

		return false;
	}

}
