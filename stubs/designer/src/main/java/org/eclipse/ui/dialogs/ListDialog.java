/*
 * Unlike the workbench's ListDialog, which extends SelectionDialog, this one extends JFace's plain
 * Dialog, so it has no setInitialSelections or other SelectionDialog settings, and only OK or a
 * double click sets the result.
 */
package org.eclipse.ui.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Stand-in for the host (the workbench's dialog, whose jar stays off the class path): a message
 * above a list of elements; OK (or a double click) gives the selected ones.
 */
public class ListDialog extends Dialog
{
	private IStructuredContentProvider contentProvider;
	private ILabelProvider labelProvider;
	private Object input;
	private String title;
	private String message;
	private boolean addCancelButton = true;
	private TableViewer viewer;
	private Object[] result;

	public ListDialog(Shell parent)
	{
		super(parent);
	}

	public void setContentProvider(IStructuredContentProvider contentProvider)
	{
		this.contentProvider = contentProvider;
	}

	public void setLabelProvider(ILabelProvider labelProvider)
	{
		this.labelProvider = labelProvider;
	}

	public void setInput(Object input)
	{
		this.input = input;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setAddCancelButton(boolean addCancelButton)
	{
		this.addCancelButton = addCancelButton;
	}

	/** The elements selected when OK was pressed, or null. */
	public Object[] getResult()
	{
		return result;
	}

	@Override
	protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(title == null ? "" : title); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite) super.createDialogArea(parent);
		new Label(area, SWT.NONE).setText(message == null ? "" : message); //$NON-NLS-1$
		viewer = new TableViewer(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(contentProvider);
		viewer.setLabelProvider(labelProvider);
		viewer.setInput(input);
		viewer.addDoubleClickListener(e -> okPressed());
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		if (addCancelButton)
		{
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
	}

	@Override
	protected void okPressed()
	{
		result = viewer.getStructuredSelection().toArray();
		super.okPressed();
	}
}
