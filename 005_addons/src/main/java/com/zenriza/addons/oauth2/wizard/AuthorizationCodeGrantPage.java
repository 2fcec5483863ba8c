/*
 * Builds a wizard page that gathers the settings of an OAuth 2 authorization code or implicit
 * grant, writes each edit into a bean obtained from the linker, and lets the user run the flow and
 * see the tokens it returns. createControl lays out the client, endpoint, collapsible
 * scope/parameter/header tables and result groups. fillData then copies the bean into the widgets,
 * and only after that does hookListeners wire text edits back into the bean. The three tables edit
 * the bean's collections in place and refresh their viewers. The get-token button is enabled only
 * while the endpoint URIs parse and a client id is set, and running the flow reloads the result
 * fields from the bean.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.httprest.Messages;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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

/**
 * The Class AuthorizationCodeGrantPage.
 */
public class AuthorizationCodeGrantPage extends WizardPage {
	
	/** The Constant logger. */
	private static final Logger logger = LogManager.getLogger(AuthorizationCodeGrantPage.class);
	
	/** The help img. */
	public static final Image helpImg;


	/** The id. */
	private Text id, secret, authorization;

	/**  Token endpoint URI. */
	private Text access;

	/**  Access token returned by the flow. */
	private Text token;

	/**  Application redirect URI. */
	private Text redirect;
	/** The expiration. */
	private Text expiration;
	/** The refresh token. */
	private Text refreshToken;

	/**  The get token button. */
	private Button getToken;
	
	/**
	 * Flow control helper
	 */
	private Linker linker;
	
	
	/** The scope viewer. */
	private Viewer scopeViewer;
	
	/** The param viewer. */
	private Viewer paramViewer;
	
	/** The header viewer. */
	private Viewer headerViewer;

	/**
	 * Code grant page. Used for both code grant and implicit grants.
	 *
	 * @param linker the linker
	 */
	protected AuthorizationCodeGrantPage(Linker linker) {
		// The page name and title come from message constants; the description binds the linker's
		// flow type value into its message, so the same page reads differently for the code grant
		// and the implicit grant.
		super(Messages.AuthorizationCodeGrantPage_2);
		this.linker = linker;
		setTitle(Messages.AuthorizationCodeGrantPage_3);
		setDescription(Messages.bind(Messages.AuthorizationCodeGrantPage_4, linker.getFlowType().getValue()));
	}
	
