/*
 * Reverses a WSDL model node in two wizard pages and applies the changes the user chooses. The
 * first page hosts a properties composite that produces a reversed node. The second page shows a
 * checkbox diff tree between the existing file node and that reversed node. loadSelectiveTree
 * wraps both nodes in dummy roots and builds the diff. performFinish turns the checked diff into a
 * result node, maps it onto the topmost existing node and runs IncrementalReverser on the document
 * root. reverseOptions is shared by the tree filter, the deletion list and the reverser.
 * xmlComposite and diffNodeUI exist only after their pages' createControl has run.
 */
package com.zenriza.addons.wsdl.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.wsdl.composite.WsdlPropertiesComposite;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.md.ui.editor.ui.MdWizardPage;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.impl.custom.CustomMdNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

/**
 * Wizard reversing a WSDL node, then letting the user select the changes to apply.
 */
public class WsdlWizard extends MdWizard {

	protected MdNode file;

	/**
	 * Returns the node held by MdWizard. The field file is not read here.
	 */
	protected MdNode getFile() {
		return getNode();
	}

	@Override
	public void addPages() {
		// The pages are built by init, so they exist only once the container calls addPages.
		getShell().setSize(600, 700);
		setWindowTitle(Messages.WsdlWizard_0);
		init();
	}

	WsdlPropertiesComposite xmlComposite;

	private MdWizardPage xmlPage;

	private IWizardPage selectivePage;

	/**
	 * Maps a node def type to whether it takes part in reversing. init sets all nine entries to
	 * true.
	 */
	Map<String, Boolean> reverseOptions = new HashMap<>();

