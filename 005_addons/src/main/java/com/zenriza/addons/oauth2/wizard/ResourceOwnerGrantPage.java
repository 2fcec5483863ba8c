/*
 * Builds a wizard page where the user enters OAuth2 client credentials, optionally a username and
 * password, and a token endpoint with its HTTP method, scopes, extra parameters and headers, then
 * requests a token through the linker. Every widget reads from and writes to the bean returned by
 * the linker, so the bean is the shared state between the page, the linker and the token request.
 * createControl builds the widgets first. fillData then copies the bean into them, and
 * hookListeners runs last, so user edits flow back into the bean. The "get token" button calls
 * linker.executeFlow() and shows the returned text in a read-only field.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;
import com.drarara.xdi.base.core.auth.OAuth2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.statushandlers.StatusManager;

public class ResourceOwnerGrantPage extends WizardPage  {
	/**
	 * Static image created once when the class loads and shared by every instance of this page;
	 * used as the icon of the scope-helper tool item.
	 */
	public static final Image helpImg = Activator.imageDescriptorFromPlugin(
			"org.eclipse.ui", "icons/full/etool16/help_contents.png")
			.createImage();

	/**
	 * username and password are created only when the linker is not in client-credential flow, so
	 * they stay null otherwise and every use of them is guarded by the same flag.
	 */
	private Text username, password,access,token,clientId,clientSecret;
	
	private Button getToken;
	private ResourceOwnerLinker linker;
	/**
	 * Each viewer is assigned while its section is built in createControl and gets its input only
	 * later in fillData, which must therefore run after the section is built.
	 */
	private Viewer scopeViewer,paramViewer,headerViewer;
	private Combo httpMethod,clientCredentialPolicy;
	/**
	 * The description is bound with the value of the linker's flow type, so the page text shows
	 * which grant flow the wizard runs.
	 */
	protected ResourceOwnerGrantPage(ResourceOwnerLinker linker) {
		super(Messages.ResourceOwnerGrantPage_2);
		this.linker = linker;
		setTitle(Messages.ResourceOwnerGrantPage_3);
		setDescription(Messages.bind(Messages.ResourceOwnerGrantPage_4,linker.getFlowType().getValue()));
	}
	
	/**
	 * Builds the additional-headers table over getBean().additionalHeaders: one row per map key, a
	 * name column that renames the key and a value column that edits the mapped string. The viewer
	 * input is the map's key set, so the table and the map stay one source of truth.
	 */
	private Composite createAdditionalHeaders(Composite parent) {
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.ResourceOwnerGrantPage_38);
		main.setLayout(new FillLayout());
		GridLayout gl = null;
		Composite c = new Composite(main, SWT.NONE);
		c.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd=null;
		ToolBar tb = new ToolBar(c, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		final ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.ResourceOwnerGrantPage_39);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setToolTipText(Messages.ResourceOwnerGrantPage_40);
		del.setImage(AbstractUnboundedControl.delIcon);
		del.setEnabled(false);
		
		// A final local is used so the anonymous listeners below can capture the viewer; the same
		// instance is also stored in the field for fillData.
		final TableViewer headerViewer = new TableViewer(c, SWT.FULL_SELECTION
				| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		headerViewer.getControl().setLayoutData(
				gd=new GridData(GridData.FILL_BOTH));
		this.headerViewer = headerViewer;
		headerViewer.setContentProvider(new ArrayContentProvider());
		headerViewer.getTable().setHeaderVisible(true);
		// Delete is enabled only while a row is selected, which ensures the remove handler always
		// has a first element to use.
		headerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				del.setEnabled(!event.getSelection().isEmpty());
			}
		});
		
		// The input is the header map's key-set view, so removing the selected key here also
		// removes its entry and value from additionalHeaders.
		del.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				((Collection)headerViewer.getInput()).remove(
						((IStructuredSelection)headerViewer.getSelection()).getFirstElement());
				headerViewer.refresh();
			}
		});
		
		// Adds a row under a fixed default name with an empty value. If a row with that default
		// name already exists, put only resets its value to "" and no second row appears.
		add.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getBean().additionalHeaders.put(Messages.ResourceOwnerGrantPage_41, "");
				headerViewer.refresh();
			}
		});
		
		TableViewerColumn name = new TableViewerColumn(headerViewer, SWT.LEFT);
		name.getColumn().setText(Messages.ResourceOwnerGrantPage_10);
		name.getColumn().setWidth(50);
		name.setLabelProvider(new ColumnLabelProvider());
		// The name column edits the map key itself: getValue returns the row element, and setValue
		// moves the entry to the new key.
		name.setEditingSupport(new EditingSupport(headerViewer) {
			TextCellEditor editor = null;
			
			// The cell editor is created lazily on the first edit and reused after that, so its
			// validator is attached only once.
			void createEditor() {
				editor = new TextCellEditor(headerViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// Rejects a name that is already a key in the table, because two rows with
						// one key cannot exist in a map; the returned message blocks the edit.
						for (Object o : ((Collection)headerViewer.getInput())) {
							if (o.equals(value)) {
								return Messages.bind(Messages.ResourceOwnerGrantPage_11, value);
							}
						}
						return null;
					}
				});
			}
			
			@Override
			protected void setValue(Object element, Object value) {
				// Renames while keeping the value: for example, a row "Accept" with value "json"
				// renamed to "X-Type" becomes "X-Type" → "json" after removing the old key and
				// putting the new one.
				String oldValue = getBean().additionalHeaders.remove(element);
				getBean().additionalHeaders.put((String) value, oldValue);
				headerViewer.refresh();
				
			}
			
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (editor == null) {
					createEditor();
				}
				return editor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		TableViewerColumn val = new TableViewerColumn(headerViewer, SWT.LEFT);
		val.getColumn().setText(Messages.ResourceOwnerGrantPage_13);
		val.getColumn().setWidth(200);
		// Looks the value up by the row's key, and shows an empty cell instead of the text "null"
		// when the key maps to null.
		val.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String s = getBean().additionalHeaders.get(element);
				if (s == null) {
					return "";
				} else {
					return s;
				}
			}
		});
		// The value column writes the edited text straight back into the map under the row's key;
		// the key itself is not changed here.
		val.setEditingSupport(new EditingSupport(headerViewer) {
			TextCellEditor editor = null;
			
			@Override
			protected void setValue(Object element, Object value) {
				getBean().additionalHeaders.put((String) element, (String) value);
				headerViewer.refresh();
			}
			
			@Override
			protected Object getValue(Object element) {
				return getBean().additionalHeaders.get(element);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (editor == null) {
					editor = new TextCellEditor(headerViewer.getTable());
				}
				return editor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		return main;
	}
	
	/**
	 * Builds the authorization-parameters table the same way as the headers table, but backed by
	 * getBean().authParams: same toolbar, duplicate-name validator, rename-with-value and value
	 * editing.
	 */
	private Composite createAutorizationParameters(Composite parent) {
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.ResourceOwnerGrantPage_5);
		main.setLayout(new FillLayout());
		GridLayout gl = null;
		Composite c = new Composite(main, SWT.NONE);
		c.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd=null;
		ToolBar tb = new ToolBar(c, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		final ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.ResourceOwnerGrantPage_6);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setToolTipText(Messages.ResourceOwnerGrantPage_7);
		del.setImage(AbstractUnboundedControl.delIcon);
		del.setEnabled(false);
		
		final TableViewer paramViewer = new TableViewer(c, SWT.FULL_SELECTION
				| SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		paramViewer.getControl().setLayoutData(
				gd=new GridData(GridData.FILL_BOTH));
		this.paramViewer = paramViewer;
		paramViewer.setContentProvider(new ArrayContentProvider());
		paramViewer.getTable().setHeaderVisible(true);
		paramViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				del.setEnabled(!event.getSelection().isEmpty());
			}
		});
		
		// Removing from the viewer input removes the key, and with it its value, from authParams,
		// because the input is that map's key set.
		del.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				((Collection)paramViewer.getInput()).remove(
						((IStructuredSelection)paramViewer.getSelection()).getFirstElement());
				paramViewer.refresh();
			}
		});
		
		add.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// A repeated add without renaming reuses the same default key, so it clears that
				// row's value instead of adding a row.
				getBean().authParams.put(Messages.ResourceOwnerGrantPage_8, "");
				paramViewer.refresh();
			}
		});
		
		TableViewerColumn name = new TableViewerColumn(paramViewer, SWT.LEFT);
		name.getColumn().setText(Messages.ResourceOwnerGrantPage_10);
		name.getColumn().setWidth(50);
		name.setLabelProvider(new ColumnLabelProvider());
		name.setEditingSupport(new EditingSupport(paramViewer) {
			TextCellEditor editor = null;
			
			void createEditor() {
				editor = new TextCellEditor(paramViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						for (Object o : ((Collection)paramViewer.getInput())) {
							if (o.equals(value)) {
								return Messages.bind(Messages.ResourceOwnerGrantPage_11, value);
							}
						}
						return null;
					}
				});
			}
			
			@Override
			protected void setValue(Object element, Object value) {
				// The value stored under the old name is carried over to the new name, so only the
				// key changes.
				String oldValue = getBean().authParams.remove(element);
				getBean().authParams.put((String) value, oldValue);
				paramViewer.refresh();
				
			}
			
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (editor == null) {
					createEditor();
				}
				return editor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		TableViewerColumn val = new TableViewerColumn(paramViewer, SWT.LEFT);
		val.getColumn().setText(Messages.ResourceOwnerGrantPage_13);
		val.getColumn().setWidth(200);
		val.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String s = getBean().authParams.get(element);
				if (s == null) {
					return "";
				} else {
					return s;
				}
			}
		});
		val.setEditingSupport(new EditingSupport(paramViewer) {
			TextCellEditor editor = null;
			
			@Override
			protected void setValue(Object element, Object value) {
				getBean().authParams.put((String) element, (String) value);
				paramViewer.refresh();
			}
			
			@Override
			protected Object getValue(Object element) {
				return getBean().authParams.get(element);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (editor == null) {
					editor = new TextCellEditor(paramViewer.getTable());
				}
				return editor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		return main;
	}
	/**
	 * Modal picker that lists the predefined scope providers as a tree and returns the chosen
	 * scope names in res after OK.
	 */
	private class ScopePopup extends Dialog {
		TreeViewer tv;
		/**
		 * res stays null unless OK was pressed, so callers must read it only after open() returned
		 * OK.
		 */
		List<String> res = null;
		protected ScopePopup(Shell parentShell) {
			super(parentShell);
		}
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(Messages.ResourceOwnerGrantPage_15);
		}
		@Override
		protected Control createDialogArea(Composite parent) {
			tv = new TreeViewer(parent, SWT.MULTI|SWT.FULL_SELECTION|SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL);
			GridData gd=null;
			tv.getControl().setLayoutData(gd=new GridData(GridData.FILL_BOTH));
			gd.heightHint = 200;
			tv.setLabelProvider(new LabelProvider() {
				@Override
				public String getText(Object element) {
					if (element instanceof AuthorizationCodeGrantBean.ScopeProvider) {
						return ((AuthorizationCodeGrantBean.ScopeProvider)element).name;
					}
					return super.getText(element);
				}
				@Override
				public Image getImage(Object element) {
					if (element instanceof AuthorizationCodeGrantBean.ScopeProvider) {
						return ((AuthorizationCodeGrantBean.ScopeProvider)element).img;
					}
					return null;
				}
			});
			// Two-level tree: the input collection gives the providers, each provider's children
			// are the keys of its scope map, and only providers report children.
			tv.setContentProvider(new ITreeContentProvider() {
				
				@Override
				public void inputChanged(Viewer viewer, Object oldInput,
										 Object newInput) {
				}
				
				@Override
				public void dispose() {
				}
				
				@Override
				public boolean hasChildren(Object element) {
					return element instanceof AuthorizationCodeGrantBean.ScopeProvider;
				}
				
				@Override
				public Object getParent(Object element) {
					return null;
				}
				
				@Override
				public Object[] getElements(Object inputElement) {
					Collection c = (Collection) inputElement;
					return c.toArray(new Object[c.size()]);
				}
				
				@Override
				public Object[] getChildren(Object parentElement) {
					Collection c = ((AuthorizationCodeGrantBean.ScopeProvider)parentElement).scope.keySet();
					return c.toArray(new Object[c.size()]);
				}
			});
			// Hides scope strings that are already in the page's scope table, so the picker offers
			// only scopes not yet added; provider nodes are never filtered.
			tv.addFilter(new ViewerFilter() {
				
				@Override
				public boolean select(Viewer viewer, Object parentElement,
									  Object element) {
					if (element instanceof String) {
						if (((Collection)scopeViewer.getInput()).contains(element)) {
							return false;
						}
					}
					return true;
				}
			});
			// Expands every level on input so the scope names are visible without clicking each
			// provider open.
			tv.setAutoExpandLevel(TreeViewer.ALL_LEVELS);

			// The tree input is the static provider collection declared on
			// AuthorizationCodeGrantBean, not data from this page's bean.
			tv.setInput(AuthorizationCodeGrantBean.scopeProvider);
			return tv.getTree();
		}
		@Override
		protected void okPressed() {
			// Turns the selection into names: a selected string adds itself, and a selected
			// provider adds all of its scope keys, including keys hidden by the filter. With
			// nothing selected, res is an empty list.
			res = new ArrayList<String>();
			IStructuredSelection s = (IStructuredSelection) tv.getSelection(); 
			if (!s.isEmpty()) {
				for (Object o : s.toList()) {
					if (o instanceof String) {
						res.add((String)o);
					} else if (o instanceof AuthorizationCodeGrantBean.ScopeProvider) {
						res.addAll(((AuthorizationCodeGrantBean.ScopeProvider)o).scope.keySet());
					}
				}
			}
			super.okPressed();
		}
	}
	
	/**
	 * Builds the scope list over getBean().scopes with add, delete and picker buttons and an
	 * editable single column; the viewer input is the scopes collection itself.
	 */
	private Composite createScopeControl(Composite parent) {
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.ResourceOwnerGrantPage_16);
		GridLayout gl=null;
		main.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd=null;
		ToolBar tb = new ToolBar(main, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		final ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.ResourceOwnerGrantPage_17);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setImage(AbstractUnboundedControl.delIcon);
		del.setToolTipText(Messages.ResourceOwnerGrantPage_18);
		del.setEnabled(false);
		ToolItem helper = new ToolItem(tb, SWT.PUSH);
		helper.setToolTipText(Messages.ResourceOwnerGrantPage_19);
		helper.setImage(helpImg);
		// Opens the scope picker and appends each returned name to the bean's scopes; the table is
		// refreshed only when the dialog ended with OK.
		helper.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				ScopePopup p = new ScopePopup(getShell());
				if (p.open()== ScopePopup.OK) {
					for (String s : p.res) {
						getBean().scopes.add(s);
					}
					scopeViewer.refresh();
				}
			}
		});
		final TableViewer scopeViewer = new TableViewer(main, SWT.V_SCROLL
				| SWT.BORDER);
		scopeViewer.getControl().setLayoutData(
				gd=new GridData(GridData.FILL_BOTH));
		// A TableLayout is set here so that the 100-weight column data added later makes the
		// single column take the full table width.
		scopeViewer.getTable().setLayout(new TableLayout());
		gd.heightHint = 200;
		scopeViewer.setLabelProvider(new LabelProvider());
		scopeViewer.setContentProvider(new ArrayContentProvider());
		scopeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				del.setEnabled(!scopeViewer.getSelection().isEmpty());
			}
		});
		TableViewerColumn name = new TableViewerColumn(scopeViewer, SWT.LEFT);
		name.getColumn().setText(Messages.ResourceOwnerGrantPage_20);
		name.getColumn().setWidth(200);
		name.setLabelProvider(new ColumnLabelProvider());
		name.setEditingSupport(new EditingSupport(scopeViewer) {
			TextCellEditor editor = null;
			
			void createEditor() {
				editor = new TextCellEditor(scopeViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// Rejects an edited name equal to any scope already in the bean, with a
						// fixed message instead of a bound one.
						for (Object o : getBean().scopes) {
							if (o.equals(value)) {
								return Messages.ResourceOwnerGrantPage_21;
							}
						}
						return null;
					}
				});
			}
			
			@Override
			protected void setValue(Object element, Object value) {
				// Replaces the edited scope by removing the old string and adding the new one; the
				// position of the new string depends on the scopes collection.
				getBean().scopes.remove(element);
				getBean().scopes.add((String) value);
				scopeViewer.refresh();
				
			}
			
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if (editor == null) {
					createEditor();
				}
				return editor;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		((TableLayout)scopeViewer.getTable().getLayout()).addColumnData(new ColumnWeightData(100));
		add.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Adds a fixed default scope name and selects it, so the user can edit it at once
				// and the delete button becomes enabled.
				String s = Messages.ResourceOwnerGrantPage_22;
				getBean().scopes.add(s);
				scopeViewer.refresh();
				scopeViewer.setSelection(new StructuredSelection(s));
			}
		});
		del.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Removes the selected string directly from the bean's scopes, which is also the
				// viewer input, then refreshes.
				String s = (String) ((IStructuredSelection)scopeViewer.getSelection()).getFirstElement();
				getBean().scopes.remove(s);
				scopeViewer.refresh();
				
			}
		});
		this.scopeViewer = scopeViewer;
		return main;
	}
	/**
	 * Kept so other code can reach the collapsible advanced section created in createControl.
	 */
	Section section = null;
	@Override
	public void createControl(Composite parent) {
		ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent); 
		Composite main = new Composite(scrolled, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Composite c = new Composite(main, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout gl=null;
		// This composite and its two-column layout are set up but get no children in this method.
		c.setLayout(gl=new GridLayout(2,false));
		Group g = new Group(main, SWT.NONE);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(new GridLayout(2, false));
		g.setText(Messages.ResourceOwnerGrantPage_23);
		Label l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.ResourceOwnerGrantPage_24);
		clientId = new Text(g, SWT.BORDER);
		clientId.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.ResourceOwnerGrantPage_25);
		clientSecret = new Text(g, SWT.BORDER|SWT.PASSWORD);
		clientSecret.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.ResourceOwnerGrantPage_0);
		// Read-only combo whose items are the labels of four credential modes. The bean's mode is
		// shown by label in fillData and mapped back with fromLabel in hookListeners.
		clientCredentialPolicy = new Combo(g, SWT.READ_ONLY);
		clientCredentialPolicy.setLayoutData(new GridData());
		clientCredentialPolicy.setItems(new String[] {OAuth2.CredentialMode.NONE.getLabel(),
													 OAuth2.CredentialMode.PARAMETER_CLIENT_ID.getLabel(),
													 OAuth2.CredentialMode.PARAMETER_CLIENT_ID_AND_SECRET.getLabel(),
													 OAuth2.CredentialMode.AUTH_HEADER_CLIENT_ID_AND_SECRET.getLabel()});
		
		
		// Username and password rows are added only outside client-credential flow; fillData and
		// hookListeners check the same flag before touching these fields.
		if (!linker.isClientCredentialFlow) {
			Label l1 = new Label(g, SWT.NONE);
			l1.setLayoutData(new GridData());
			l1.setText(Messages.ResourceOwnerGrantPage_26);
			username = new Text(g, SWT.BORDER);
			username.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			l1 = new Label(g, SWT.NONE);
			l1.setLayoutData(new GridData());
			l1.setText(Messages.ResourceOwnerGrantPage_27);
			password = new Text(g, SWT.BORDER|SWT.PASSWORD);
			password.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		}
		g = new Group(main, SWT.NONE);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(new GridLayout(2, false));
		g.setText(Messages.ResourceOwnerGrantPage_28);
		Label l1 = new Label(g, SWT.NONE);
		l1.setLayoutData(new GridData());
		l1.setText(Messages.ResourceOwnerGrantPage_29);
		ComboViewer cv = new ComboViewer(g, SWT.READ_ONLY);
		cv.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		cv.setContentProvider(new ArrayContentProvider());
		cv.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof AuthorizationCodeGrantBean.Preconf) {
					return ((AuthorizationCodeGrantBean.Preconf)element).name;
				} else {
					return "----";
				}
			}
		});
		cv.setInput(getBean().preconfs);
		// Requires preconfs to be non-empty. The first preset is selected before the listener is
		// attached, so this initial selection does not overwrite the endpoint text.
		cv.setSelection(new StructuredSelection(getBean().preconfs.get(0)));
		cv.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Choosing a preset copies its token endpoint into the access field. Once
				// hookListeners has run, that field's modify listener then stores it in the bean
				// and re-checks the button.
				Object o = ((IStructuredSelection)event.getSelection()).getFirstElement();
				if (o instanceof AuthorizationCodeGrantBean.Preconf) {
					access.setText(((AuthorizationCodeGrantBean.Preconf)o).tokenEndPoint);
				}
			}
		});
		
		l1 = new Label(g, SWT.NONE);
		l1.setLayoutData(new GridData());
		l1.setText(Messages.ResourceOwnerGrantPage_31);
		access = new Text(g, SWT.BORDER);
		access.setLayoutData(
				new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l1 = new Label(g, SWT.NONE);
		l1.setLayoutData(new GridData());
		l1.setText("Http Method");
		// Editable combo, not read-only, so the user can type a method other than POST or GET.
		// POST is preselected and fillData replaces it when the bean has a method.
		httpMethod = new Combo(g, SWT.BORDER);
		httpMethod.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		httpMethod.setItems(new String[] {"POST","GET"});
		httpMethod.select(0);
		
		GridData gd=null;
		Section s = new Section(g, Section.TREE_NODE);
		this.section = s;
		s.setText(Messages.ResourceOwnerGrantPage_32);
		s.setLayoutData(
				gd=new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));
		s.addExpansionListener(new IExpansionListener() {
			
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				
			}
			
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// Runs only on expand, and grows the shell height to its preferred size when it is
				// too short. For example, a shell 500 high with a preferred height of 720 is set
				// to 720. Collapsing never shrinks the shell.
				if (e.getState()) {
					// Redraw is turned off around the resize so the shell does not paint between
					// the bounds change and the new layout.
					getShell().setRedraw(false);
					Rectangle  shellBounds = getShell().getBounds(); 
					Point sz = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
					if (shellBounds.height < sz.y) {
						shellBounds.height = sz.y;
						getShell().setBounds(shellBounds);
					}
					getShell().setRedraw(true);
				}
			}
		});
		Composite client = new Composite(s, SWT.NONE);
		client.setLayout(new GridLayout(2, true));
		s.setClient(client);
		// The three tables go into the section's client, which has a two-column equal-width grid.
		// Scopes and parameters share the first row and headers wrap to the next; only the headers
		// group grabs extra vertical space.
		createScopeControl(client).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false));
		createAutorizationParameters(client).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, false));
		createAdditionalHeaders(client).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));
		
		g = new Group(main, SWT.NONE);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(new GridLayout(2, false));
		g.setText(Messages.ResourceOwnerGrantPage_33);
		getToken = new Button(g, SWT.PUSH);
		getToken.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false,2,1));
		getToken.setText(Messages.ResourceOwnerGrantPage_34);
		// Runs the flow synchronously on the UI thread and shows the returned text. On any
		// exception the token field is cleared and the error is logged and shown in a blocking
		// dialog. The wizard buttons are refreshed in both cases.
		getToken.addSelectionListener(new SelectionAdapter() {
	
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					token.setText(linker.executeFlow());
				} catch (Exception e1) {
					token.setText("");
					StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.ResourceOwnerGrantPage_36, e1), StatusManager.LOG | StatusManager.BLOCK);
				}
				getContainer().updateButtons();
			}
		});
	
		l1 = new Label(g, SWT.NONE);
		l1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		l1.setText(Messages.ResourceOwnerGrantPage_37);
		token = new Text(g, SWT.BORDER|SWT.MULTI|SWT.WRAP|SWT.V_SCROLL);
		token.setLayoutData(
				new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridData)token.getLayoutData()).widthHint = 100;
		((GridData)token.getLayoutData()).heightHint = 50;
		// The token is display-only; it is written solely by the get-token handler.
		token.setEditable(false);
		
		// The scrolled composite is sized to the fully built content before the page control is
		// set.
		ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
		setControl(scrolled);
		// fillData runs before hookListeners, so filling the widgets with setText does not fire
		// the modify listeners and does not call changed() on the bean. Both need the viewers and
		// text fields created above.
		fillData();
		hookListeners();
	}
	
	/**
	 * Copies bean values into the widgets and sets viewer inputs. Because the access listener is
	 * not attached yet, it enables the token button explicitly and then refreshes the wizard
	 * buttons.
	 */
	private void fillData() {
		if (!linker.isClientCredentialFlow) {
			username.setText(getBean().userName);
			password.setText(getBean().password);
		}
		
		// toString is called on tokenURI, so it must be non-null when the page is built.
		access.setText(getBean().tokenURI.toString());
		clientId.setText(getBean().clientId);
		clientSecret.setText(getBean().clientSecret);
		if( getBean().httpMethod != null) {
			httpMethod.setText(getBean().httpMethod);
		}
		// The scopes collection itself is the input, so add and remove on the bean are visible
		// after a refresh. The column is packed to fit the initial names.
		scopeViewer.setInput(getBean().scopes);
		((Table)scopeViewer.getControl()).getColumns()[0].pack();
		// Key-set views are passed so each table row is a map key, and removing a row through the
		// input removes the map entry.
		paramViewer.setInput(getBean().authParams.keySet());
		headerViewer.setInput(getBean().additionalHeaders.keySet());
		// The bean's credential mode must be non-null here, and its label must be one of the four
		// combo items to show as selected.
		clientCredentialPolicy.setText(getBean().credentialMode.getLabel());
		updateGetTokenButton();
		getContainer().updateButtons();
	}

	/**
	 * Attaches the listeners that push widget edits into the bean. Client id, secret, username and
	 * password also call changed() and refresh the wizard buttons, while the access field
	 * re-checks the token button.
	 */
	private void hookListeners() {

		clientCredentialPolicy.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the chosen label back to its enum through fromLabel, so the combo items and
				// the enum labels must stay in sync.
				getBean().credentialMode =  OAuth2.CredentialMode.fromLabel(((Combo)e.widget).getText());
			}
		});
		
		clientId.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				getBean().clientId = clientId.getText();
				getBean().changed();
				getContainer().updateButtons();
				
			}
		});
		
		clientSecret.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				getBean().clientSecret = clientSecret.getText();
				getBean().changed();
				getContainer().updateButtons();
			}
		});
		
		// Both a selection listener and a modify listener store the method text, so picking an
		// item and typing a custom method are each written to the bean.
		httpMethod.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				getBean().httpMethod = httpMethod.getText();
				
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
		});
		
		httpMethod.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				getBean().httpMethod = httpMethod.getText();
			}
		});
		
		// Same guard as in createControl; without it these fields would be null in
		// client-credential flow.
		if (!linker.isClientCredentialFlow) {
			username.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					getBean().userName = username.getText();
					getBean().changed();
					getContainer().updateButtons();
					
				}
			});
			password.addModifyListener(new ModifyListener() {
				
				@Override
				public void modifyText(ModifyEvent e) {
					getBean().password = password.getText();
					getBean().changed();
					getContainer().updateButtons();
				}
			});
		}
		access.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Stores the raw text even if it is not a valid URL; validity only controls
				// whether the get-token button is enabled.
				getBean().tokenURI = access.getText();
				updateGetTokenButton();
			}
		});
	}

	/**
	 * Every access goes through the linker, so the page always uses whatever bean the linker holds
	 * at the time; the cast requires that bean to be a ResourceOwnerGrantBean.
	 */
	private ResourceOwnerGrantBean getBean() {
		return (ResourceOwnerGrantBean) linker.getBean();
	}
	
	private void updateGetTokenButton() {
		URL u=null;
		boolean ok = true;
		try {
			u=new URL(getBean().tokenURI);
		} catch( Exception ex) {
			ok = false;
		}
		getToken.setEnabled(ok);
	}
	
	@Override
	public boolean isPageComplete() {
		// The page never blocks Finish or Next; incomplete fields are not checked here.
		return true;
	}
}
