/*
 * Eclipse wizard with one page for editing a bearer-token node. setNode must run before the page
 * creates its controls, because the listeners and fillData use the controller it builds. Each
 * keystroke in either field is written straight into the controller's bean. performFinish gets a
 * new node from the controller, gives it the original's id, and runs an IncrementalReverser over
 * the original's container, matching bearer-token nodes by id. Failures are logged and reported,
 * and the method returns false so the wizard stays open.
 */
package com.zenriza.addons.tokenBearer.wizard;

import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

public class BearerTokenWizard extends MdWizard {


	private static final Logger LOGGER = LogManager.getLogger(BearerTokenWizard.class);

	private BearerTokenControler controler;

	Map<String, Boolean> reverseOptions = new HashMap<>();

	MainPage mainPage;

	class MainPage extends WizardPage {
		private Text name;
		private Text bearerToken;

		/** Constructor */
		protected MainPage() {
			super(Messages.tokenBearerWizardTitle);
			setTitle(getName());
		}

		@Override
		public void createControl(Composite parent) {
			Composite main = new Composite(parent, SWT.NULL);
			main.setLayout(new GridLayout(2, false));
			main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			Label label = null;

			// Champ du nom
			label = new Label(main, SWT.NULL);
			label.setText(Messages.tokenBearerWizardName);
			label.setLayoutData(new GridData());
			name = new Text(main, SWT.BORDER);
			name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			name.addModifyListener(evt -> {
				controler.getBean().setName(name.getText());
			});

			// Champ masqué du jeton Bearer
			label = new Label(main, SWT.NULL);
			label.setText(Messages.tokenBearerWizardTokenBearer);
			label.setLayoutData(new GridData());
			// SWT.PASSWORD masks the typed token on screen.
			bearerToken = new Text(main, SWT.BORDER | SWT.PASSWORD);
			bearerToken.setLayoutData(
					new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			bearerToken.addModifyListener(evt -> {
				controler.getBean().setBearerToken(bearerToken.getText());
			});

			setControl(main);

			// fill the fields from the bean
			fillData();
		}

		/** Mettre en place les données dans le Wizard. */
		private void fillData() {
			// Text.setText fires the modify listeners, so these calls write the same values back
			// into the bean without changing them.
			name.setText(controler.getBean().getName());
			bearerToken.setText(controler.getBean().getBearerToken());

		}

	}

	@Override
	public void addPages() {
		mainPage = new MainPage();
		addPage(mainPage);
	}

	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		// The substitute container becomes the controller's parent; the cast requires it to be an
		// MdNode or null.
		controler = new BearerTokenControler(node, (MdNode) node.getSubstituteContainer());
	}

	@Override
	public boolean performFinish() {
		try {
			// Construire le mapper devant stocker notre noeud modifié
			Map<MdNode, MdNode> reversedMap = new HashMap<>();
			MdNode newNode = controler.createNewMdNode();
			// Conserver l'id du noeud d'origine
			newNode.setId(getNode().getId());
			// The map is keyed by the rebuilt node and its value is the node it stands for.
			reversedMap.put(newNode, getNode());

			// Lancer le reverse incrémental, les noeuds du type étant rapprochés par id

			Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseModes = new HashMap<>();
			// Two bearer-token nodes match when their ids are equal, and the id copied above makes
			// the new node match the original; other types fall back to matching by name.
			IncrementalReverser.IReverseMatchingStrategy modeById = () -> (n1, n2) -> n1.getId().equals(n2.getId());
			reverseModes.put(BearerTokenControler.DEF_TYPE, modeById);

			IncrementalReverser reverser = new IncrementalReverser(getNode().getSubstituteContainer(), reversedMap,
					Collections.emptyList(), true, null, null,
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName, reverseModes, true);
			reverser.reverse();
		} catch (Exception ex) {
			LOGGER.error(Messages.tokenBearerWizardError, ex);
			StatusManager.getManager()
					.handle(new Status(Status.ERROR, "com.zenriza.addons.httprest", Messages.tokenBearerWizardError, ex),
							StatusManager.LOG);
			// Returning false tells JFace not to close the wizard.
			return false;
		}
		return true;
	}

}