	public void init() {
		reverseOptions.put("com.torrimex.wsdl.part", true); // Reverse the <wsdl:part/>
		reverseOptions.put("com.torrimex.wsdl.input", true); // Reverse the InputNode
		reverseOptions.put("com.torrimex.wsdl.output", true); // Reverse the ouput node
		reverseOptions.put("com.torrimex.wsdl.fault", true); // Reverse the fault node
		reverseOptions.put("com.torrimex.xml.element", true); // Reverse the element node
		reverseOptions.put("com.torrimex.xml.sequence", true); // Reverse the Xml Sequence node
		reverseOptions.put("com.torrimex.xml.choice", true); // Reverse the Xml Choice node
		reverseOptions.put("com.torrimex.xml.all", true); // Reverse the Xml All node
		reverseOptions.put("com.torrimex.xml.attribute", true); // Reverse the Xml Attribute nodes

		// Configuration page
		xmlPage = new MdWizardPage(Messages.WsdlWizard_1, getNode()) {

			@Override
			public void setVisible(boolean visible) {
				// Keeps activePage pointing at this page only while it is shown.
				if (!visible) {
					activePage = null;
				} else {
					activePage = this;
				}
				super.setVisible(visible);
			}

			/**
			 * Complete once a reversed node is available
			 */
			@Override
			public boolean isPageComplete() {
				// Completeness depends only on whether the composite has produced a reversed node.
				// The setPageComplete calls below still refresh the container's buttons, but the
				// value they pass is overridden here.
				if (xmlComposite.xmlReverseNode != null) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			public void createControl(Composite parent) {
				xmlComposite = new WsdlPropertiesComposite(parent, SWT.NONE) {

					@Override
					public void handleIsComplete(boolean complete) {
						xmlPage.setPageComplete(complete);
					}

					@Override
					public void handleErrorMessage(String message) {
						xmlPage.setErrorMessage(message);
						// An error message blocks completion even when the composite reports
						// itself complete.
						xmlPage.setPageComplete(xmlPage.getErrorMessage() == null && xmlComposite.isComplete());
					}

					@Override
					public MdNode getWsdl() {
						return getFile();
					}

				};

				xmlPage.setControl(xmlComposite);
				xmlPage.setPageComplete(xmlComposite.isComplete());
			}

		};
		xmlPage.setTitle(Messages.WsdlWizard_2);
		xmlPage.setDescription(Messages.WsdlWizard_3);
		addPage(xmlPage);

		addPage(selectivePage = new WizardPage(Messages.MDWizard_1) {

			// ////////////////////////////////////////////////////////////////////////////
			// Load the Selective Tree page with the right data when the user click next //
			// ////////////////////////////////////////////////////////////////////////////
			@Override
			public IWizardPage getNextPage() {
				// JFace also calls getNextPage when it updates the buttons, so the diff tree is
				// rebuilt whenever this page is asked for its successor.
				loadSelectiveTree();
				return super.getNextPage();
			}

			@Override
			public void createControl(Composite parent) {
				TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
				// diffNodeUI is created here and used by loadSelectiveTree and performFinish.
				diffNodeUI = new MdDiffNodeUI(widgetFactory);

				Composite main = widgetFactory.createComposite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				Composite searchBar = diffNodeUI.createSearchBar(main);
				searchBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				Composite options = diffNodeUI.createOptionComposite(main);
				options.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				Composite toolbar = diffNodeUI.createToolbar(main);
				toolbar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				main.setLayoutData(new GridData(GridData.FILL_BOTH));

				CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
				diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
				diffViewer.addFilter(new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						// An OLD entry is shown only when its def type maps to TRUE. Unknown types
						// get null from the map and are hidden. NEW and other states are always
						// shown.
						MdDiffNode d = (MdDiffNode) element;
						switch (d.getState()) {
							case OLD:
								Boolean b = reverseOptions.get(d.getOldNode().getDefType());
								if (b == Boolean.TRUE) {
									return true;
								} else {
									return false;
								}
							default:
								return true;
						}

					}
				});
				setControl(main);
			}
		});
		selectivePage.setDescription(Messages.MDWizard_1);
		selectivePage.setTitle(Messages.MDWizard_2);
	}

	MdWizardPage activePage;

	/**
	 * Not read by the code shown here.
	 */
	boolean fileAlreadyExits = true;

	@Override
	public boolean performFinish()
	{

		// When Finish is pressed on the configuration page, the tree has not been loaded from
		// there. It is built now and every change is checked, so everything is applied.
		if (xmlPage == getContainer().getCurrentPage()) {
			loadSelectiveTree();
			diffNodeUI.getViewerHelper().setAllChecked(true);
		}

		MdNode originalServiceNode = getFile();
		// Climbs to the topmost MdNode. For a chain A > B > file, the loop stops at A, whose
		// container is expected to be the DocumentRoot cast below.
		while (originalServiceNode.eContainer() instanceof MdNode) {
			originalServiceNode = (MdNode) originalServiceNode.eContainer();
		}

		TransactionalEditingDomain transactionalEditingDomain = TransactionUtil.getEditingDomain(documentRootBackup);

		if (documentRootBackup != null) {
			// Sets the node feature of the saved container back to the topmost node through the
			// command stack, so the change is recorded on the editing domain.
			transactionalEditingDomain.getCommandStack()
					.execute(new SetCommand(transactionalEditingDomain, documentRootBackup, MdPackage.eINSTANCE.getMdNode_Node(), originalServiceNode));
		}

		DocumentRoot root = (DocumentRoot) originalServiceNode.eContainer();

		Map<MdNode, MdNode> reversedMap = new HashMap<>();

		try {

			VisitHandler handler = new VisitHandler();
			handler.newToOldMap = reversedMap;
			List<String> toDelete = new ArrayList<>();

			// Every option mapped to TRUE is passed as a type whose stale nodes may be deleted.
			// With init's values, that is all nine.
			for (String s : reverseOptions.keySet()) {
				if (reverseOptions.get(s) == Boolean.TRUE) {
					toDelete.add(s);
				}
			}

			if (this.diffNodeUI.getViewerHelper().getCheckedElements().length == 0) {
				MessageDialog dialog = new MessageDialog(this.getShell(), Messages.WsdlWizard_4, null, Messages.WsdlWizard_5,
						MessageDialog.CONFIRM, new String[] {Messages.WsdlWizard_6, Messages.WsdlWizard_7}, 0);
				int result = dialog.open();
				if (result == 1) {
					return false;
				}
			}
			MdDiffNodeUI.DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
			MdNode result = diffState.getResultingMdNode();

			// The first child of the result is paired with the existing topmost node. If the
			// result has no children, get(0) throws, and the catch below reports the error and
			// returns false.
			reversedMap.put(result.getNode().get(0), originalServiceNode);

			// Clears the substitute container of every MdNode in the result before it is handed to
			// the reverser.
			for (TreeIterator<EObject> it = result.eAllContents(); it.hasNext();) {
				EObject o = it.next();
				if (o instanceof MdNode) {
					((MdNode) o).setSubstituteContainer(null);
				}
			}

			List<String> excludeAttributeToUpdate = new ArrayList<>();
			IncrementalReverser ir = new IncrementalReverser(root, reversedMap, excludeAttributeToUpdate, false, null, reverseOptions,
					IncrementalReverser.DefaulteverseMatchingStrategy.ByName, null, true);
			ir.reverse();
			return true;

		} catch (Exception e) {
			// Any failure is reported through the platform status manager instead of being thrown,
			// and Finish then does nothing.
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons", Messages.MDWizard_3, e)); //$NON-NLS-1$
		}
		return false;

	}

	/**
	 * Visitor handed to computeDiffState. Its newToOldMap is the same map instance as reversedMap
	 * in performFinish.
	 */
	private class VisitHandler implements MdDiffNodeUI.IVisitorHandler {

		Map<MdNode, MdNode> newToOldMap;

		@Override
		public void handleVisited(MdDiffNode diff, MdNode createdNode) {
			// Picks the new node for NEW entries and the old node for all other states.
			MdNode n = diff.getState() == MdDiffNode.State.NEW ? diff.getNewNode() : diff.getOldNode();
		}

	}

	/**
	 * The original container of the file node, captured on the first call to loadSelectiveTree and
	 * reused by performFinish.
	 */
	EObject documentRootBackup = null;

	/**
	 * Fills the SelectiveTree page.
	 */
	private void loadSelectiveTree() {

		// COMPUTE THE NEW NODE
		MdNode newNode = this.xmlComposite.xmlReverseNode;

		// The reversed node is rooted under a fresh dummy that borrows the file node's substitute
		// container.
		newNode.setSubstituteContainer(null);
		MdNode dummyNewNode = MdFactory.eINSTANCE.createMdNode();
		dummyNewNode.setSubstituteContainer(getFile().getSubstituteContainer());
		dummyNewNode.getNode().add(newNode);
		dummyNewNode.setName("__dummy"); //$NON-NLS-1$
		// Replaces the node list with a plain EObjectEList. In EMF that list is not containment,
		// so adding fileNode below leaves fileNode's container unchanged.
		class MdNodeImplSpec extends CustomMdNode {
			@Override
			public EList<MdNode> getNode() {
				if (node == null) {
					node = new EObjectEList<MdNode>(MdNode.class, this, MdPackage.MD_NODE__NODE);
				}
				return node;
			}
		}
		MdNode dummyOldNode = new MdNodeImplSpec();
		MdNode fileNode = this.xmlComposite.getWsdl();
		dummyOldNode.setSubstituteContainer(fileNode.getSubstituteContainer());

		// Saved only once, so later rebuilds keep the first container seen.
		if (documentRootBackup == null) {
			documentRootBackup = fileNode.eContainer();
		}

		dummyOldNode.getNode().add(fileNode);
		dummyOldNode.setName("__dummy"); //$NON-NLS-1$
		// Both dummy roots carry the same name, and the diff is built by name matching. Only the
		// old root is given a def type.
		dummyOldNode.setDefType("com.torrimex.xml.xsd"); //$NON-NLS-1$

		MdDiffNode diffNode = new MdDiffNode(null, dummyOldNode, dummyNewNode, null, false);
		MdDiffBuilder.buildTree(IncrementalReverser.DefaulteverseMatchingStrategy.ByName, diffNode, Collections.EMPTY_SET, null, null);
		diffNodeUI.getViewerHelper().setInput(diffNode);

	}

	/**
	 * Null until the selective page's createControl has run.
	 */
	MdDiffNodeUI diffNodeUI;

	@Override
	public boolean performCancel() {
		return super.performCancel();
	}

}
