/*
 * Builds a collapsible settings panel for the REST/WSDL wizard: a toolbar of check-style tool
 * items, each of which shows one page (authentication, plus request headers in WSDL mode) inside a
 * shared content group whose stack layout sizes itself from the visible page only. createComposite
 * must run first, because it builds the toolbar, the content group and the authentication page
 * that every later call uses. Widget listeners push the user's choices into the controller, while
 * fillData pulls the stored headers and security nodes back into the widgets. The authMode field
 * is shared by the auth-type combo, the node-picker filter, the create button and
 * setSecurityNodes, so they all act on one mode.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.wizard.RestWizard.RestReverseMode;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.Util;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.Level;
import com.torrimex.tech.Tech;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;

public class RestCollapsableUI {
	/**
	 * Placeholder entry put at index 0 of the proxy, keystore and truststore lists; selecting it
	 * is mapped to a null node in the controller.
	 */
	public static final String NONE = "None";
	/**
	 * The five AUTH_* labels are placed in the auth-type combo in the same order as the AuthMode
	 * constants, so a combo index is used directly as an enum ordinal and the reverse.
	 */
	public static final String AUTH_NONE = "None";
	public static final String AUTH_BASIC = "Basic";
	public static final String AUTH_NTLM = "NTLM";
	public static final String AUTH_OAUTH2 = "OAuth 2.0";
	public static final String AUTH_OAUTH = "OAuth";
	
	/**
	 * Declaration order must stay NONE, BASIC, OAUTH, OAUTH2, NTLM to match the combo items; the
	 * auth-type listener indexes values() with the combo selection and setSecurityNodes selects
	 * the combo by ordinal().
	 */
	enum AuthMode {
		NONE,
		BASIC,
		OAUTH,
		OAUTH2,
		NTLM;
		
	}
	
	
	public static Image editIcon = Activator
			.imageDescriptorFromPlugin("com.zenriza.ui.text.editor",
					"/icons/SDIEditor16x16.png").createImage();
	public static Image delIcon = Activator.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/delete_obj.png")
			.createImage();
	public static Image addIcon = Activator.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/add_obj.png").createImage();
	private final Logger logger = LogManager.getLogger(getClass());

	/**
	 * Unlike a plain StackLayout, which sizes to its largest child, this one reports only the
	 * visible top control's size, so the group shrinks to the page on show. Example: a 300x120 top
	 * control with margins of 5 gives 310x130; with no visible top control only the margins
	 * remain, 10x10; any non-default hint replaces the matching dimension.
	 */
	public static class ShrinkedStackLayout extends StackLayout {
		 protected Point computeSize (Composite composite, int wHint, int hHint, boolean flushCache) {
		        // Size only from the visible top control.
		        int maxWidth = 0;
		        int maxHeight = 0;        
		        if (topControl != null && topControl.isVisible ()) {
		            Point size = topControl.computeSize (wHint, hHint, flushCache);
		            maxWidth = Math.max (size.x, maxWidth);
		            maxHeight = Math.max (size.y, maxHeight);
		        }
		        int width = maxWidth + 2 * marginWidth;
		        int height = maxHeight + 2 * marginHeight;
		        if (wHint != SWT.DEFAULT) width = wHint;
		        if (hHint != SWT.DEFAULT) height = hHint;
		        return new Point (width, height);
		    }
	}


	/**
	 * Shared by every PannelListener so that one listener clearing the other buttons makes any
	 * listener entered during that clearing return at once.
	 */
	private AtomicBoolean lockButtons = new AtomicBoolean(false);
	private Composite content;
	private Composite authComposite;
	private Composite headersComposite;
	private TableViewer headerViewer;
	private Combo authType;
	private ComboViewer securityPickerViewer;
	private ComboViewer securityProxyPickerViewer;
	private ComboViewer keystorePickerViewer;
	private ComboViewer truststorePickerViewer;
	
	/**
	 * Set only in WSDL mode; updateHeaderCount writes its label, and it is only reached through
	 * WSDL-only paths.
	 */
	private ToolItem headersBut;
	private ToolItem authBut;
	/**
	 * Both stay null outside WSDL mode because their buttons are never created, hence the null
	 * checks before each use.
	 */
	private Button editSecurity;
	private Button securityCreate;

	
	private RestWizardControler controler;
	
	public RestCollapsableUI(RestWizardControler controler) {
		super();
		this.controler =controler;
	}
	
	/**
	 * The content group is added to the sash and the toolbar to the parent; the group stays hidden
	 * until a toolbar button is checked. The authentication page is always built here, the headers
	 * page only in WSDL mode.
	 */
	public  Composite createComposite(Composite parent, Composite sash ) {
		content = new Group(sash, SWT.NONE);
		content.setLayoutData(new GridData(GridData.FILL_BOTH));
		content.setLayout(new ShrinkedStackLayout());
		
		content.setVisible(false);
		ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);

		toolbar.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		
		// add buttons
		
		PannelListener listener = null;
		ToolItem headers = null;
		ToolItem authentication = null;



		// The headers button exists only in WSDL mode and is created first, so it sits to the left
		// of the authentication button.
		if (controler.getReverseMode().equals(RestReverseMode.WSDL)) {
			headers = new ToolItem(toolbar, SWT.CHECK);
			headers.setText(Messages.WSCommonControler_10);
			headersBut = headers;
		}
		authentication = new ToolItem(toolbar, SWT.CHECK);
		authentication.setText(Messages.WSCommonControler_11);
		authBut = authentication;

		
		// Each listener records the other buttons so that checking one unchecks the rest; in
		// HTTPREST mode the authentication listener has no other button to clear.
		authentication.addSelectionListener(listener = new PannelListener(authentication, getAuthComposite(), Messages.WSCommonControler_13, lockButtons, content));
		
		if (controler.getReverseMode().equals(RestReverseMode.WSDL)) {
			listener.addOtherButton(headers);
			headers.addSelectionListener(listener = new PannelListener(headers, getHeadersComposite(), Messages.WSCommonControler_12, lockButtons , content));
			listener.addOtherButton(authentication);
		}

		
		return toolbar;
	}

	/**
	 * Toggles one page of the shared content group: checking the owner shows its page and unchecks
	 * the others, while unchecking hides the group only when no other button is still checked.
	 */
	public static class PannelListener extends SelectionAdapter {
		private ToolItem owner;
		private List<ToolItem> otherButtons = new ArrayList<ToolItem>();
		private Control controlledComposite;
		private String label;
		private AtomicBoolean lockButtons;
		private Composite content;
		public PannelListener(ToolItem owner, Control controlledComposite, String label, AtomicBoolean lockButtons, Composite contentComposite) {
			super();
			this.owner = owner;
			this.controlledComposite = controlledComposite;
			this.label = label;
			this.content = contentComposite;
			this.lockButtons = lockButtons;
		}
		public void addOtherButton(ToolItem it) {
			if (it != this.owner) {
				otherButtons.add(it);
			}
		}
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Ignore events raised while another listener is unchecking the buttons.
			if (lockButtons.get())
				return;
			if (owner.getSelection()) {
				lockButtons.set(true);
				for (ToolItem it : otherButtons) { it.setSelection(false); }
				lockButtons.set(false);
				((StackLayout)content.getLayout()).topControl = this.controlledComposite;
				if (content instanceof Group) {
					((Group) content).setText(this.label);
				}
				content.setVisible(true);
				content.layout(true);
				// The group's size changes with the page, so its parent and grandparent are laid
				// out again to pass the new size up.
				content.getParent().layout(true);
				content.getParent().getParent().layout(true);
			} else {
				// If another button is still checked its page stays shown and nothing is hidden.
				for (ToolItem it : otherButtons) {
					if (it.getSelection())
						return;
				}
				((StackLayout)content.getLayout()).topControl = null;
				content.setVisible(false);
				content.getParent().layout();
				content.getParent().getParent().layout(true);
			}
		}
	}
	/**
	 * Builds the headers page on the first call and returns the same composite afterwards. Each
	 * row is a two-element String array of name and value, edited in place in the bean's header
	 * list.
	 */
	private Control getHeadersComposite() {
		if (headersComposite == null) {
			headersComposite = new Composite(content, SWT.NONE);
			headersComposite.setLayout(new GridLayout());
			ToolBar tb = new ToolBar(headersComposite, SWT.HORIZONTAL);
			tb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			ToolItem add = new ToolItem(tb, SWT.PUSH);
			add.setImage(AbstractUnboundedControl.addIcon);
			add.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The bean's list is the viewer input once setHeaders has run, so adding to it
					// and refreshing shows the new row; before that the viewer has no input and
					// the count stays 0.
					controler.getBean().getHeaders().add(new String[]{"header", "value"});
					headerViewer.refresh();
					updateHeaderCount();
				}
				
			});
			ToolItem del = new ToolItem(tb, SWT.PUSH);
			del.setImage(AbstractUnboundedControl.delIcon);
			del.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Removes the selected row arrays themselves from the bean's list; arrays
					// compare by identity, so only the exact rows that are selected go.
					controler.getBean().getHeaders().removeAll(((IStructuredSelection)headerViewer.getSelection()).toList());
					headerViewer.refresh();
					updateHeaderCount();
				}
				
			});
			
			headerViewer = new TableViewer(headersComposite, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd;
			headerViewer.getControl().setLayoutData(gd = new GridData(GridData.FILL_BOTH));
			gd.minimumHeight = 50;
			headerViewer.setContentProvider(new ArrayContentProvider());
			headerViewer.getTable().setLinesVisible(true);
			headerViewer.getTable().setHeaderVisible(true);
			
			TableViewerColumn name = new TableViewerColumn(headerViewer, SWT.LEFT);
			name.getColumn().setWidth(200);
			name.getColumn().setText(Messages.WSCommonControler_16);
			name.setLabelProvider(new ColumnLabelProvider() {
				public String getText (Object element) {
					return ((String[]) element)[0];
				}
			});
			name.setEditingSupport(new EditingSupport(headerViewer) {
				@Override
				protected void setValue(Object element, Object value) {
					((String[]) element)[0] = (String) value;
					headerViewer.refresh(element);
				}
				@Override
				protected Object getValue(Object element) {
					return ((String[]) element)[0];
				}
				
				@Override
				protected CellEditor getCellEditor(Object element) {					
					return new TextCellEditor(headerViewer.getTable());
				}
				
				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			});
			
			TableViewerColumn value = new TableViewerColumn(headerViewer, SWT.LEFT);
			value.getColumn().setWidth(200);
			value.getColumn().setText(Messages.WSCommonControler_17);
			value.setLabelProvider(new ColumnLabelProvider() {
				public String getText (Object element) {
					return ((String[]) element)[1];
				}
			});
			value.setEditingSupport(new EditingSupport(headerViewer) {
				@Override
				protected void setValue(Object element, Object value) {
					((String[]) element)[1] = (String) value;
					headerViewer.refresh(element);
				}
				@Override
				protected Object getValue(Object element) {
					return ((String[]) element)[1];
				}
				
				@Override
				protected CellEditor getCellEditor(Object element) {					
					return new TextCellEditor(headerViewer.getTable());
				}
				
				@Override
				protected boolean canEdit(Object element) {
					return true;
				}
			});
		}
		return headersComposite;
	}

	/**
	 * Builds the authentication page once: a vertically scrolling composite around a four-column
	 * grid holding the auth-type combo, the node picker with create and edit buttons in WSDL mode,
	 * the proxy picker and, in HTTPREST mode, keystore and truststore pickers.
	 */
	private Control getAuthComposite() {
		if (authComposite == null) {
			authComposite = new ScrolledComposite(content, SWT.V_SCROLL);
			authComposite.setLayout(new GridLayout());
			authComposite.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
			Composite c = new Composite(authComposite, SWT.NONE);
			c.setLayout(new GridLayout(4, false));
			c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			Label l = null;
			l = new Label(c, SWT.NONE);
			l.setLayoutData(new GridData());
			l.setText(Messages.WSCommonControler_18);
			
			authType = new Combo(c, SWT.READ_ONLY);
			authType.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));
			authType.setItems(new String[]{AUTH_NONE, AUTH_BASIC , AUTH_OAUTH, AUTH_OAUTH2, AUTH_NTLM});
			authType.select(0);
			
			l = new Label(c, SWT.NONE);
			l.setLayoutData(new GridData());
			l.setText(Messages.WSCommonControler_19);
			
			
			
			// One adapter factory serves every picker's label provider and is disposed together
			// with the page.
			ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			authComposite.addDisposeListener(e -> adapterFactory.dispose());
			securityPickerViewer = new ComboViewer(c, SWT.READ_ONLY);
			securityPickerViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			securityPickerViewer.setContentProvider(new ArrayContentProvider());
			securityPickerViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
			
			if (controler.getReverseMode().equals(RestReverseMode.WSDL)) {
				securityCreate = new Button(c, SWT.PUSH);
				securityCreate.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
				securityCreate.setImage(addIcon);
				securityCreate.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Maps the current auth mode to the def type of the node to create; in
						// NONE mode nothing is created.
						String securityNodeDefType = null;
						switch (authMode) {
						case BASIC:
							securityNodeDefType = "com.torrimex.wsdl.basicauth";
							break;
						case OAUTH:
							securityNodeDefType = "com.torrimex.wsdl.oauth";
							break;
						case OAUTH2:
							securityNodeDefType = "com.torrimex.wsdl.oauth2";
							break;
						case NTLM:
							securityNodeDefType = "com.torrimex.wsdl.ntlm";
							break;
						default:
							return;
						}
						MdNode node = MdFactoryHelper.createMdNode(securityNodeDefType);
						node.setSubstituteContainer(controler.getSecurityParentNode());
						// Picks a name not already used by a sibling of the same def type under
						// the security parent, retrying with a growing suffix. Example: with
						// newAuthentication and newAuthentication_1 taken, the first pass clashes
						// and tries _1, the second clashes and tries _2, and the third finds no
						// clash, so newAuthentication_2 is used.
						String nm = "newAuthentication";
						int i = 0;
						boolean nameChecked = false;
						while (!nameChecked) {
							nameChecked = true;
							for (MdNode c : controler.getSecurityParentNode().getNodeByCode(securityNodeDefType)) {
								if (nm.equals(c.getName())) {
									nameChecked = false;
									break;
								}
							}
							if (!nameChecked) {
								nm = "newAuthentication_" + ++i;
							}
						}
						node.setName(nm);
						
						launchSecurityWizard(node);
					}

					
				});
				
				editSecurity = new Button(c, SWT.PUSH);
				editSecurity.setLayoutData(new GridData(GridData.END, SWT.BEGINNING, false, false));
				editSecurity.setImage(editIcon);
				editSecurity.setEnabled(false);
				editSecurity.addSelectionListener(new SelectionAdapter() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// The button is enabled only while the picker has a selection in a
						// non-NONE mode, so the first element is present; the wizard gets the node
						// returned by copy(1) rather than the selected node itself.
						MdNode node = ((MdNode)((IStructuredSelection)securityPickerViewer.getSelection()).getFirstElement()).copy(1);
						node.setSubstituteContainer(controler.getSecurityParentNode());

						launchSecurityWizard(node);
					}

					
				});
			}
			
			securityPickerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					// A selection counts only in a real auth mode; otherwise the button label is
					// reset and the controller's authentication node is cleared.
					if (!event.getSelection().isEmpty() && authMode != AuthMode.NONE) {					
						authBut.setText(Messages.WSCommonControler_26 + authMode.name() +")");
						if (editSecurity != null)
							editSecurity.setEnabled(true);
						controler.setAuthenticationMdNode(((MdNode)((IStructuredSelection)securityPickerViewer.getSelection()).getFirstElement())); 
					} else {
						authBut.setText(Messages.WSCommonControler_25);
						if (editSecurity != null)
							editSecurity.setEnabled(false);
						controler.setAuthenticationMdNode(null);
					}
				}
			});
			
			// Non-MdNode elements always pass; an MdNode passes only when its def type is the wsdl
			// or security variant matching the current auth mode, so in NONE mode every node is
			// hidden. refresh() must be called after authMode changes for the filter to apply
			// again.
			securityPickerViewer.addFilter(new ViewerFilter() {
				
				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					if (element instanceof MdNode) {
					if (authMode == AuthMode.OAUTH) {
						if ( ((MdNode)element).getDefType().equals("com.torrimex.wsdl.oauth") || ((MdNode)element).getDefType().equals("com.torrimex.security.oauth"))
							return true;
						return false;
					} else if (authMode == AuthMode.OAUTH2) { 
						if ( ((MdNode)element).getDefType().equals("com.torrimex.wsdl.oauth2")|| ((MdNode)element).getDefType().equals("com.torrimex.security.oauth2"))
							return true;
						return false;
					} else if (authMode == AuthMode.BASIC ) { 
						if ( ((MdNode)element).getDefType().equals("com.torrimex.wsdl.basicauth")|| ((MdNode)element).getDefType().equals("com.torrimex.security.basic"))
							return true;
						return false;
					} else if (authMode == AuthMode.NTLM ) { 
						if ( ((MdNode)element).getDefType().equals("com.torrimex.wsdl.ntlm")|| ((MdNode)element).getDefType().equals("com.torrimex.security.ntlm"))
							return true;
						return false;
					} else
								return false;
					}
					return true;
				}
			});
			
			l = new Label(c, SWT.NONE);
			l.setLayoutData(new GridData());
			l.setText(Messages.WSCommonControler_31);
			securityProxyPickerViewer = new ComboViewer(c, SWT.READ_ONLY);
			securityProxyPickerViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			securityProxyPickerViewer.setContentProvider(new ArrayContentProvider());
			securityProxyPickerViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
			securityProxyPickerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection().isEmpty()) {
						controler.setAuthenticationProxyMdNode(null);
					} else if (event.getStructuredSelection().getFirstElement() == NONE) {
						controler.setAuthenticationProxyMdNode(null);
					} else {
						controler.setAuthenticationProxyMdNode(((MdNode)((IStructuredSelection)securityProxyPickerViewer.getSelection()).getFirstElement())); 
					}
				}
			});
			// Keystore and truststore pickers exist only in HTTPREST mode and sit in their own
			// two-column composite spanning the whole row.
			if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
				Composite storeComposite = new Composite(c, SWT.NONE);
				storeComposite.setLayout(new GridLayout(2, false));
				((GridLayout)storeComposite.getLayout()).marginWidth = 0;
				storeComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 4, 1));
				
				l = new Label(storeComposite, SWT.NONE);
				l.setLayoutData(new GridData());
				l.setText(Messages.WSCommonControler_32);
				keystorePickerViewer = new ComboViewer(storeComposite, SWT.READ_ONLY);
				keystorePickerViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				keystorePickerViewer.setContentProvider(new ArrayContentProvider());
				keystorePickerViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
				keystorePickerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
					
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						if (event.getSelection().isEmpty()) {
							controler.setKeyStoreNode(null);
						} else if (event.getStructuredSelection().getFirstElement() == NONE) {
							controler.setKeyStoreNode(null);
						} else {
							controler.setKeyStoreNode(((MdNode)((IStructuredSelection)keystorePickerViewer.getSelection()).getFirstElement())); 
						}
					}
				});
				l = new Label(storeComposite, SWT.NONE);
				l.setLayoutData(new GridData());
				l.setText(Messages.WSCommonControler_33);
				truststorePickerViewer = new ComboViewer(storeComposite, SWT.READ_ONLY);
				truststorePickerViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
				truststorePickerViewer.setContentProvider(new ArrayContentProvider());
				truststorePickerViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
				truststorePickerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
					
					@Override
					public void selectionChanged(SelectionChangedEvent event) {
						if (event.getSelection().isEmpty()) {
							controler.setTrustStoreNode(null);
						} else if (event.getStructuredSelection().getFirstElement() == NONE) {
							controler.setTrustStoreNode(null);
						} else {
							controler.setTrustStoreNode(((MdNode)((IStructuredSelection)truststorePickerViewer.getSelection()).getFirstElement())); 
						}
					}
				});						
			}			
			authType.addSelectionListener(new SelectionAdapter() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Works because the combo items follow the AuthMode declaration order; index 0
					// is NONE, which also disables the node picker.
					int authenticationType = authType.getSelectionIndex();
					securityPickerViewer.getControl().setEnabled(authenticationType > 0);
					authMode = AuthMode.values()[authenticationType];
					if (authMode != AuthMode.NONE) {
						authBut.setText(Messages.WSCommonControler_1 + authMode.name() +")");
						if (securityCreate != null)
							securityCreate.setEnabled(true);
					} else {
						authBut.setText(Messages.WSCommonControler_34);
						if (securityCreate != null)
							securityCreate.setEnabled(false);
					}
					
					// Re-runs the filter so the picker lists only nodes of the newly chosen mode.
					securityPickerViewer.refresh();
					
					// The page's height can change, so the layout is redone from the page up
					// through four ancestors.
					authComposite.layout(true);
					content.layout(true);
					content.getParent().layout(true);
					content.getParent().getParent().layout(true);
					content.getParent().getParent().getParent().layout(true);
				}
			});
		
			securityPickerViewer.refresh();
			securityProxyPickerViewer.refresh();
			

			((ScrolledComposite)authComposite).setContent(c);
			((ScrolledComposite)authComposite).setExpandVertical(true);
			((ScrolledComposite)authComposite).setExpandHorizontal(true);         
			((ScrolledComposite)authComposite).addControlListener(new ControlAdapter() {
				@Override
				public void controlResized(ControlEvent e) {
			        // The minimum size is computed at the current client width, so the inner grid
			        // wraps to the visible width and the vertical scroll bar appears only when it
			        // is taller.
			        Rectangle r = ((ScrolledComposite)authComposite).getClientArea();
			        ((ScrolledComposite)authComposite).setMinSize(c.computeSize(r.width, SWT.DEFAULT));


				}
			});
			
		}
		return authComposite;
	}
	
	/**
	 * Finds the Level for the node's def type in the Tech that contains the security parent's
	 * level, opens that level's wizard on the node and, when the dialog ends with OK, reloads the
	 * pickers. A missing level or a failed lookup ends in an information dialog instead.
	 */
	private void launchSecurityWizard(MdNode securityNode) {
		String securityNodeDefType = securityNode.getDefType();
		Level lv = ((Tech)controler.getSecurityParentNode().getLevel().eContainer()).getLevel(securityNodeDefType);
		MdWizard wizard = null;
		if (lv != null) {
			try {
				// A lookup failure is only logged; wizard stays null and the information dialog
				// branch runs.
				wizard = MdWizard.retrieveWizard(lv, new Util.ParameterWrapper[0]);
			} catch (Exception e1) {
				logger.warn("Unable to retrieve wizard for level", e1);
			}
		}
		if (wizard != null) {
				wizard.setConfiguration(E4InjectorHelper.getService(IEvaluationConfigurationService.class).getCurrentConfigurationName());
				wizard.setNode(securityNode);
				
				WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
				dialog.setMinimumPageSize(690,350);
				if (dialog.open() == WizardDialog.OK) {
					// setInput drops the selections, so they are saved here and restored after
					// reloading.
					ISelection s = securityPickerViewer.getSelection();
					ISelection proxy = securityProxyPickerViewer.getSelection();
					securityPickerViewer.setInput(controler.refreshExistingAuthenticationMdNode());
					// The placeholder is added to a new list rather than to the list returned by
					// the controller.
					List l = new ArrayList<>(controler.refreshExistingProxyMdNode());
					l.add(0, NONE);
					securityProxyPickerViewer.setInput(l);
					securityPickerViewer.setSelection(s);
					securityProxyPickerViewer.setSelection(proxy);
				}
		} else {
			MessageDialog.openInformation(getAuthComposite().getShell(), Messages.WSCommonControler_35, Messages.WSCommonControler_36);
		}
		
	}
	
	/**
	 * Headers are shown only in WSDL mode, where the headers page and button exist; the viewer
	 * takes the bean's list itself as input.
	 */
	private void setHeaders() {
		if (controler.getReverseMode().equals(RestReverseMode.WSDL)) {
			this.headerViewer.setInput(controler.getBean().getHeaders());
			updateHeaderCount();
		}
	}
	/**
	 * Derives the auth mode from the stored node's def type. A def type that matches none of the
	 * branches leaves authMode unchanged.
	 */
	private void setSecurityNodes() {
		// Reads the stored authentication node before the inputs are set, because its def type
		// decides authMode and therefore which nodes the filter admits.
		MdNode selected = controler.getAuthenticationMdNode();
		if (selected != null) {
			if (selected.getDefType().equals("com.torrimex.wsdl.oauth") || selected.getDefType().equals("com.torrimex.security.oauth")) {
				authMode = AuthMode.OAUTH;
			} else if (selected.getDefType().equals("com.torrimex.wsdl.ntlm") || selected.getDefType().equals("com.torrimex.security.ntlm")) {
				authMode = AuthMode.NTLM;
			} else if (selected.getDefType().equals("com.torrimex.wsdl.oauth2")|| selected.getDefType().equals("com.torrimex.security.oauth2")) {
				authMode = AuthMode.OAUTH2;
			} else if (selected.getDefType().equals("com.torrimex.wsdl.basicauth")|| selected.getDefType().equals("com.torrimex.security.basic")) {
				authMode = AuthMode.BASIC;					
			}
			if (securityCreate != null)
				securityCreate.setEnabled(true);
		} else {
			authMode = AuthMode.NONE;
			if (securityCreate != null)
				securityCreate.setEnabled(false);
		}
		
		content.layout(true);
		content.getParent().layout();
		content.getParent().getParent().layout(true);


		// Inputs are set only after authMode is known, because the node picker filter reads it.
		securityPickerViewer.setInput(controler.refreshExistingAuthenticationMdNode());
		List l = new ArrayList<>(controler.refreshExistingProxyMdNode());
		l.add(0, NONE);
		securityProxyPickerViewer.setInput(l);
		
		// Setting the selection fires the picker's listener, which rewrites the button label and
		// the controller's node; the label is set after it so the loaded state is what shows.
		if (selected == null) {
			securityPickerViewer.setSelection(new StructuredSelection());
			authBut.setText(Messages.WSCommonControler_42);
		} else {
			// Selecting by ordinal relies on the combo items matching the enum order.
			authType.select(authMode.ordinal());					
			securityPickerViewer.setSelection(new StructuredSelection(selected));
			authBut.setText(Messages.WSCommonControler_43 + authMode.name() +")");
		}
		MdNode proxyNode = controler.getAuthenticationProxyMdNode();
		if (proxyNode != null) {
			securityProxyPickerViewer.setSelection(new StructuredSelection(proxyNode));
		} else {
			// Selects the placeholder entry, which the proxy listener maps to a null proxy node.
			securityProxyPickerViewer.setSelection(new StructuredSelection(NONE));
		}
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			// Keystore and truststore share one input list with NONE at index 0; each picker falls
			// back to the placeholder when the controller holds no node.
			l = new ArrayList<>(controler.refreshExistingKeystoreAndTruststoreMdNode());
			l.add(0, NONE);
			keystorePickerViewer.setInput(l);
			truststorePickerViewer.setInput(l);

			MdNode keystoreNode = controler.getKeyStoreMdNode();
			if (keystoreNode != null) {
				keystorePickerViewer.setSelection(new StructuredSelection(keystoreNode));
			} else {
				keystorePickerViewer.setSelection(new StructuredSelection(NONE));
			}
			MdNode trustStore =controler.getTrustStoreMdNode();
			if (trustStore != null) {
				truststorePickerViewer.setSelection(new StructuredSelection(trustStore));
			} else {
				truststorePickerViewer.setSelection(new StructuredSelection(NONE));
			}
		}
		
		// The whole authentication toggle follows the bean's editable flag.
		authBut.setEnabled(controler.getBean().isAuthenticationEditable());
		
	}
	/**
	 * Current authentication mode shared by the combo listener, the filter, the create button and
	 * setSecurityNodes; starts as NONE until a combo choice or loaded node changes it.
	 */
	AuthMode authMode = AuthMode.NONE;
	/**
	 * Counts rows from the viewer's input; it stays 0 when the viewer has not been built or its
	 * input is not a List.
	 */
	private void updateHeaderCount() {
		int count = 0;
		if (headerViewer != null) {
			if (headerViewer.getInput() instanceof List) {
				count = ((List)headerViewer.getInput()).size();
			}
		}
		headersBut.setText(Messages.WSCommonControler_0 + count + ")");
	}
	
	/**
	 * Loads the controller's state into the widgets and so must follow createComposite; headers go
	 * first, then the security nodes.
	 */
	public void fillData() {
		setHeaders();
		setSecurityNodes();
	}
}
