/*
 * Drives the HTTP REST reverse wizard for one model node. The constructor copies that node's
 * reverse URL and its security, proxy, keystore and truststore references into a WizardBean. The
 * UI then edits the bean and picks values from the available-node lists. createReversedMdNode
 * writes the bean back onto a copy of the node and can run the Open API reverse on that copy. The
 * reverse URL is also validated here and turned into a folder path.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.ReverseOpenApiAction;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.drarara.xdi.designer.core.utils.EnvironmentVariableHelper;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.service.log.LogService;

public class WizardControler {
		
	/**
	 * Only read and copied in this class, never modified.
	 */
	private MdNode reversedMdNode;
	private WizardBean bean;
	/**
	 * Stays null unless setProgressMonitor is called before createReversedMdNode, and is passed
	 * as-is to the Open API reverse.
	 */
	private IProgressMonitor monitor;
	private final Logger logger = LogManager.getLogger(getClass());

	
	/**
	 * Sentinel placed first in each selection list. NO_STORE has the same text, so the two cannot
	 * be told apart by value.
	 */
	public static final String NO_SECURITY = "--- None ---"; //$NON-NLS-1$
	public static final String NO_STORE = "--- None ---"; //$NON-NLS-1$

	
	/**
	 * initialize runs after the bean exists, so getBean is already filled when the constructor
	 * returns.
	 */
	public WizardControler(MdNode reversedNode) {
		reversedMdNode = reversedNode;
		bean = new WizardBean();
		initialize();
	}
	/**
	 * Each read catches UnknownTechPropertyException separately. A missing attribute leaves only
	 * its own bean field at the default (empty URL or null node), and the other attributes still
	 * load.
	 */
	private void initialize(){
		String url = "";
		try{
			url = MdAttributeReader.readAttribute("reverseUrl", reversedMdNode);
		}catch (MdAttributeReader.UnknownTechPropertyException ex){

		}
		MdNode secu = null;
		try{
			secu = MdAttributeReader.readAttributeRef("security", reversedMdNode);
		}catch (MdAttributeReader.UnknownTechPropertyException ex){

		}
		bean.setReverseURL(url == null ? "" : url); //$NON-NLS-1$
		bean.setSecurityMdNode(secu);

		MdNode proxy = null;
		try{
			proxy = MdAttributeReader.readAttributeRef("proxy", reversedMdNode);
		}catch (MdAttributeReader.UnknownTechPropertyException ex){

		}
		bean.setProxyMdNode(proxy);

		MdNode keystore = null;
		try{
			keystore = MdAttributeReader.readAttributeRef("keystore", reversedMdNode);
		}catch (MdAttributeReader.UnknownTechPropertyException ex){

		}
		bean.setKeystoreMdNode(keystore);

		MdNode truststore = null;
		try{
			truststore = MdAttributeReader.readAttributeRef("truststore", reversedMdNode);
		}catch (MdAttributeReader.UnknownTechPropertyException ex){

		}
		bean.setTrustStoreMdNode(truststore);

	}
	/**
	 * Works on a copy, which takes the original's container as its substitute container. Each
	 * reference attribute is reused if present, or created and added if not, and then set to the
	 * bean's node. That node may be null.
	 */
	public MdNode createReversedMdNode(boolean includeReverseOpenAPI, boolean includeReverseURL) throws Exception{
		MdNode newNode =  reversedMdNode.copy(1);
		newNode.setSubstituteContainer(reversedMdNode.eContainer());
		Attribute att = newNode.getAttributeByShortCode("security");
		if(att == null){
			att = MdFactoryHelper.createAttribute("com.torrimex.http.rest.security");
			newNode.getAttribute().add(att);
		}
		att.setRef(getBean().getSecurityMdNode());

		att = newNode.getAttributeByShortCode("keystore");
		if(att == null){
			att = MdFactoryHelper.createAttribute("com.torrimex.http.rest.keystore");
			newNode.getAttribute().add(att);
		}
		att.setRef(getBean().getKeystoreMdNode());

		att = newNode.getAttributeByShortCode("truststore");
		if(att == null){
			att = MdFactoryHelper.createAttribute("com.torrimex.http.rest.truststore");
			newNode.getAttribute().add(att);
		}
		att.setRef(getBean().getTrustStoreMdNode());

		att = newNode.getAttributeByShortCode("proxy");
		if(att == null){
			att = MdFactoryHelper.createAttribute("com.torrimex.http.rest.proxy");
			newNode.getAttribute().add(att);
		}
		att.setRef(getBean().getProxyMdNode());


		// The reverse URL is written only when asked. Otherwise the copy keeps whatever value it
		// already had.
		if(includeReverseURL){
			att = newNode.getAttributeByShortCode("reverseUrl");
			if(att == null){
				att = MdFactoryHelper.createAttribute("com.torrimex.http.rest.reverseUrl");
				newNode.getAttribute().add(att);
			}
			att.setValue(getBean().getReverseURL());
		}


		// On an Open API failure the error is logged, and the model carried by the exception
		// becomes the result instead of being thrown on.
		if(includeReverseOpenAPI){
			try{
				newNode = ReverseOpenApiAction.createReversedMdNode(newNode, monitor);
			}catch(ReverseOpenApiAction.OpenAPIException ex){
				E4InjectorHelper.getService(LogService.class).getLogger(getClass()).error("The following error occured during Open API reverse", ex); //NO_NLS //$NON-NLS-1$
				newNode = ex.getOpenAPIToMd();
			}
		}

		return newNode;
	}



	public WizardBean getBean() {
		return bean;
	}

	/**
	 * Returns NO_SECURITY followed by the nodes from the
	 * INTERNAL_AVAILABLE_SECURITY_CREDENTIALS_REF expression, so the raw list mixes a String with
	 * nodes. A null result or an XPath error leaves only the sentinel.
	 */
	@SuppressWarnings("unchecked")
	public List getAvailableSecurityNodes() {
		List securityNodes = new ArrayList();
		securityNodes.add(NO_SECURITY);
		try {

			Collection<? extends MdNode> credentialCollection = reversedMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_SECURITY_CREDENTIALS_REF");
			if(credentialCollection != null) {
				securityNodes.addAll(credentialCollection);
			}

		} catch (XPathExpressionException e) {
			logger.warn("Error while retrieving available security credentials", e); //NO_NLS //$NON-NLS-1$
		}

		return securityNodes;
	}
	
	/**
	 * Same shape as the security list, built from the INTERNAL_AVAILABLE_PROXY_REF expression.
	 */
	@SuppressWarnings("unchecked")
	public List getAvailableProxyNodes() {
		List securityNodes = new ArrayList();
		securityNodes.add(NO_SECURITY);
		try {

			Collection<? extends MdNode> coll = reversedMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_PROXY_REF");
			if(coll != null) {
				securityNodes.addAll(coll);
			}

		} catch (XPathExpressionException e) {
			logger.warn("Error while retrieving available security credentials", e); //NO_NLS //$NON-NLS-1$
		}

		return securityNodes;
	}

	/**
	 * One list serves both keystore and truststore choices. XPath errors here go to
	 * java.util.logging at SEVERE rather than to the class logger.
	 */
	@SuppressWarnings("unchecked")
	public List<Object> getAvailableKeyStoreAndTrustStoreNodes() {
		List<Object> securityNodes = new ArrayList<Object>();
		securityNodes.add(NO_STORE);
		try {

			Collection<? extends MdNode> keyStoreAndTrustStoreCollection = reversedMdNode.evaluateXpathExpressionMdSet("INTERNAL_AVAILABLE_KEYSTORE_TRUSTSTORE_REF");
			if(keyStoreAndTrustStoreCollection != null) {
				securityNodes.addAll(keyStoreAndTrustStoreCollection);
			}

		} catch (XPathExpressionException ex) {
			java.util.logging.Logger.getLogger(WizardControler.class.getName()).log(Level.SEVERE, Messages.WizardControler_22, ex);
		}

		return securityNodes;
	}

	/**
	 * Resolves native blocks, turns backslashes into slashes and reads the result as a file URI.
	 * For example, file:/C:/data/api.json gives C:\data on Windows. A value that is not an
	 * absolute file URI, or that has no parent, throws inside the try and yields null.
	 */
	public String getBeanReverseURLFileFolderPath() {
		String reverseURL = bean.getReverseURL();

		reverseURL = MdAttributeNativeEvaluator.evaluate(reverseURL, reversedMdNode, null);
		if (reverseURL != null) {
			try {
				File f = new File(new URI(reverseURL.replace("\\", "/"))); //$NON-NLS-1$ //$NON-NLS-2$
				return f.getParentFile().getAbsolutePath();
			} catch (Exception e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Hands the current URL and the chosen path to the native evaluator helper and stores whatever
	 * text it returns.
	 */
	public void setBeanReverseFileURL(String filePath) {
		String val = MdAttributeNativeEvaluator.preserveNatuveEvaluationBlock(reversedMdNode, bean.getReverseURL(), filePath);
		bean.setReverseURL(val);
	}

	/**
	 * Returns null when the URL resolves and parses, or the message prefix plus the exception text
	 * otherwise. Environment variables are resolved first, and the whole string is form-encoded
	 * before the URI is built.
	 */
	public String validateReverseURL() {
		String reverseUrl = bean.getReverseURL();
		try {
			reverseUrl =
					EnvironmentVariableHelper.resolveEnvironmentVariables(reverseUrl, EnvironmentVariableHelper.Mode.MdModel);
			new URI(URLEncoder.encode(reverseUrl, "UTF-8")); //$NON-NLS-1$
		} catch (Exception ex) {
			return Messages.WizardControler_21 + ex.getMessage();
		}
		return null;
	}
	public void setProgressMonitor(IProgressMonitor monitor){
		this.monitor = monitor;
	}
}
