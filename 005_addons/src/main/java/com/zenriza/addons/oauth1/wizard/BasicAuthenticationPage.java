/*
 * Builds a wizard page with name, user name and password fields bound to the
 * BasicAuthenticationBean the linker supplies. Controls are created, filled from the bean, and
 * then given listeners that copy every edit straight back into the bean and ask the container to
 * refresh its buttons. That refresh makes the wizard call isPageComplete, which requires a
 * non-blank user name and shows an error otherwise.
 */
package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.httprest.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BasicAuthenticationPage extends WizardPage {

	/**
	 * Shared with the wizard; the bean it returns is the object that updateMdNode later writes to
	 * the node.
	 */
	private BeanMdLinker linker;
	private Text userName;
	private Text password;
	private Text name;

	protected BasicAuthenticationPage(BeanMdLinker linker) {

		super(Messages.BasicAuthenticationPage_0);
		setTitle(Messages.BasicAuthenticationPage_1);
		setDescription(Messages.BasicAuthenticationPage_2);
		this.linker = linker;
	}

	@Override
	public void createControl(Composite parent) {
		ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		Composite main = new Composite(scrolled, SWT.NONE);
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		main.setLayout(new GridLayout(2, false));
		createContent(main);
		ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
		setControl(scrolled);
		// Filling before the listeners are hooked keeps the initial setText calls from firing
		// them. The bean is then not rewritten with its own values, and updateButtons is not
		// called while the control is still being built.
		fillData();
		hookListeners();
	}

	/**
	 * The cast holds because the wizard adds this page only when the linker's bean is a
	 * BasicAuthenticationBean.
	 */
	private BasicAuthenticationBean getBean() {
		return (BasicAuthenticationBean) linker.getBean();
	}

	private void createContent(Composite parent) {

		Label label;

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(Messages.BasicAuthenticationPage_3);
		name = new Text(parent, SWT.BORDER);
		name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(Messages.BasicAuthenticationPage_4);
		userName = new Text(parent, SWT.BORDER);
		userName.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		label = new Label(parent, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(Messages.BasicAuthenticationPage_5);
		password = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		password.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
	}

	private void hookListeners() {

		name.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				getBean().name = name.getText();
				getWizard().getContainer().updateButtons();
			}
		});
		userName.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				getBean().userName = userName.getText();
				getWizard().getContainer().updateButtons();
			}
		});
		password.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				getBean().password = password.getText();
				getWizard().getContainer().updateButtons();
			}
		});

	}

	private void fillData() {

		// The name needs no null guard because the linker defaults it to an empty string; user
		// name and password come from readAttribute and are guarded.
		name.setText(getBean().name);
		userName.setText(getBean().userName == null ? "" : getBean().userName); //$NON-NLS-1$
		password.setText(getBean().password == null ? "" : getBean().password); //$NON-NLS-1$
	}

	@Override
	public boolean isPageComplete() {

		return check();
	}

	/**
	 * Reports completeness and, as a side effect, sets or clears the page error message.
	 */
	private boolean check() {

		String errorMessage = computeErrorMessage();
		if (errorMessage != null) {
			setErrorMessage(errorMessage); // $torrimex-translation-skip$
			return false;
		}
		setErrorMessage(null);
		return true;
	}

	private String computeErrorMessage() {

		// Only the user name is required: a value of three spaces trims to empty, so the page
		// stays incomplete. Name and password may be empty.
		if (userName.getText().trim().isEmpty())
			return Messages.BasicAuthenticationPage_8;
		return null;
	}

}
