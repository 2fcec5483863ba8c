package com.torrimex.md.presentation.custom;

import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.Level;
import com.zenriza.md.ui.editor.ui.MdWizard;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * Stand-in for the host: the Designer's action that creates a node of a level under a parent
 * through a wizard. The new node is added to the parent, the wizard that createWizard returns
 * opens on it in a WizardDialog on the active shell, and the node is taken out again when the
 * wizard is cancelled.
 */
public abstract class WizardAction
{
	private final Level level;

	private MdNode parent;

	public WizardAction(Level level)
	{
		this.level = level;
	}

	public void setParent(MdNode parent)
	{
		this.parent = parent;
	}

	protected abstract MdWizard createWizard(Level lvl) throws Exception;

	public void run()
	{
		try
		{
			Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
			MdWizard wizard = createWizard(level);
			MdNode node = MdFactoryHelper.createMdNode(level.getType());
			parent.getNode().add(node);
			wizard.setNode(node);
			if (new WizardDialog(shell, wizard).open() != Window.OK)
			{
				parent.getNode().remove(node);
			}
		}
		catch (Exception e)
		{
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.torrimex.md", e.getMessage(), e), StatusManager.LOG | StatusManager.SHOW); //$NON-NLS-1$
		}
	}
}
