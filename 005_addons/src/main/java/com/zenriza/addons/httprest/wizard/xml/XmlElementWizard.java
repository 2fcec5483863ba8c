/*
 * Reverse-engineers an XML element from the XSD and XML paths held in the wizard bean and merges
 * it into the existing model. setNode installs the controller that both later steps use.
 * loadSelectiveTree builds a diff tree that compares the freshly reversed model with a dummy root,
 * which holds copies of the enclosing REST node's namespaces and any existing elements of the same
 * name. performFinish maps each checked result node to its existing counterpart and runs an
 * IncrementalReverser over the topmost service node; a custom matcher pairs the edited element
 * with the last reversed node.
 */
package com.zenriza.addons.httprest.wizard.xml;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.xml.wizard.XmlWizard;
import com.zenriza.addons.xml.wizard.XmlWizardControler;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.torrimex.md.Attribute;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.MdRootNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.tech.Property;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class XmlElementWizard extends XmlWizard {
	
	public void setNode(MdNode node) {
		// The controller reverses with the element def type and reads both files from the paths in
		// the bean, so the bean must hold those paths before reversing.
		setControler(new XmlWizardControler(node) {

			public File getXSDFile() throws Exception {
				return new File(getBean().getXsdPath());
			}

			public File getXMLFile() throws Exception {
				return new File(getBean().getXmlPath());
			}

			protected String getReverseXMLNodeDefType() {
				return "com.torrimex.xml.element";
			}

		});
	}

	protected MdDiffNode loadSelectiveTree() {
		
		MdNode reversedRootNode = getNode();
		while(!(reversedRootNode instanceof MdRootNode)) {
			reversedRootNode = (MdNode) reversedRootNode.eContainer();
		}
		
		//copy the namespaces of the enclosing rest node into the dummy root
		MdNode newNode = getControler().createNewMd();
		// The dummy root stands in for the REST node, so the diff sees its namespaces without
		// touching the real node.
		MdNode dummyRoot = createNonContainerMdNode();
        dummyRoot.setName("dummyRoot");
        dummyRoot.setDefType("com.torrimex.http.rest");
        // Climbs from the reversed model to the first ancestor whose def type is the REST one; if
        // there is none, it stops at the topmost MdNode.
        MdNode n = getControler().getReversedMd();
        while( n.eContainer() instanceof MdNode && !dummyRoot. getDefType().equals(n.getDefType()))
        	n = (MdNode) n.eContainer();
        	
        // Placing the dummy root under the REST node's container lets lookups resolve as if it
        // were the real node.
        dummyRoot.setSubstituteContainer(n.eContainer());
        for(MdNode c : n.getNode()) 
        	if("com.torrimex.xml.namespace".equals(c.getDefType())) {
        		MdNode copy = c.copy(1);
        		copy.setSubstituteContainer(dummyRoot);
        		dummyRoot.getNode().add(copy);
        	}
	                
                
        // Existing elements are found by name among the siblings of the reversed model, so the
        // diff compares old against new instead of showing every element as added.
        for(MdNode c : newNode.getNode()) {
	        if("com.torrimex.xml.element".equals(c.getDefType())) {
	        	MdNode matchingExistingNode = ((MdNode)getControler().getReversedMd().eContainer()).getNodeByName("com.torrimex.xml.element", c.getName());
	        	if(matchingExistingNode != null){
	        		dummyRoot.getNode().add(matchingExistingNode);
	        	}
	        	// Walks a snapshot of the list, since moving attributes to c may change newNode's
	        	// own list while it is being iterated.
	        	for(Attribute a : new ArrayList<Attribute>(newNode.getAttribute()) ) {
	        		if( a.getDefType().equals("com.torrimex.xml.element.targetNamespace"))
	        			a.setDefType("com.torrimex.xml.element.namespace");
	        		else if( a.getDefType().equals("com.torrimex.xml.root.originalType"))
	        			a.setDefType("com.torrimex.xml.element.originalType");
	        		// A renamed attribute moves to the element only if c's level defines that
	        		// code; any other attribute stays on newNode.
	        		Property p = c.getLevel().getAttributeByCode(a.getDefType());
	        		if( p != null) {
			        	c.getAttribute().add(a);
	        		}
	        	}
	        }
        }
		
        try {
	        // The dummy root is the existing side and newNode the reversed side; nodes are matched
	        // by name, with no per-type overrides.
	        MdDiffNode diffNode = new MdDiffNode(null, dummyRoot, newNode, null,false);
	        final HashMap<String, IncrementalReverser.IReverseMatchingStrategy> modes = new HashMap<>();
	        MdDiffBuilder.buildTree(IncrementalReverser.DefaulteverseMatchingStrategy.ByName, diffNode, Collections.emptySet(), null, modes);
	        return diffNode;
        } finally {
        	// Runs even if building the tree throws, so the file never keeps a substitute
        	// container set here.
        	getFile().setSubstituteContainer(null);
        }
	}
	
	
	public boolean performFinish() {
		
		// The reverser works on the topmost MdNode above the file, so the merge can reach
		// namespaces held higher up the tree.
		MdNode originalServiceNode = getFile();
		while (originalServiceNode.eContainer() instanceof MdNode) 
			originalServiceNode = (MdNode) originalServiceNode.eContainer();
		
		Map<MdNode,MdNode> reversedMap = new HashMap<MdNode, MdNode>();
		try {
			// If the check state is not handled, nothing is merged and the method returns false.
			if (handleDiffViewerCheckState()) {

				MdNode result = computeDiffStateResult(reversedMap);
				
				MdNode current = null;
				MdNode node = getNode(); 
				while (!(node instanceof MdRootNode)) 
					node = (MdNode) node.eContainer();
				
				result.setSubstituteContainer(node.eContainer());
				
	            final MdNode finalResult = result;
				// Namespaces are matched by name in the service node. Any other node is matched by
				// def type and name among the edited node's siblings, and falls back to the edited
				// node. For example, a new element "Order" with no sibling of that name maps to
				// getNode(). current keeps only the last non-namespace lookup.
				for(MdNode n : result.getNode()) {
					if (n.getDefType().equals("com.torrimex.xml.namespace")){
						reversedMap.put(n, originalServiceNode.getNodeByName("com.torrimex.xml.namespace", n.getName()));
					}else{
						current = ((MdNode)getNode().eContainer()).getNodeByName(n.getDefType(), n.getName());
				    	reversedMap.put(n, current == null?getNode() : current);
					}
				}
				
				List<String> excludeAttributeToUpdate = new ArrayList<>();
				Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseModes = new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
				// the edited element is matched with the last reversed node, other elements by name
				reverseModes.put("com.torrimex.xml.element",
						new IncrementalReverser.IReverseMatchingStrategy() {

							@Override
							public IncrementalReverser.NodeMatcher getMatcher() {
								// The edited node matches only the last child of the result, in
								// either argument order; all other pairs match by name.
								return  new IncrementalReverser.NodeMatcher() {
									public boolean match(MdNode n1, MdNode n2) {
										if (n1 == XmlElementWizard.this.getNode()) {
											if(  n2 == finalResult.getNode().get( finalResult.getNode().size()-1))
												return true;
											else 
												return false;
										}else if (n2 == XmlElementWizard.this.getNode()){
											if(  n1 == finalResult.getNode().get( finalResult.getNode().size()-1))
												return true;
											else 
												return false;
										}else
											return IncrementalReverser.DefaulteverseMatchingStrategy.ByName.getMatcher().match(n1, n2);
									}
								};
							}
						});
				IncrementalReverser ir = new IncrementalReverser(originalServiceNode, reversedMap,
						excludeAttributeToUpdate,true, null, getDeleteReverseOptions(), IncrementalReverser.DefaulteverseMatchingStrategy.ByName, reverseModes, true);
				ir.reverse();

				// When that last lookup found an existing sibling, the edited node is a duplicate
				// and is removed through the editing domain's command stack.
				if( current != null ){
					MdNode parent = ((MdNode)getNode().eContainer());
					EditingDomain domain = TransactionUtil.getEditingDomain(parent);
					domain.getCommandStack().execute(new RemoveCommand(domain, parent, MdPackage.eINSTANCE.getMdNode_Node(), getNode()));
				}
	            return true;
			}
		} catch (Exception e) {
			// Any failure is reported through the status manager, and the wizard stays open by
			// returning false.
			StatusManager.getManager().handle(
					new Status(IStatus.ERROR, "com.zenriza.addons",
							Messages.MDWizard_3, e));
		}
		
		return false;
	}
	
}
