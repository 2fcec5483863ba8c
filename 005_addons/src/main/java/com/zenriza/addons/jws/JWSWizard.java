/*
 * Eclipse wizard with a single JWS page. The page and the wizard share one JWSLinker, so setNode
 * must hand the node to the linker before the page edits it. performFinish writes the edits back
 * through updateMdNode; on failure it logs the error, shows it to the user and returns false so
 * the wizard stays open.
 */
package com.zenriza.addons.jws;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.statushandlers.StatusManager;

public class JWSWizard extends MdWizard {

	JWSLinker linker = new JWSLinker();

	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		linker.setNode(node);
	}

	public void addPages() {
		JWSPage p = new JWSPage("JWS", linker);
		p.setTitle(Messages.JWSWizard_1);
		p.setDescription(Messages.JWSWizard_2);
		this.addPage(p);
	}

	@Override
	public boolean performFinish() {
		try {
			this.linker.updateMdNode();
		} catch (Exception ex) {

			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.JWSWizard_3 + ex.getMessage(), ex), StatusManager.LOG | StatusManager.SHOW); //$NON-NLS-1$
			return false;
		}

		return true;
	}
}
