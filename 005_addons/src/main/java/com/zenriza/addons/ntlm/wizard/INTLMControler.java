/*
 * Contract the NTLM wizard uses to load, edit and rebuild an NTLM node.
 */
package com.zenriza.addons.ntlm.wizard;

import com.torrimex.md.MdNode;

public interface INTLMControler {

	void initBean(MdNode mdNode, MdNode parent);

	NTLMBean getBean();

	MdNode createNewMdNode();

	String getNTLMDefType();

}