	/**
	 * Creates the autorization parameters.
	 *
	 * @param parent the parent
	 * @return the composite
	 */
	private Composite createAutorizationParameters(Composite parent) {
		// A toolbar sits above a two-column table whose rows are the keys of the bean's authParams
		// map. fillData sets that key set as the input later, so the delete handler and the name
		// validator, which both cast getInput() to a collection, rely on fillData having run
		// first.
		Group main = new Group(parent,SWT.NONE);
		main.setText(Messages.AuthorizationCodeGrantPage_5);
		main.setLayout(new FillLayout());
		
		GridLayout gl = null;
		Composite c = new Composite(main, SWT.NONE);
		c.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd = null;
		ToolBar tb = new ToolBar(c, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.AuthorizationCodeGrantPage_6);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setToolTipText(Messages.AuthorizationCodeGrantPage_7);
		del.setImage(AbstractUnboundedControl.delIcon);
		// Delete starts disabled and is enabled only while the table has a selection, through the
		// listener registered below.
		del.setEnabled(false);
		/* table */
		final TableViewer paramViewer = new TableViewer(c, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		paramViewer.getControl().setLayoutData(gd=new GridData(GridData.FILL_BOTH));
		// Kept in the field so fillData can attach the input once the whole page exists.
		this.paramViewer = paramViewer;
		paramViewer.setContentProvider(new ArrayContentProvider());
		paramViewer.getTable().setHeaderVisible(true);
		paramViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				del.setEnabled(!event.getSelection().isEmpty());
				
			}
		});
		// Removes the first selected key through the key-set view used as input; for a
		// java.util.Map key set this drops the whole entry, value included, and the refresh then
		// redraws the rows.
		del.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				((Collection<String>)paramViewer.getInput()).remove(((IStructuredSelection)paramViewer.getSelection()).getFirstElement());
				paramViewer.refresh();
			};
		});
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Adds a row under a fixed placeholder name with an empty value; because put
				// replaces an existing key, pressing add again while that placeholder is still
				// present resets its value instead of adding a second row.
				getBean().authParams.put(Messages.AuthorizationCodeGrantPage_8, "");
				paramViewer.refresh();
			};
		});
		TableViewerColumn name = new TableViewerColumn(paramViewer, SWT.LEFT);
		name.getColumn().setText(Messages.AuthorizationCodeGrantPage_10);
		name.getColumn().setWidth(50);
		name.setLabelProvider(new ColumnLabelProvider());
		// Name cells edit the map key itself: getValue hands the key to the editor and setValue
		// moves the stored value to the new key. The text editor is built on the first edit and
		// reused afterwards.
		name.setEditingSupport(new EditingSupport(paramViewer) {
			TextCellEditor editor = null;
			void createEditor()  {
				editor = new TextCellEditor(paramViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						// Rejects any text equal to a name already in the table, returning the
						// bound message; a null return tells the cell editor the value is
						// accepted. The loop compares against every key in the input.
						Iterator<String> iterator =   ((Collection<String>)paramViewer.getInput()).iterator();
						while ( iterator.hasNext() ) {
							Object o = iterator.next();
							if ( o.equals(value)) {
								return Messages.bind(Messages.AuthorizationCodeGrantPage_11, value);
							}
						}
						return null;
					}
				});
			};
			@Override
			protected void setValue(Object element, Object value) {
				// Order matters here: the old key is removed first so its value can be re-put
				// under the new name. Renaming a with value 1 to b leaves b=1 and no entry for a.
				String oldValue = getBean().authParams.remove(element);
				getBean().authParams.put((String)value,oldValue);
				paramViewer.refresh();
			}
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				if ( editor == null ) {
					createEditor();
				}
				return editor;
			}
			@Override
			protected boolean canEdit(Object element) {
				return true;
				
			}
		});

		TableViewerColumn val =  new TableViewerColumn(paramViewer, SWT.LEFT);
		val.getColumn().setText(Messages.AuthorizationCodeGrantPage_13);
		val.getColumn().setWidth(200);
		val.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				// A key with no stored value shows as an empty cell rather than a null label.
				String s = getBean().authParams.get(element);
				if ( s == null ) {
					return "";
				}
				return s;
			}
		});
		val.setEditingSupport(new EditingSupport(paramViewer) {
			TextCellEditor editor = null;
			
			@Override
			protected void setValue(Object element, Object value) {
				// Value edits overwrite the entry under the row's key, so the key set, and with it
				// the list of rows, is unchanged.
				getBean().authParams.put((String)element,(String)value);
				paramViewer.refresh();
			}
			
			@Override
			protected Object getValue(Object element) {
				return getBean().authParams.get(element);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				// One text editor, made on the first edit, serves every value cell; values have
				// no validation.
				if ( editor == null ) {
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
	 * Creates the additional headers.
	 *
	 * @param parent the parent
	 * @return the composite
	 */
	private Composite createAdditionalHeaders(Composite parent) {
		// Mirrors the authorization-parameter table but backs its rows with the bean's
		// additionalHeaders map: the input is its key set, name edits re-key an entry and value
		// edits overwrite it. The validator reuses the parameter table's duplicate-name message.
		Group main = new Group(parent,SWT.NONE);
		main.setText(Messages.AuthorizationCodeGrantPage_39);
		main.setLayout(new FillLayout());
		
		GridLayout gl = null;
		Composite c = new Composite(main, SWT.NONE);
		c.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd = null;
		ToolBar tb = new ToolBar(c, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.AuthorizationCodeGrantPage_40);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setToolTipText(Messages.AuthorizationCodeGrantPage_41);
		del.setImage(AbstractUnboundedControl.delIcon);
		del.setEnabled(false);
		/* table */
		final TableViewer headerViewer = new TableViewer(c, SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		headerViewer.getControl().setLayoutData(gd=new GridData(GridData.FILL_BOTH));
		this.headerViewer = headerViewer;
		headerViewer.setContentProvider(new ArrayContentProvider());
		headerViewer.getTable().setHeaderVisible(true);
		headerViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				del.setEnabled(!event.getSelection().isEmpty());
				
			}
		});
		del.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				((Collection<String>)headerViewer.getInput()).remove(((IStructuredSelection)headerViewer.getSelection()).getFirstElement());
				headerViewer.refresh();
			};
		});
		add.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Inserts the header placeholder name with an empty value; an existing placeholder
				// row is reset rather than duplicated, since put replaces the key's value.
				getBean().additionalHeaders.put(Messages.AuthorizationCodeGrantPage_42, "");
				headerViewer.refresh();
			};
		});
		TableViewerColumn name = new TableViewerColumn(headerViewer, SWT.LEFT);
		name.getColumn().setText(Messages.AuthorizationCodeGrantPage_10);
		name.getColumn().setWidth(50);
		name.setLabelProvider(new ColumnLabelProvider());
		name.setEditingSupport(new EditingSupport(headerViewer) {
			TextCellEditor editor = null;
			void createEditor()  {
				editor = new TextCellEditor(headerViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {
					
					@Override
					public String isValid(Object value) {
						Iterator<String> iterator =   ((Collection<String>)headerViewer.getInput()).iterator();
						while ( iterator.hasNext() ) {
							Object o = iterator.next();
							if ( o.equals(value)) {
								return Messages.bind(Messages.AuthorizationCodeGrantPage_11, value);
							}
						}
						return null;
					}
				});
			};
			@Override
			protected void setValue(Object element, Object value) {
				// The value is carried across the rename by removing the old key before putting
				// the value under the new one.
				String oldValue = getBean().additionalHeaders.remove(element);
				getBean().additionalHeaders.put((String)value,oldValue);
				headerViewer.refresh();
			}
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				if ( editor == null ) {
					createEditor();
				}
				return editor;
			}
			@Override
			protected boolean canEdit(Object element) {
				return true;
				
			}
		});

		TableViewerColumn val =  new TableViewerColumn(headerViewer, SWT.LEFT);
		val.getColumn().setText(Messages.AuthorizationCodeGrantPage_13);
		val.getColumn().setWidth(200);
		val.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				String s = getBean().additionalHeaders.get(element);
				if ( s == null ) {
					return "";
				}
				return s;
			}
		});
		val.setEditingSupport(new EditingSupport(headerViewer) {
			TextCellEditor editor = null;
			
			@Override
			protected void setValue(Object element, Object value) {
				getBean().additionalHeaders.put((String)element,(String)value);
				headerViewer.refresh();
			}
			
			@Override
			protected Object getValue(Object element) {
				return getBean().additionalHeaders.get(element);
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				if ( editor == null ) {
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
	 * The Class ScopePopup.
	 */
	private class ScopePopup extends Dialog {

		/** The tv. */
		TreeViewer tv;
		
		/** The res. */
		public List<String> res = null;  // selected scope fields

		/**
		 * Instantiates a new scope popup.
		 *
		 * @param parentShell the parent shell
		 */
		protected ScopePopup(Shell parentShell) {
			super(parentShell);
		}

		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setText(Messages.AuthorizationCodeGrantPage_15);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
		 */
		@Override
		protected Control createDialogArea(Composite parent) {
			// Shows the bean class's static scopeProvider collection as a fully expanded tree:
			// each provider is a root and its children are the keys of its scope map. SWT.MULTI
			// lets the user pick several scopes or whole providers at once, and the 200-pixel
			// height hint gives the tree a fixed starting height.
			tv = new TreeViewer(parent,SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd = null;
			tv.getControl().setLayoutData(gd=new GridData(GridData.FILL_BOTH));
			gd.heightHint = 200;
			tv.setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					// Providers show their name and image; child rows are plain scope strings,
					// which fall back to the default text and get no image.
					if ( element instanceof AuthorizationCodeGrantBean.ScopeProvider ) {
						return ((AuthorizationCodeGrantBean.ScopeProvider)element).name;
					}
					return super.getText(element);
				};
				public org.eclipse.swt.graphics.Image getImage(Object element) {
					if ( element instanceof AuthorizationCodeGrantBean.ScopeProvider ) {
						return ((AuthorizationCodeGrantBean.ScopeProvider)element).img;
					}
					return null;
				};
			});
			tv.setContentProvider(new ITreeContentProvider() {

				@Override
				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}

				@Override
				public void dispose() {
				}

				@Override
				public boolean hasChildren(Object element) {
					// Only providers report children, which makes every scope string a leaf.
					return element instanceof AuthorizationCodeGrantBean.ScopeProvider;
				}

				@Override
				public Object getParent(Object element) {
					return null;
				}

				@Override
				public Object[] getElements(Object inputElement) {
					Collection<AuthorizationCodeGrantBean.ScopeProvider> c = (Collection<AuthorizationCodeGrantBean.ScopeProvider>) inputElement;
					return c.toArray(new Object[c.size()]);
				}

				@Override
				public Object[] getChildren(Object parentElement) {
					Collection<String> c = ((AuthorizationCodeGrantBean.ScopeProvider)parentElement).scope.keySet();
					return c.toArray(new Object[c.size()]);
				}
			});
			tv.addFilter(new ViewerFilter() {

				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Hides scope strings already listed in the page's scope table, read through
					// the outer scopeViewer field, so only scopes not yet added are offered;
					// provider rows are always kept.
					if ( element instanceof String) {
						if ( ((Collection<String>)scopeViewer.getInput()).contains(element)) {
							return false;
						}
					}
					return true;
				}
			});
			tv.setAutoExpandLevel(TreeViewer.ALL_LEVELS);
			tv.setInput(AuthorizationCodeGrantBean.scopeProvider);
			return tv.getTree();
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
		 */
		@Override
		protected void okPressed() {
			// res is rebuilt on each OK: a selected scope string adds itself, and a selected
			// provider adds every key of its scope map, including keys the filter hid. Cancel
			// leaves res null, which is why the caller reads it only when open returns OK.
			res = new ArrayList<>();
			IStructuredSelection s = (IStructuredSelection)tv.getSelection();
			if ( !s.isEmpty() ) {
				for (Object o : s.toList() ) {
					if ( o instanceof String) {
						res.add((String)o);
					} else if ( o instanceof AuthorizationCodeGrantBean.ScopeProvider) {
						res.addAll(((AuthorizationCodeGrantBean.ScopeProvider)o).scope.keySet());
					}
				}
			}
			super.okPressed();
		}

	}



	/**
	 * Create the scope control.
	 *
	 * @param parent the parent
	 * @return the composite
	 */
	@SuppressWarnings("unchecked")
	private Composite createScopeControl(Composite parent) {
		// A toolbar with add, delete and a help button that opens ScopePopup sits above a
		// single-column table listing the bean's scopes collection. The TableLayout with one
		// weight-100 column makes that column span the table width, and the field is assigned last
		// so fillData can attach the input.
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.AuthorizationCodeGrantPage_16);
		GridLayout gl = null;
		main.setLayout(gl=new GridLayout());
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		GridData gd = null;
		ToolBar tb = new ToolBar(main, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.AuthorizationCodeGrantPage_17);
		add.setImage(AbstractUnboundedControl.addIcon);
		final ToolItem del = new ToolItem(tb, SWT.PUSH);
		del.setImage(AbstractUnboundedControl.delIcon);
		del.setToolTipText(Messages.AuthorizationCodeGrantPage_18);
		del.setEnabled(false);
		final ToolItem helper = new ToolItem(tb, SWT.PUSH);
		helper.setToolTipText(Messages.AuthorizationCodeGrantPage_19);
		helper.setImage(helpImg);
		// This listener names scopeViewer before the local variable of that name is declared, so
		// it resolves to the field, which is assigned at the end of this method and thus before
		// any click. Every name the popup returns is added to the bean's scopes, then the table
		// refreshes.
		helper.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ScopePopup p = new ScopePopup(getShell());
				if ( p.open() == Dialog.OK ) {
					for ( String s : p.res) {
						getBean().scopes.add(s);
					}
					scopeViewer.refresh();
				}
			};
		});
		/* table */
		final TableViewer scopeViewer = new TableViewer(main, SWT.V_SCROLL | SWT.BORDER);
		scopeViewer.getControl().setLayoutData(gd=new GridData(GridData.FILL_BOTH));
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
		name.getColumn().setText(Messages.AuthorizationCodeGrantPage_20);
		name.getColumn().setWidth(200);
		name.setLabelProvider(new ColumnLabelProvider());
		name.setEditingSupport(new EditingSupport(scopeViewer) {
			TextCellEditor editor = null;
			void createEditor()  {
				editor = new TextCellEditor(scopeViewer.getTable());
				editor.setValidator(new ICellEditorValidator() {

					@Override
					public String isValid(Object value) {
						// Refuses a scope name already present in the bean's scopes collection and
						// returns the fixed duplicate message; null means the name is accepted.
						Iterator<String> iterator =   getBean().scopes.iterator();
						while ( iterator.hasNext() ) {
							Object o = iterator.next();
							if ( o.equals(value)) {
								return Messages.AuthorizationCodeGrantPage_21;
							}
						}
						return null;
					}
				});
			};
			@Override
			protected void setValue(Object element, Object value) {
				// A rename is a remove of the old string followed by an add of the new one, so the
				// collection holds the new name in place of the old.
				getBean().scopes.remove(element);
				getBean().scopes.add((String)value);
				scopeViewer.refresh();
			}
			@Override
			protected Object getValue(Object element) {
				return element;
			}
			@Override
			protected CellEditor getCellEditor(Object element) {
				if ( editor == null ) {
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
			public void widgetSelected(SelectionEvent e) {
				// Adds the placeholder scope, refreshes so its row exists, then selects it, which
				// also enables delete through the selection listener.
				String s = Messages.AuthorizationCodeGrantPage_22;
				getBean().scopes.add(s);
				scopeViewer.refresh();
				scopeViewer.setSelection(new StructuredSelection(s));
			};
		});
		del.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Deletes the first selected scope; the table is created without SWT.MULTI, so at
				// most one row is ever selected.
				String s = (String) ((IStructuredSelection)scopeViewer.getSelection()).getFirstElement();
				getBean().scopes.remove(s);
				scopeViewer.refresh();
			};
		});
		this.scopeViewer = scopeViewer;
		return main;
	}

	/** The section. */
	Section section = null;
	static {
		// reuse plugin image
		Image img = null;
		// Runs once when the class loads, after the logger field is set. If the image cannot be
		// loaded the warning is logged and helpImg stays null, so the help tool item is shown
		// without an image.
		try {
			img  = Activator.imageDescriptorFromPlugin("org.eclipse.ui","icons/full/etool16/help_contents.png").createImage();
		} catch (Exception ex) {
			logger.warn("unexpected",ex);
		}
		helpImg = img;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent) {
		// The page content sits inside a scrolled composite from the helper; adaptToContent is
		// called only after every child exists, so the scroll extent matches the final layout.
		ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		Composite main = new Composite(scrolled, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Composite c = new Composite(main, SWT.NONE);
		c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout gl = null;
		c.setLayout(gl = new GridLayout(2, false));
		Group g = null;
		GridData gd= null;
		
		g = new Group(main, SWT.NONE);
		g.setLayoutData(gd=new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(gl = new GridLayout(2, false));
		Label l = null;
		g.setText(Messages.AuthorizationCodeGrantPage_23);
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_24);
		id = new Text(g, SWT.BORDER);
		id.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_25);
		// The client secret field masks what is typed.
		secret = new Text(g, SWT.BORDER | SWT.PASSWORD);
		secret.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g = new Group(main, SWT.NONE);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(gl = new GridLayout(2, false));
		g.setText(Messages.AuthorizationCodeGrantPage_26);
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_27);
		// The read-only combo lists the bean's preconfigured providers; any element that is not a
		// Preconf is labelled with dashes.
		ComboViewer cv = new ComboViewer(g, SWT.READ_ONLY);
		cv.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		cv.setContentProvider(new ArrayContentProvider());
		cv.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {

				if ( element instanceof AuthorizationCodeGrantBean.Preconf ) {
					return ((AuthorizationCodeGrantBean.Preconf)element).name;
				}
				return "----";
			};
		});
		cv.setInput(getBean().preconfs);
		// The first preset is selected before the listener is attached, so this initial selection
		// does not fire it and does not touch the endpoint fields, which do not exist yet.
		// preconfs must hold at least one entry or get(0) throws.
		cv.setSelection(new StructuredSelection(getBean().preconfs.get(0)));
		cv.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// Picking a preset copies its authorization and token endpoints into the text
				// fields; once hookListeners has run, those setText calls also reach the bean and
				// recheck the get-token button.
				Object o = ((IStructuredSelection)event.getSelection()).getFirstElement();
				if ( o instanceof AuthorizationCodeGrantBean.Preconf ) {
					authorization.setText(((AuthorizationCodeGrantBean.Preconf)o).authorizationEndPoint);
					access.setText(((AuthorizationCodeGrantBean.Preconf)o).tokenEndPoint);
					
				}
			}
		});
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_29);
		authorization = new Text(g, SWT.BORDER);
		authorization.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_30);
		access = new Text(g, SWT.BORDER);
		access.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// The token endpoint is disabled for the implicit flow, and updateGetTokenButton skips it
		// in that case as well.
		access.setEnabled(!getBean().isImplicit);
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_31);
		redirect = new Text(g, SWT.BORDER);
		redirect.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// A collapsible tree-node section spanning both columns holds the three tables; its two
		// equal columns put scopes and parameters side by side and wrap headers onto the next row.
		Section s = new Section(g,Section.TREE_NODE);
		section = s;
		s.setText(Messages.AuthorizationCodeGrantPage_32);
		s.setLayoutData(gd=new GridData(SWT.FILL, SWT.BEGINNING, true, false,2,1));
		s.addExpansionListener(new IExpansionListener() {
			
			@Override
			public void expansionStateChanging(ExpansionEvent e) {
				
				
			}
			
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				// grow the shell so the expanded section fits
				if ( e.getState() ) {					
					// On expansion the shell is grown to its preferred height if it is shorter,
					// and never shrunk; the width is kept. Redraw is off during the resize so it
					// paints once. For example, a 500-pixel shell whose content now needs 640
					// becomes 640 pixels tall.
					getShell().setRedraw(false);
					Rectangle shellBounds = getShell().getBounds();
					Point sz = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
					if ( shellBounds.height < sz.y ) {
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
		createScopeControl(client).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		createAutorizationParameters(client).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		createAdditionalHeaders(client).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		g = new Group(main, SWT.NONE);
		g.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		g.setLayout(gl = new GridLayout(2, false));
		g.setText(Messages.AuthorizationCodeGrantPage_33);
		getToken = new Button(g, SWT.PUSH);
		getToken.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
		getToken.setText(Messages.AuthorizationCodeGrantPage_34);
		getToken.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				try {
					// The flow runs through the linker with the owning wizard; any failure is
					// logged and shown in a blocking dialog. fillResults and the button update run
					// either way, so the result fields always show what the bean holds after the
					// attempt.
					linker.executeFlow(getWizard());
				} catch (Exception e1) {
					StatusManager.getManager().handle(new Status(Status.ERROR,"com.zenriza.jdbc.editor",Messages.AuthorizationCodeGrantPage_35,e1),StatusManager.LOG | StatusManager.BLOCK  );
				}
				fillResults();
				getContainer().updateButtons();
			};
		});
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		l.setText(Messages.AuthorizationCodeGrantPage_36);
		// Result fields are read-only multi-line texts with size hints of 100 by 50 pixels, filled
		// from the bean by fillResults.
		token = new Text(g, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		token.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridData)token.getLayoutData()).widthHint = 100;
		((GridData)token.getLayoutData()).heightHint = 50;
		token.setEditable(false);
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		l.setText(Messages.AuthorizationCodeGrantPage_37);
		refreshToken = new Text(g, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		refreshToken.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		((GridData)refreshToken.getLayoutData()).widthHint = 100;
		((GridData)refreshToken.getLayoutData()).heightHint = 50;
		refreshToken.setEditable(false);
		l = new Label(g, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.AuthorizationCodeGrantPage_38);
		expiration = new Text(g, SWT.BORDER);
		expiration.setEditable(false);
		expiration.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
		setControl(scrolled);
		// fillData must come before hookListeners: otherwise its setText calls would fire the
		// modify listeners and call changed() on the bean while it is only being loaded.
		fillData();
		hookListeners();
	}

	/**
	 * Fill results.
	 */
	private void fillResults() {
		// Copies token, refresh token and expiry from the bean; once listeners are hooked, setting
		// the token text also fires its modify listener, which writes the same text back and
		// updates the wizard buttons.
		token.setText(getBean().token);
		refreshToken.setText(getBean().refreshToken);
		expiration.setText(getBean().expiresIn);
	}



	/**
	 * Fill data.
	 */
	private void fillData() {
		// Loads every widget from the bean. The scope table takes the scopes collection itself and
		// the other tables take the maps' key sets, so edits made through the bean show after a
		// refresh without setting the input again; column 0 is then packed to fit the loaded
		// scopes.
		id.setText(getBean().clientId);
		secret.setText(getBean().clientSecret);
		authorization.setText(getBean().authorizationURI.toString());
		redirect.setText(getBean().redirectURI.toString());
		access.setText(getBean().tokenURI.toString());
		scopeViewer.setInput(getBean().scopes);
		((Table)scopeViewer.getControl()).getColumns()[0].pack();
		paramViewer.setInput(getBean().authParams.keySet());
		headerViewer.setInput(getBean().additionalHeaders.keySet());
		fillResults();
		updateGetTokenButton();
		getContainer().updateButtons();
	}



	/**
	 * Hook listeners.
	 */
	private void hookListeners() {
		// Each text edit is written into the matching bean field. Client id and secret edits also
		// call changed() on the bean and reload the results; the id, endpoint and redirect
		// listeners recheck the get-token button, which the secret does not affect.
		id.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().clientId = id.getText();
				getBean().changed();
				fillResults();
				updateGetTokenButton();
				getContainer().updateButtons();

			}
		});
		secret.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().clientSecret = secret.getText();
				getBean().changed();
				fillResults();
				getContainer().updateButtons();
			}
		});
		authorization.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().authorizationURI = authorization.getText();
				updateGetTokenButton();
			}
		});
		access.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().tokenURI = access.getText();
				updateGetTokenButton();
			}
		});
		token.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The token field is read-only, so this fires only when code sets it; writing it
				// back and updating the buttons keeps the wizard's button states in step with the
				// bean.
				getBean().token = token.getText();
				getContainer().updateButtons();
			}
		});
		redirect.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().redirectURI = redirect.getText();
				updateGetTokenButton();

			}
		});
	}
	
	/**
	 * Gets the bean.
	 *
	 * @return the bean
	 */
	private AuthorizationCodeGrantBean getBean() {
		// Every read and write goes through the linker's current bean, cast to the
		// authorization-code bean type; the page keeps no copy of its own.
		return (AuthorizationCodeGrantBean) linker.getBean();
	}

	/**
	 * Update get token button.
	 */
	private void updateGetTokenButton() {
		URL u = null;
		boolean ok = true;
		// Each URL parse result is discarded; only whether construction throws matters, so a
		// malformed authorization, token (not used by the implicit flow) or redirect URI disables
		// the get-token button.
		try {
			u = new URL(getBean().authorizationURI);
		} catch (Exception ex) {
			ok = false;
		}
		try {
			if (!getBean().isImplicit)
				u = new URL(getBean().tokenURI);
		} catch (Exception ex) {
			ok = false;
		}
		try {
			u = new URL(getBean().redirectURI);
		} catch (Exception ex) {
			ok = false;
		}
		// A non-empty client id is also required; for example, three valid URLs with an empty id
		// still leave the button disabled.
		ok = ok && !getBean().clientId.isEmpty();
		getToken.setEnabled(ok);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		// Always reports complete, so this page never holds back the wizard's buttons; whether the
		// flow can run is controlled only by the get-token button's enabled state.
		return true;
	}

}
