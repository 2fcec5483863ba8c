/*
 * Eclipse wizard that edits the NTLM credentials of a node. setNode builds the controller from the
 * node's def type, the node itself and its substitute container. MainPage binds four text fields
 * to the controller's bean, so every edit updates the bean at once. performFinish rebuilds a node
 * from the bean, gives it the edited node's id, and merges it into the substitute container with
 * IncrementalReverser, matching NTLM nodes by id. setNode must run before the page is created,
 * because the listeners and fillData read controler.
 */
package com.zenriza.addons.ntlm.wizard;

import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

public class NTLMWizard extends MdWizard {

	/**
	 * Stays null when the node's def type is neither NTLM type.
	 */
	private INTLMControler	controler;

	class MainPage extends WizardPage {

		private Text password;
		private Text user;
		private Text domain;
		private Text name;

		protected MainPage() {
			super(Messages.NTLMWizard_0);
			// getName returns the name passed to super, so the title is NTLMWizard_0.
			this.setTitle(getName());
		}

		@Override
		public void createControl(Composite parent) {

			Composite main = new Composite(parent, SWT.NONE);

			main.setLayout(new GridLayout(2, false));
			main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			Label l = new Label(main, SWT.NONE);
			l.setText(Messages.NTLMWizard_1);
			l.setLayoutData(new GridData());
			this.name = new Text(main, SWT.BORDER);
			this.name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			this.name.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					controler.getBean().setName(name.getText());
				}
			});

			l = new Label(main, SWT.NONE);
			l.setText(Messages.NTLMWizard_2);
			l.setLayoutData(new GridData());
			this.user = new Text(main, SWT.BORDER);
			this.user.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			this.user.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					controler.getBean().setUserName(user.getText());
				}
			});

			l = new Label(main, SWT.NONE);
			l.setText(Messages.NTLMWizard_3);
			l.setLayoutData(new GridData());

			this.password = new Text(main, SWT.BORDER | SWT.PASSWORD);
			this.password.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			this.password.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					controler.getBean().setPassword(password.getText());
				}
			});

			l = new Label(main, SWT.NONE);
			l.setText(Messages.NTLMWizard_4);
			l.setLayoutData(new GridData());

			this.domain = new Text(main, SWT.BORDER);
			this.domain.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			this.domain.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent e) {
					controler.getBean().setDomain(domain.getText());
				}
			});

			this.setControl(main);

			// fillData runs after the listeners are attached, so each setText fires a listener
			// that writes the same value back into the bean.
			this.fillData();

		}

		private void fillData() {
			name.setText(controler.getBean().getName());
			domain.setText(controler.getBean().getDomain());
			user.setText(controler.getBean().getUserName());
			password.setText(controler.getBean().getPassword());
		}

	}

	Map<String, Boolean> reverseOptions = new HashMap<String, Boolean>();
	MainPage mainPage;

	public NTLMWizard() {
		super();
	}

	@Override
	public void addPages() {
		this.addPage(mainPage = new MainPage());
	}

	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		controler = Controler.createControler(node.getDefType(), node, (MdNode) node.getSubstituteContainer());

	}

	public boolean performFinish() {
		try {
			// The map pairs the rebuilt node with the node being edited, so the reverser treats
			// the rebuilt node as that node's replacement.
			Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();

			MdNode newNode = controler.createNewMdNode();
			// Copying the id is what lets modeById match the rebuilt node to the existing one.
			newNode.setId(getNode().getId());
			reversedMap.put(newNode, getNode());

			Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseModes = new HashMap<String, IncrementalReverser.IReverseMatchingStrategy>();
			IncrementalReverser.IReverseMatchingStrategy modeById = new IncrementalReverser.IReverseMatchingStrategy() {

				@Override
				public IncrementalReverser.NodeMatcher getMatcher() {

					return new IncrementalReverser.NodeMatcher() {

						@Override
						public boolean match(MdNode n1, MdNode n2) {
							// Nodes count as the same when their ids are equal; n1 must have a
							// non-null id.
							return n1.getId().equals(n2.getId());
						}
					};
				}
			};
			// Id matching applies only to the NTLM def type; other types fall back to the ByName
			// strategy.
			reverseModes.put(controler.getNTLMDefType(), modeById);
			// The raw Collections.EMPTY_LIST argument is the reason the unchecked warning is
			// suppressed.
			@SuppressWarnings("unchecked")
			IncrementalReverser reverser = new IncrementalReverser(
					getNode().getSubstituteContainer(),
					reversedMap,
					Collections.EMPTY_LIST,
					true, null, null,
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName,
					reverseModes, true);

			reverser.reverse();

			return true;
		} catch (Exception ex) {
			// Unlike JWSWizard, the error is only logged, not shown. Returning false keeps the
			// wizard open.
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons.httprest", Messages.NTLMWizard_6, ex), StatusManager.LOG);
			return false;
		}
	}
}
