/*
 * Connects a model node to a JWSBean in both directions. getBean reloads the bean from the node's
 * attributes and signature children only on the first call after setNode, so edits made to the
 * bean survive later calls. updateMdNode builds a detached copy from the bean and merges it into
 * the node with an IncrementalReverser that matches by name.
 */
package com.zenriza.addons.jws;

import com.zenriza.addons.AttributeUtil;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.util.MdAttributeReader;
import com.torrimex.md.util.MdFactoryHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JWSLinker {
	JWSBean bean = new JWSBean();
	private MdNode node;
	/**
	 * Set by setNode and cleared after the next reload.
	 */
	private boolean refreshBean = false;

	public void setNode(MdNode node) {
		this.node = node;
		this.refreshBean = true;
	}	
	
	public JWSBean getBean() {
		if(refreshBean){
			refreshBean();
			refreshBean = false;
		}			
		return bean;
	}
	
	/**
	 * The signatures replace those of any earlier refresh, in the same list.
	 */
	private void refreshBean() {
		// A null or empty name both become "".
		if( node.getName()!= null && !node.getName().isEmpty())
			bean.name = node.getName();
		else
			bean.name = "";
		
		// If a read fails, payload and secret keep whatever value they had before.
		try {
			bean.payload = MdAttributeReader.readAttribute("payload", node, "");
		} catch (Exception e) {}
		try {
			bean.secret = MdAttributeReader.readAttribute("secret", node, "");
		} catch (Exception e) {}
		try{
		// A missing or unknown mode falls back to COMPACT; for example, the default "" makes
		// valueOf throw.
		bean.serializationMode  = JWSTokenGenerator.SerializationMode.valueOf(MdAttributeReader.readAttribute("serializationMode", node, ""));
		} catch( Exception ex){
			bean.serializationMode = JWSTokenGenerator.SerializationMode.COMPACT;
		}
		try {
			bean.token = MdAttributeReader.readAttribute("jwsToken", node, "");
		} catch (Exception ex) {
			bean.token = "";
		}
		
		bean.signatures.clear();
		// Only children of the signature def type become signatures, kept in child order, each
		// with its own protected and unprotected header maps.
		for( MdNode c: node.getNode()){
			if( c.getDefType().equals("com.torrimex.wsdl.jws.signature")){
				JWSBean.JWSSignature s = new JWSBean.JWSSignature(c.getName());
				bean.signatures.add(s);
				try {
					s.protectedHeaders.putAll( MdAttributeReader.readAttributeMap("protectedHeader",c));
				} catch (Exception e) {}
				try {
					s.unprotectedHeaders.putAll( MdAttributeReader.readAttributeMap("unprotectedHeader",c));
				} catch (Exception e) {}
				
			}
		}
	}
	
	public void updateMdNode() throws Exception{
		// The copy carries the bean's name and the node's substitute container, so attribute
		// lookups resolve as they would for the node.
		MdNode dummyNode = node.copy(0); 
		dummyNode.setName(bean.name);
		dummyNode.setSubstituteContainer(node.getSubstituteContainer());
		AttributeUtil.setAttribute("payload",  bean.payload,  dummyNode, node);
		AttributeUtil.setAttribute("secret",  bean.secret,  dummyNode, node);
		AttributeUtil.setAttribute("jwsToken",  bean.token,  dummyNode, node);
		AttributeUtil.setAttribute("serializationMode",  bean.serializationMode.name(),  dummyNode, node);
		
		// Signature children are rebuilt from the bean, so the merge matches them by name against
		// the node's existing signatures.
		for( JWSBean.JWSSignature s : bean.getSignatures()) {
			MdNode c = MdFactoryHelper.createMdNode("com.torrimex.wsdl.jws.signature");
			c.setName(s.getSignatureName());
			dummyNode.getNode().add(c);
			AttributeUtil.setAttribute("protectedHeader",  s.getProtectedHeaders(),  c,  node);
			AttributeUtil.setAttribute("unprotectedHeader", s.getUnprotectedHeaders(),  c,  node);
		}
		Map<MdNode,MdNode> reversedObject = new HashMap<MdNode, MdNode>();
		// The copy is paired with the real node, and the reverser applies the differences to it
		// within the node's container.
		reversedObject.put(dummyNode, node);
		List<String> nonDeletableAttributes = new ArrayList<String>();
		IncrementalReverser ir = new IncrementalReverser(node.eContainer(), reversedObject, nonDeletableAttributes,false, null, null, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
		ir.reverse();
	}
}
