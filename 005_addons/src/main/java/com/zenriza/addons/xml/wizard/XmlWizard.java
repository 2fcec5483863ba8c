/*
 * The wizard holds the controller whose bean the file page writes into on every edit, so
 * setControler must run before the file page's controls are used. Leaving the file page for the
 * selective page rebuilds the diff through loadSelectiveTree. If that fails with a runtime
 * exception, the move is vetoed and the error is shown on the file page. Finish is offered only on
 * the selective page, where computeDiffStateResult turns the checked diff into a tree, deleting
 * only the node types whose flag in deleteReverseOptions is true.
 */
package com.zenriza.addons.xml.wizard;

import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.impl.custom.CustomMdNode;
import com.zenriza.addons.xml.Messages;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Reverses an XSD or an XML file into the edited node's XML structure: a page to choose the file
 * (and the root element of an XSD), then the diff of what the reverse adds, changes and removes,
 * where the user checks what to merge. The subclass builds the diff (loadSelectiveTree) and merges
 * what is checked (performFinish).
 */
public abstract class XmlWizard extends MdWizard {

	private XmlWizardControler controler;
	private WizardPage filePage;
	private WizardPage selectivePage;
	private MdDiffNodeUI diffNodeUI;
	/** The XML node types that the merge deletes when the reverse no longer has them. */
	private final Map<String, Boolean> deleteReverseOptions = new HashMap<>();

