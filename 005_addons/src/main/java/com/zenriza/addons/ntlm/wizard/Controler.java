/*
 * Moves NTLM credentials between a metadata node and an NTLMBean. initBean copies the name,
 * domain, userName and password attributes into the bean, the wizard edits the bean, and
 * createNewMdNode writes the bean back into a node. Only the two def types declared here are
 * accepted. Before it is stored, the password passes through SemaphoreManagerI.setSemaphore.
 */
package com.zenriza.addons.ntlm.wizard;

import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Controler implements INTLMControler {

	public static final String DEF_TYPE_WSDL = "com.torrimex.wsdl.ntlm";
	public static final String DEF_TYPE_SECURITY = "com.torrimex.security.ntlm";

	/**
	 * Any other def type yields null, so callers must check the result before using it.
	 */
	public static INTLMControler createControler(String defType, MdNode originalNode, MdNode orginalParent) {
		if (DEF_TYPE_SECURITY.equals(defType)) {
			return new Controler(DEF_TYPE_SECURITY, originalNode, orginalParent);
		} else if (DEF_TYPE_WSDL.equals(defType)) {
			return new Controler(DEF_TYPE_WSDL, originalNode, orginalParent);
		} else
			return null;
	}

	private final Logger logger = LogManager.getLogger(this.getClass ());
	protected NTLMBean bean = new NTLMBean();
	protected MdNode originalNodeParent;
	protected MdNode original;
	protected String defType;

	private Controler(String defType, MdNode originalNode, MdNode orginalParent) {
		this.defType = defType;
		// initBean also records the parent used later as the new node's substitute container.
		initBean(originalNode, orginalParent);
		this.original = originalNode;

	}

	@Override
	public MdNode createNewMdNode() {
		// When editing, the node starts as a copy of the original so attributes not handled here
		// carry over; otherwise a new node of defType is created.
		MdNode node = original == null ? MdFactoryHelper.createMdNode(defType) : original.copy(1);
		node.setName(this.bean.getName());

		// A missing attribute is created under the full code defType plus the short name, e.g.
		// "com.torrimex.wsdl.ntlm.userName", and appended to the node.
		Attribute attribute = node.getAttributeByShortCode("userName");
		if (attribute == null) {
			attribute = MdFactoryHelper.createAttribute(defType + ".userName");
			node.getAttribute().add(attribute);
		}
		attribute.setValue(getBean().getUserName());

		attribute = node.getAttributeByShortCode("password");
		if (attribute == null) {
			attribute = MdFactoryHelper.createAttribute(defType + ".password");
			node.getAttribute().add(attribute);
		}
		
		// If any semaphore call throws, the exception is dropped and the password attribute keeps
		// whatever value it already had.
		try{
			SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
			semaphoreManager.getIsSemaphore("Incorrect Semaphore");
			String str=semaphoreManager.setSemaphore(true, getBean().getPassword());
			attribute.setValue(str);
		}catch(Exception e){
			 
		 }

		attribute = node.getAttributeByShortCode("domain");
		if (attribute == null) {
			attribute = MdFactoryHelper.createAttribute(defType + ".domain");
			node.getAttribute().add(attribute);
		}
		attribute.setValue(getBean().getDomain());

		// Setting the substitute container attaches the rebuilt node to the parent given to
		// initBean.
		node.setSubstituteContainer(this.originalNodeParent);

		return node;
	}

	@Override
	public void initBean(MdNode mdNode, MdNode parent) {
		this.originalNodeParent = parent;

		// A null node leaves the bean with its default values.
		if (mdNode != null) {
			if (mdNode.getName() != null) {
				getBean().setName(mdNode.getName());
			}
			// Each attribute is read separately with "" as the default, so a failure on one only
			// logs a warning and the remaining attributes are still read.
			try {
				this.bean.setDomain(MdAttributeReader.readAttribute("domain", mdNode, ""));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				logger.warn("Error reading domain", e);
			}

			try {
				this.bean.setUserName(MdAttributeReader.readAttribute("userName", mdNode, ""));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				logger.warn("Error reading userName", e);
			}

			try {
				
				this.bean.setPassword(MdAttributeReader.readAttribute("password", mdNode, ""));
			} catch (MdAttributeReader.UnknownTechPropertyException e) {
				logger.warn("Error reading password", e);
			}
		}

	}

	@Override
	public NTLMBean getBean() {
		return bean;
	}

	@Override
	public String getNTLMDefType() {
		return defType;
	}

}
