/*
 * Wizard that edits a metadata node's authentication settings through a BeanMdLinker. The node
 * goes to both the base wizard and the linker, and the linker's bean type picks the page.
 * Finishing writes the bean into the node and runs an IncrementalReverser over it.
 */
package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Wizard editing the authentication settings of a metadata node
 * 
 */
public class OAuthWizard extends MdWizard {
	private BeanMdLinker mdLinker;

	public OAuthWizard() {
		super();

		mdLinker = new BeanMdLinker();
	}

	/**
	 * Set the node, this is the node on which we make the reverse.
	 */
	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		mdLinker.setNode(node);
	}

	@Override
	public void dispose() {
		mdLinker.dispose();
		super.dispose();
	}

	@Override
	public void addPages() {
		// Requires setNode to have run; a node of any other def type makes getBean throw here.
		Object bean = mdLinker.getBean();
		if (bean instanceof Oauth1Bean) {
			addPage(new OAuth1Page(mdLinker));
		} else if (bean instanceof BasicAuthenticationBean) {
			addPage(new BasicAuthenticationPage(mdLinker));
		}
	}

	@Override
	public boolean performFinish() {
		try {
			MdNode reversedNode = mdLinker.updateMdNode();
			Map<MdNode, MdNode> reversedObject = new HashMap<MdNode, MdNode>();
			reversedObject.put(reversedNode, getNode());

			IncrementalReverser ir = new IncrementalReverser(reversedNode.getSubstituteContainer(), reversedObject, Collections.EMPTY_LIST, false, null, null,
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
			ir.reverse();
			return true;
		} catch (Exception ex) {
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.OAuthWizard_0 + ex.getMessage(), ex), //$NON-NLS-1$
					StatusManager.SHOW | StatusManager.BLOCK);
			return false;
		}
	}
}
