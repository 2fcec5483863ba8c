/*
 * Drives a two-page wizard that compares an existing model node tree with nodes freshly produced
 * by the controller and applies the user's choices back to the model. The reverse mode is fixed in
 * the constructor from the reversed node's def type. It decides which def types go into
 * reverseOptions, how the produced nodes are merged into one tree, which matching strategies the
 * diff and the final reverse use, and which nodes the visitor records. The first page hosts the
 * InvocationUI, and its error message gates moving on. Pressing Next builds newNode and the diff
 * tree that the second page shows. Finish is offered only on that second page, where performFinish
 * turns the checked diff into a created-to-old node map and runs IncrementalReverser on it.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.wizard.InvocationUI.ErrorHandler;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNode.State;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler;
import com.torrimex.md.Attribute;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.IncrementalReverser.DefaulteverseMatchingStrategy;
import com.torrimex.md.custom.IncrementalReverser.IReverseMatchingStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class RestWizard extends Wizard {
	
	protected enum RestReverseMode {
		WSDL,
		HTTPREST
	}
	/**
	 * Shared by the invocation UI, the page-changing listener, nextPressed (which asks it for the
	 * new nodes) and the finally block of performFinish (which calls registerHint), so one
	 * instance spans the whole wizard run.
	 */
	RestWizardControler controler;
	InvocationUI uiBuilder;
	/**
	 * Only assigned when the second page creates its control, so nextPressed and performFinish
	 * both depend on that page having been created.
	 */
	MdDiffNodeUI diffNodeUI ;

	IWizardPage invocationPage;
	// this node might not be the node the user wants to reverse
	MdNode reversedNode;
	/**
	 * Both are filled in nextPressed: newNodes comes from the controller, and newNode is the
	 * single tree merged from them that becomes the new side of the diff.
	 */
	MdNode newNode = null;
	List<MdNode> newNodes = null;
	
	/**
	 * Def type to flag, and every entry put here is true. It serves three purposes: it filters
	 * which OLD diff nodes are shown, its true keys become the delete list given to
	 * computeDiffState, and it is passed whole to IncrementalReverser.
	 */
	Map<String, Boolean> reverseOptions = new HashMap<String, Boolean>();
	IWizardPage selectivePage;
	private RestReverseMode reverseMode;
	/**
	 * The mode is fixed at construction from the def type of the node passed in: only
	 * "com.torrimex.http.rest.operation" gives HTTPREST, anything else is treated as WSDL.
	 */
	RestWizard(MdNode reversedNode) {
		this.reversedNode = reversedNode;
		if (this.reversedNode.getDefType().equals("com.torrimex.http.rest.operation")) {
			this.reverseMode = RestReverseMode.HTTPREST;
		} else {
			this.reverseMode = RestReverseMode.WSDL;
		}
		
		// The controller receives the same mode, so controler.getReverseMode() in the page
		// listener agrees with reverseMode here.
		controler = new RestWizardControler(reversedNode, reverseMode);
		if (this.reverseMode.equals(RestReverseMode.WSDL)) {
			reverseOptions.put("com.torrimex.wsdl.part", true);
			reverseOptions.put("com.torrimex.wsdl.input", true);
			reverseOptions.put("com.torrimex.wsdl.output", true);
			reverseOptions.put("com.torrimex.wsdl.fault", true);
		} else {
			reverseOptions.put("com.torrimex.http.rest.parameters", true);
			reverseOptions.put("com.torrimex.http.rest.parameter", true);
			reverseOptions.put("com.torrimex.http.rest.headers", true);
			reverseOptions.put("com.torrimex.http.rest.header", true);
			reverseOptions.put("com.torrimex.http.rest.multipart", true);
			reverseOptions.put("com.torrimex.http.rest.content", true);
			
			reverseOptions.put("com.torrimex.http.rest.requestbody", true);
			
			reverseOptions.put("com.torrimex.http.rest.responses", true);
			reverseOptions.put("com.torrimex.http.rest.response", true);
			reverseOptions.put("com.torrimex.http.rest.formvalue", true);
		}
		
		// The XML and JSON structure types are added in both modes, on top of the mode-specific
		// ones above.
		reverseOptions.put("com.torrimex.xml.element", true);
		reverseOptions.put("com.torrimex.xml.sequence", true);
		reverseOptions.put("com.torrimex.xml.choice", true);
		reverseOptions.put("com.torrimex.xml.all", true);
		reverseOptions.put("com.torrimex.xml.attribute", true);
		reverseOptions.put("com.torrimex.json.rootObject", true);
		reverseOptions.put("com.torrimex.json.rootArray", true);
		reverseOptions.put("com.torrimex.json.rootValue", true);
		reverseOptions.put("com.torrimex.json.array", true);
		reverseOptions.put("com.torrimex.json.object", true);
		reverseOptions.put("com.torrimex.json.value", true);
	}
	
	public void addPages() {
		addPage(invocationPage = new WizardPage(Messages.RestWizard_15) {
			public boolean canFlipToNextPage() {
				// Next is enabled exactly when isPageComplete holds, that is, while the page shows
				// no error message.
				return isPageComplete();
			}

			@Override
			public void createControl(Composite parent) {
				uiBuilder = new InvocationUI(controler);
				uiBuilder.setErrorHandler(new ErrorHandler() {
					@Override
					public void handleError(String errorMessage) {
						// The message is set before updateButtons, so the Next and Finish state is
						// recomputed against the new message.
						setErrorMessage(errorMessage);
						getContainer().updateButtons();
					}
				});
				Composite c = uiBuilder.createComposite(parent);
				c.setLayoutData(new GridData(GridData.FILL_BOTH));
				setControl(c);

			}

			@Override
			public boolean isPageComplete() {
				// Completeness depends only on the error message reported through the InvocationUI
				// handler, not on any input having been entered.
				if (getErrorMessage() == null) {
					return true;
				} else {
					return false;
				}
			}
		});
		invocationPage.setDescription(Messages.RestWizard_16);
		invocationPage.setTitle(Messages.RestWizard_17);

		addPage((selectivePage = new WizardPage(Messages.RestWizard_18) {

			public void createControl(Composite parent) {
				TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
				diffNodeUI = new MdDiffNodeUI(widgetFactory);
				Composite main = widgetFactory.createComposite(parent, SWT.NONE);
				main.setLayout(new GridLayout());
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				diffNodeUI.createSearchBar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createOptionComposite(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				diffNodeUI.createToolbar(main).setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				((GridLayout) main.getLayout()).verticalSpacing = 0;
				
				main.setLayoutData(new GridData(GridData.FILL_BOTH));
				CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);
				diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
				diffViewer.addFilter(new ViewerFilter() {
					@Override
					public boolean select(Viewer viewer, Object parentElement, Object element) {
						MdDiffNode d = (MdDiffNode) element;
						// Only OLD nodes are filtered. NEW nodes and every other state always stay
						// visible.
						if (d.getState() == State.OLD) {
							Boolean b = reverseOptions.get(d.getOldNode().getDefType());
							// Identity comparison works here because every value was stored by
							// autoboxing true, which yields Boolean.TRUE. A def type missing from
							// the map gives null, so an OLD node of that type is hidden.
							if (b == Boolean.TRUE) {
								return true;
							}
							return false;
						} 
						return true;
					}
				});
				setControl(main);
			}
			
			
		}));
		selectivePage.setDescription(Messages.RestWizard_19);
		selectivePage.setTitle(Messages.RestWizard_20);
		
		// The listener is attached only when the container is a WizardDialog, as it is for the
		// dialog built in launchWizard.
		if (getContainer() instanceof WizardDialog) {
			((WizardDialog)getContainer()).addPageChangingListener((event) -> {
				// The check runs only in HTTPREST mode and only when leaving the invocation page.
				if (controler.getReverseMode().equals(RestReverseMode.HTTPREST) && event.getCurrentPage() == invocationPage) {
					// The user is asked to confirm when input data is present but no input media
					// type is set, or when the last result has data but no output media type is
					// set.
					if ((controler.getBean().getInputData() != null && ! controler.getBean().getInputData().isEmpty() && controler.getBean().getHttpInputMediaType().isEmpty()) || 
							(controler.getLastResult() != null && controler.getLastResult().getDatas() != null && ! controler.getLastResult().getDatas().isEmpty() && controler.getBean().getHttpOutputMediaType().isEmpty())) {
						if (!MessageDialog.openQuestion(this.getShell(), this.getWindowTitle(), Messages.RestWizard_1)) {
							// Declining the question sets doit to false, which cancels the page
							// change so the user stays on the invocation page.
							event.doit = false;
							return;
						}
					}
				}
			});
		}
	}
	
		
	@Override
	public boolean canFinish() {
		// Finish is refused on the invocation page even if every page reports complete, so the
		// user must pass through Next, which builds the diff.
		if (getContainer().getCurrentPage() == selectivePage) {
			if (super.canFinish()) {
				return true;
			}
		}
		return false;
	}

	void launchWizard() {
		Collection<String> ignoredAttributeComparison = new HashSet<String>();
		// Attributes of this def type are ignored both when building the diff node and in
		// buildTree, so a change of namespace prefix alone does not mark nodes as changed.
		ignoredAttributeComparison.add("com.torrimex.xml.namespace.prefix");
		
		WizardDialog d = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), this) {
			@Override
			protected void nextPressed() {
				// The page switch happens first. The selective page is shown and its input is set
				// afterwards in this method, and updateButtons at the end refreshes the buttons
				// for it.
				super.nextPressed();
				// advancing to next page. This is where we want to build the diff structure
				newNodes = controler.getNewNode(reversedNode);
				if (reverseMode.equals(RestReverseMode.HTTPREST)) {
					// Example: for newNodes [op, p1, p2], where p2 has the same def type and name
					// as a node newNode already finds, op becomes newNode, p1 is attached under it
					// and p2 is skipped. If newNodes is empty, newNode keeps its previous value.
					for (int i = 0; i < newNodes.size(); i++) {
						MdNode n = newNodes.get(i);
						if (i == 0) {
							newNode = n;
						} else {
							// we add the other element to the first but not recursively...
							if (newNode.getNodeByName(n.getDefType(), n.getName()) == null) {
								// The substitute container is cleared before the node is attached
								// under newNode.
								n.setSubstituteContainer(null);
								newNode.getNode().add(n);
							}
						}
					}
				} else {
					// The WSDL branch works from the substitute container of the first new node,
					// so an empty newNodes list throws IndexOutOfBoundsException here.
					newNode = (MdNode) newNodes.get(0).getSubstituteContainer();


					newNode = newNode.copy(1);
					// set new reverse container
					newNode.setSubstituteContainer(newNodes.get(0).getSubstituteContainer().eContainer());
					newNode.setDefType(((MdNode)newNodes.get(0).getSubstituteContainer()).getDefType());
					newNode.setName(((MdNode)newNodes.get(0).getSubstituteContainer()).getName());
					for(Attribute att : ((MdNode)newNodes.get(0).getSubstituteContainer()).getAttribute()) {
						newNode.setAttribute(att.getDefType(), att.getValue(), false);
					}
					// Unlike the HTTPREST branch, every new node is attached with no duplicate
					// check, after its substitute container is cleared.
					for (MdNode n : newNodes) {
						n.setSubstituteContainer(null);
						newNode.getNode().add(n);
					}
				}
				// The old side of the diff is the topmost MdNode above the reversed node, not the
				// reversed node itself.
				MdNode root = getRoot(reversedNode);
				MdDiffNode diffNode = new MdDiffNode(null, root, newNode, ignoredAttributeComparison, false);
				Map<String, IReverseMatchingStrategy> nodeMatchingMap = null;
				// HTTPREST matches operations, paths, responses and respinfos by attribute, and
				// content and multipart by order among siblings. Everything else falls back to
				// matching by name. WSDL passes a null map and uses name matching only.
				if (reverseMode.equals(RestReverseMode.HTTPREST)) {
					nodeMatchingMap = new HashMap<>();
					nodeMatchingMap.put("com.torrimex.http.rest.response", DefaulteverseMatchingStrategy.ByAttribute);
					nodeMatchingMap.put("com.torrimex.http.rest.operation", DefaulteverseMatchingStrategy.ByAttribute);
					nodeMatchingMap.put("com.torrimex.http.rest.path", DefaulteverseMatchingStrategy.ByAttribute);
					nodeMatchingMap.put("com.torrimex.http.rest.respinfo", DefaulteverseMatchingStrategy.ByAttribute);
					nodeMatchingMap.put("com.torrimex.http.rest.content", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);
					nodeMatchingMap.put("com.torrimex.http.rest.multipart", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);
					MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName, diffNode, Collections.<String>emptySet(), ignoredAttributeComparison, nodeMatchingMap);
					// In HTTPREST mode the viewer input is an array holding the diff node, while
					// the WSDL branch passes the diff node itself.
					diffNodeUI.getViewerHelper().setInput(new Object[] {diffNode});
				} else {
					MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName, diffNode, Collections.<String>emptySet(), ignoredAttributeComparison, nodeMatchingMap);
					diffNodeUI.getViewerHelper().setInput(diffNode);
				}
				updateButtons();
			}
			
		};
		d.setPageSize(800, 600);
		d.open();
	}
	/**
	 * Collects created-node to old-node pairs while computeDiffState visits the diff. In WSDL mode
	 * it keeps service, namespace and both OAuth def types. In HTTPREST mode it keeps nodes held
	 * directly by the DocumentRoot.
	 */
	private class VisitHandler implements IVisitorHandler {
		Map<MdNode, MdNode> newToOldMap;
		@Override
		public void handleVisited(MdDiffNode diff, MdNode createdNode) {
			// A NEW node has no old counterpart to read its def type from, so the new node is used
			// for the checks. The map value is still diff.getOldNode().
			MdNode n = diff.getState() == State.NEW ? diff.getNewNode() : diff.getOldNode();
			if ((reverseMode.equals(RestReverseMode.WSDL) && ( (n.getDefType().equals("com.torrimex.wsdl.service")) || n.getDefType().equals("com.torrimex.xml.namespace") || n.getDefType().equals("com.torrimex.wsdl.oauth2") || n.getDefType().equals("com.torrimex.wsdl.oauth")))
				|| (reverseMode.equals(RestReverseMode.HTTPREST) && (n.eContainer() instanceof DocumentRoot))) {
				newToOldMap.put(createdNode, diff.getOldNode());
			}
		}
	}
	/**
	 * Climbs eContainer links while the container is an MdNode and returns the highest MdNode. A
	 * node with no MdNode container is returned as is.
	 */
	private MdNode getRoot(MdNode node) {
		while (node.eContainer() instanceof MdNode) {
			node = (MdNode) node.eContainer();
		}
		return node;
	}
	
	@Override
	public boolean performFinish()  {
		try {
			MdNode originalServiceNode = reversedNode;
			while (originalServiceNode.eContainer() instanceof MdNode) {
				originalServiceNode = (MdNode) originalServiceNode.eContainer();
			}
			// The cast expects the topmost MdNode to be held by a DocumentRoot. It sits outside
			// the inner try, so a failure here propagates instead of being reported through
			// StatusManager, although registerHint still runs.
			DocumentRoot root = (DocumentRoot) originalServiceNode.eContainer();
			Map<MdNode, MdNode> reversedMap = new HashMap<MdNode, MdNode>();
			try {
				VisitHandler handler = new VisitHandler();
				handler.newToOldMap = reversedMap;
				List<String> toDelete = new ArrayList<String>();
				// Every def type whose flag is TRUE is handed to computeDiffState as a delete
				// option. With the map as filled in the constructor, that is every key.
				for (String s : reverseOptions.keySet()) {
					if (reverseOptions.get(s) == Boolean.TRUE) {
						toDelete.add(s);
					}
				}
				MdDiffNodeUI.DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
				diffState.getResultingMdNode();
				List<String> excludeAttributeToUpdate = new ArrayList<String>();
				
				// The climb starts from any recorded created node. If the visitor recorded
				// nothing, next() throws NoSuchElementException, which the catch below reports as
				// an error and turns into a false result.
				MdNode nn = reversedMap.keySet().iterator().next();
				while (nn.eContainer() instanceof MdNode) {
					nn = (MdNode) nn.eContainer();
				}
				// eAllContents does not include nn itself, so only its descendants have their
				// substitute container cleared.
				TreeIterator<EObject> it = nn.eAllContents();
				while (it.hasNext()) {
					EObject o = it.next();
					if (o instanceof MdNode) {
						((MdNode) o).setSubstituteContainer(null);
					}
				}
				
				// The strategy supplies a matcher that treats two nodes as the same when their def
				// types are equal, for containers expected at most once per parent.
				IReverseMatchingStrategy defTypeMatching = () -> {
					return (n1, n2) -> n1.getDefType().equals(n2.getDefType());
				};
				
				Map<String, IReverseMatchingStrategy> reverseModes = new HashMap<>();
				IncrementalReverser ir;
				if (reverseMode.equals(RestReverseMode.HTTPREST)) {
					reverseModes.put("com.torrimex.http.rest.operation", DefaulteverseMatchingStrategy.ByAttribute);
					reverseModes.put("com.torrimex.http.rest.path", DefaulteverseMatchingStrategy.ByAttribute);
					reverseModes.put("com.torrimex.http.rest.response", DefaulteverseMatchingStrategy.ByAttribute);
					reverseModes.put("com.torrimex.http.rest.respinfo", DefaulteverseMatchingStrategy.ByAttribute);
					reverseModes.put("com.torrimex.http.rest.content", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);
					reverseModes.put("com.torrimex.http.rest.multipart", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);
					reverseModes.put("com.torrimex.http.rest.requestbody", defTypeMatching);
					reverseModes.put("com.torrimex.http.rest.parameters", defTypeMatching);
					reverseModes.put("com.torrimex.http.rest.respinfos", defTypeMatching);
					reverseModes.put("com.torrimex.http.rest.responses", defTypeMatching);
					reverseModes.put("com.torrimex.http.rest.headers",  defTypeMatching);
					// HTTPREST reverses from the DocumentRoot and adds matching strategies for the
					// container types. WSDL reverses from the topmost service node and matches
					// input and output by def type only.
					ir = new IncrementalReverser(root, reversedMap, excludeAttributeToUpdate, false, null, reverseOptions, DefaulteverseMatchingStrategy.ByName, reverseModes, true);
				} else {
					reverseModes.put("com.torrimex.wsdl.input", defTypeMatching);
					reverseModes.put("com.torrimex.wsdl.output", defTypeMatching);
					ir = new IncrementalReverser(originalServiceNode, reversedMap, excludeAttributeToUpdate, false, null, reverseOptions, DefaulteverseMatchingStrategy.ByName, reverseModes, true);
				}
				ir.reverse();
				return true;
			} catch (Exception e) {
				// Any exception from diffing or reversing becomes an ERROR status, and returning
				// false keeps the wizard open.
				StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons", Messages.RestWizard_26, e));
				return false;
			}
		} finally {
			// registerHint runs on success, on a handled failure and on an exception that
			// propagates.
			controler.registerHint();
		}
		
	}
}