	/**
	 * All five XML structure types start flagged for deletion. Subclasses can change a flag
	 * through the map that getDeleteReverseOptions returns, since it is this same instance.
	 */
	public XmlWizard() {
		setWindowTitle(Messages.XmlWizard_title);
		for (String type : new String[] {"element", "sequence", "choice", "all", "attribute"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			deleteReverseOptions.put("com.torrimex.xml." + type, Boolean.TRUE); //$NON-NLS-1$
		}
	}

	public void setControler(XmlWizardControler controler) {
		this.controler = controler;
		// The wizard's node becomes the controller's node, so getFile and getNode both return the
		// node being reversed.
		super.setNode(controler.getReversedMd());
	}

	public XmlWizardControler getControler() {
		return controler;
	}

	protected MdNode getFile() {
		return getNode();
	}

	protected Map<String, Boolean> getDeleteReverseOptions() {
		return deleteReverseOptions;
	}

	/** A node whose children stay in their own containers. */
	protected MdNode createNonContainerMdNode() {
		return new CustomMdNode() {
			@Override
			public EList<MdNode> getNode() {
				// The list is made lazily on first access. An EObjectEList is a non-containment
				// EMF list, so a node added here is only referenced and is not moved out of the
				// parent that already contains it, as a containment list would do.
				if (node == null) {
					node = new EObjectEList<>(MdNode.class, this, MdPackage.MD_NODE__NODE);
				}
				return node;
			}
		};
	}

	/** The diff between the edited tree and the reverse of the chosen file. */
	protected abstract MdDiffNode loadSelectiveTree();

	/** Whether something is checked; if not, the page says so. */
	protected boolean handleDiffViewerCheckState() {
		// diffNodeUI exists only once the selective page's control has been created, so this must
		// not be called before that page is shown.
		boolean checked = diffNodeUI.getViewerHelper().getCheckedElements().length > 0;
		// A null message clears an error left by an earlier check.
		selectivePage.setErrorMessage(checked ? null : Messages.XmlWizard_nothingChecked);
		return checked;
	}

	/** The tree the user checked (the caller fills reversedMap from it). */
	protected MdNode computeDiffStateResult(Map<MdNode, MdNode> reversedMap) {
		List<String> toDelete = new ArrayList<>();
		// Only the types whose flag is true are passed on. For example, after setting
		// "com.torrimex.xml.attribute" to false, missing attributes are kept and the other four
		// types are still deleted.
		deleteReverseOptions.forEach((type, delete) -> {
			if (delete) {
				toDelete.add(type);
			}
		});
		// The callback for each diff is left empty; only the resulting node of the computed state
		// is used.
		return diffNodeUI.computeDiffState((diff, created) -> {
		}, toDelete).getResultingMdNode();
	}

	@Override
	public void addPages() {
		addPage(filePage = new FilePage());
		addPage(selectivePage = new WizardPage("selective") { //$NON-NLS-1$
			@Override
			public void createControl(Composite parent) {
				TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
				diffNodeUI = new MdDiffNodeUI(widgetFactory);
				Composite main = widgetFactory.createComposite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createOptionComposite(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createToolbar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				// The height hint gives the diff tree a usable starting height, while FILL_BOTH
				// lets it grow with the dialog.
				GridData tree = new GridData(GridData.FILL_BOTH);
				tree.heightHint = 300;
				diffNodeUI.createViewer(main).getControl().setLayoutData(tree);
				setControl(main);
			}
		});
		selectivePage.setTitle(com.zenriza.addons.httprest.Messages.MDWizard_2);
		selectivePage.setDescription(com.zenriza.addons.httprest.Messages.MDWizard_1);
		// The listener is registered only when the container is a WizardDialog; in any other
		// container the diff would never be loaded.
		if (getContainer() instanceof WizardDialog) {
			((WizardDialog) getContainer()).addPageChangingListener(event -> {
				if (event.getTargetPage() == selectivePage) {
					try {
						// Runs each time the selective page is entered, so going back and choosing
						// another file rebuilds the diff from scratch.
						diffNodeUI.getViewerHelper().setInput(loadSelectiveTree());
						selectivePage.setErrorMessage(null);
					} catch (RuntimeException e) {
						// Setting doit to false keeps the user on the file page, which is why the
						// error goes there and not on the selective page.
						filePage.setErrorMessage(NLS.bind(Messages.XmlWizard_reverseError, e.getMessage()));
						event.doit = false;
					}
				}
			});
		}
	}

	@Override
	public boolean canFinish() {
		return getContainer().getCurrentPage() == selectivePage;
	}

	/** Chooses the XSD or XML file, and the root element of an XSD. */
	private class FilePage extends WizardPage {
		private Button xsd;
		private Text path;
		private Combo root;

		FilePage() {
			super("file"); //$NON-NLS-1$
			setTitle(Messages.XmlWizard_filePageTitle);
			setDescription(Messages.XmlWizard_filePageDescription);
			// The page stays incomplete until update finds a readable file and, for an XSD, a root
			// element.
			setPageComplete(false);
		}

		@Override
		public void createControl(Composite parent) {
			Composite main = new Composite(parent, SWT.NONE);
			main.setLayout(new GridLayout(3, false));
			xsd = new Button(main, SWT.RADIO);
			xsd.setText(Messages.XmlWizard_xsd);
			xsd.setSelection(true);
			// SWT sends a selection event to a radio button both when it gains and when it loses
			// selection. This one listener therefore also catches a switch to XML.
			xsd.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> update()));
			Button xml = new Button(main, SWT.RADIO);
			xml.setText(Messages.XmlWizard_xml);
			// Spanning two columns fills the first row of the three-column grid.
			xml.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
			new Label(main, SWT.NONE).setText(Messages.XmlWizard_file);
			path = new Text(main, SWT.BORDER);
			path.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			// update runs on every keystroke, and for an existing XSD each call loads the schema
			// again.
			path.addModifyListener(e -> update());
			Button browse = new Button(main, SWT.PUSH);
			browse.setText(Messages.XmlWizard_browse);
			browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
				FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
				dialog.setFilterExtensions(new String[] {xsd.getSelection() ? "*.xsd" : "*.xml", "*.*"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String chosen = dialog.open();
				if (chosen != null) {
					path.setText(chosen);
				}
			}));
			new Label(main, SWT.NONE).setText(Messages.XmlWizard_rootElement);
			root = new Combo(main, SWT.READ_ONLY);
			root.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			// A root picked by the user replaces the one that update guessed.
			root.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> controler.getBean().setRootElement(root.getText())));
			setControl(main);
		}

		/** Takes the file into the bean and tells what is wrong with it. */
		private void update() {
			String file = path.getText().trim();
			XmlWizardControler.Bean bean = controler.getBean();
			// Exactly one of the two paths is set; the other is cleared, so the controller can
			// tell the file kind from which path is non-null.
			bean.setXsdPath(xsd.getSelection() ? file : null);
			bean.setXmlPath(xsd.getSelection() ? null : file);
			// The old root and its list are cleared, since they belong to the previous file. The
			// combo is enabled only for an XSD.
			bean.setRootElement(null);
			root.removeAll();
			root.setEnabled(xsd.getSelection());
			String error = null;
			try {
				// An empty path gives no error but leaves the page incomplete. A non-empty path
				// that is not an existing file gives the noFile message.
				if (!file.isEmpty() && !(xsd.getSelection() ? controler.getXSDFile() : controler.getXMLFile()).isFile()) {
					error = NLS.bind(Messages.XmlWizard_noFile, file);
				} else if (!file.isEmpty() && xsd.getSelection()) {
					List<String> names = new ArrayList<>();
					// The names are filled with every global element, and the guessed root is
					// returned. When it is null, indexOf gives -1 and the combo shows no
					// selection.
					bean.setRootElement(controler.getRootElementNames(names));
					root.setItems(names.toArray(new String[0]));
					root.select(names.indexOf(bean.getRootElement()));
					error = bean.getRootElement() == null ? Messages.XmlWizard_noElement : null;
				}
			} catch (Exception e) {
				error = NLS.bind(Messages.XmlWizard_reverseError, e.getMessage());
			}
			setErrorMessage(error);
			setPageComplete(!file.isEmpty() && error == null);
		}
	}
}
