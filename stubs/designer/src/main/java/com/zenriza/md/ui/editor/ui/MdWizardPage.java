package com.zenriza.md.ui.editor.ui;

import com.torrimex.md.MdNode;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the host: a page of an {@link MdWizard}, on the node that the wizard edits (which
 * the stand-in does not need). Its control can be set from outside the page.
 */
public abstract class MdWizardPage extends WizardPage
{
	protected MdWizardPage(String pageName, MdNode node)
	{
		super(pageName);
	}

	@Override
	public void setControl(Control control)
	{
		super.setControl(control);
	}
}
