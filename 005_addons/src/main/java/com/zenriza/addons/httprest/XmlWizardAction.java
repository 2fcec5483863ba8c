/*
 * Opens the XML element wizard under the selected node, using the "com.torrimex.xml.element" level
 * of the Tech that contains that node's level.
 */
package com.zenriza.addons.httprest;

import com.zenriza.addons.httprest.wizard.xml.XmlElementWizard;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IExecute;
import com.torrimex.md.custom.exception.ExecuteException;
import com.torrimex.md.presentation.custom.WizardAction;
import com.torrimex.tech.Level;
import com.torrimex.tech.Tech;

import java.util.Map;

public class XmlWizardAction implements IExecute {

	@Override
	public Object run(final Object object, final String configuration, final Map<String, String> params)
			throws ExecuteException {
		MdNode contentMdNode = (MdNode) object;
		Level newNodeLvl = ((Tech) contentMdNode.getLevel().eContainer()).getLevel("com.torrimex.xml.element");
		// The wizard ignores the level it is given and always returns an XmlElementWizard; the
		// parent is set before run, and the action returns null.
		WizardAction wizardAction = new WizardAction(newNodeLvl) {

			@Override
			protected MdWizard createWizard(final Level lvl) throws Exception {
				return new XmlElementWizard();
			}

		};
		wizardAction.setParent(contentMdNode);
		wizardAction.run();
		return null;
	}

}
