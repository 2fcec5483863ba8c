/*
 * Handler contract: fill a bean from an MdNode, build nodes for an invocation input, and refresh
 * authentication nodes.
 */
package com.zenriza.addons.httprest.wizard;

import com.torrimex.md.MdNode;

import java.util.List;

public interface NodeHandlerI {

	public void fillBean(MdNode mdNode);

	public List<MdNode> getNewNode(MdNode newNode, RestWizardControler.InvocationInput nodeToCreate);
	
	public void refreshExistingAuthenticationMdNode(MdNode mdNode); 

}
