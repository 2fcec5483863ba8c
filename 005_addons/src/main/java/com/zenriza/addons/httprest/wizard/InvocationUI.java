/*
 * Builds an SWT editor for setting up and trying one HTTP call. It has a connection bar (method,
 * endpoint, resource and the computed URL), a parameter table with a request body editor, and a
 * result pane showing the response code, content types and headers. Each edit writes straight into
 * the controller's bean. Edits that change the request then call refreshInputText and refreshURL
 * to recompute the body area and the displayed URL. createComposite must run before any of this,
 * since it creates the widgets and ends with fillData, which loads the bean. Running a call starts
 * the controller's job plus a watcher job that copies the controller's last result into the result
 * widgets on the UI thread.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.httprest.wizard.RestWizard.RestReverseMode;
import com.zenriza.addons.httprest.wizard.RestWizardBean.Parameter;
import com.zenriza.addons.httprest.wizard.RestWizardControler.BindingType;
import com.zenriza.addons.httprest.wizard.RestWizardControler.InvokeResult;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class InvocationUI {

	/**
	 * Pairs a short media type name with a default Content-Type. The combos are filled in
	 * declaration order, so each constant's ordinal is also its item index in them, and
	 * refreshInputText relies on that.
	 */
	enum MimeType {
		JSON("JSON", "application/json"), XML("XML", "application/xml"), TEXT("TEXT", "text/plain"), FORM(
				"FORM", "application/x-www-form-urlencoded"), BINARY("BINARY", "application/octet-stream");

		String mediaType;
		String defaultContentType;

		private MimeType(String mediaType, String contentType) {
			this.mediaType = mediaType;
			this.defaultContentType = contentType;
		}

		public String getMediaType() {
			return mediaType;
		}

		public String getDefaultContentType() {
			return defaultContentType;
		}

		/**
		 * Builds the media type combo items in declaration order, so index i is values()[i]; for
		 * example, FORM sits at FORM.ordinal().
		 */
		static String[] getMediaTypes() {
			String[] res = new String[MimeType.values().length];
			for (int i = 0; i < res.length; i++) {
				res[i] = MimeType.values()[i].mediaType;
			}
			return res;
		}

		/**
		 * Uses the same order as getMediaTypes, so index i in both arrays describes the same
		 * constant and select(ordinal) works on either combo.
		 */
		static String[] getContentTypes() {
			String[] res = new String[MimeType.values().length];
			for (int i = 0; i < res.length; i++) {
				res[i] = MimeType.values()[i].defaultContentType;
			}
			return res;
		}
	}

	/**
	 * refreshURL calls this with null when the computed URL is accepted, and with a message when
	 * it is not.
	 */
	public interface ErrorHandler {
		public void handleError(String message);
	}

	/**
	 * These are the binding types active for the controller's reverse mode, in enum order, built
	 * once by the constructor. The parameter filter hides parameters of other types, and the type
	 * column's combo indices map onto this list.
	 */
	private List<BindingType> bindingTypes;
	private RestCollapsableUI commonControler;
	/**
	 * These images are shared by every instance and created once when the class loads. If loading
	 * fails, the ones not yet created stay null and the tool items are given a null image.
	 */
	public static Image runImage = null;
	public static Image stopImage = null;
	public static Image lnkImage = null;

	static {
		// platform: URLs resolve only inside a running Eclipse platform. One failure stops the
		// remaining loads, and it is logged as a warning instead of failing class initialisation.
		try {
			runImage = ImageDescriptor
					.createFromURL(new URL("platform:/plugin/org.eclipse.debug.ui/icons/full/etool16/run_exc.png"))
					.createImage();
			stopImage = ImageDescriptor
					.createFromURL(new URL("platform:/plugin/org.eclipse.debug.ui//icons/full/elcl16/terminate_co.png"))
					.createImage();
			lnkImage = ImageDescriptor
					.createFromURL(new URL(
							"platform:/plugin/org.eclipse.ui.workbench.texteditor/icons/full/elcl16/link_to_editor.png"))
					.createImage();
		} catch (Exception ex) {
			Activator.getDefault().getLog().warn("Cannot load images", ex);
		}
	}

	private Text result;
	private Text httpResponse;
	private ToolItem stop;
	private ToolItem headersBut;
	private TableViewer headerViewer;
	private Combo outputContentType;
	/**
	 * This combo is created only in HTTPREST mode and stays null otherwise, so every use of it is
	 * guarded by the mode or by a null check.
	 */
	private Combo outputMediaTypeCombo;
	/**
	 * This flag is shared with the headers panel listener created in createComposite.
	 */
	private AtomicBoolean lockButtons = new AtomicBoolean(false);
	private Text endPointText;
	private Text fullURLTxt;

	private Text inputTxt;
	private Combo method;
	private Combo inputContentTypeCombo;
	/**
	 * This combo is created only in HTTPREST mode. It is null otherwise, which is why
	 * refreshInputText and fillData check it.
	 */
	private Combo inputMediaTypeCombo;
	private TableViewer parametersViewer;
	private Text resourceTxt;
	private Composite inputComposite;
	private RestWizardControler controler;

	private ErrorHandler errorHandler;
	private ConfigurableLabels labels;

	/**
	 * The link tool item flips this flag; it starts true to match the item's initial checked
	 * state. While it is true, picking an input media type overwrites the content type combo with
	 * that type's default.
	 */
	private boolean contentTypeLinkedToMediaType = true;

	/**
	 * Only labels and binding types are prepared here, because both depend on the controller's
	 * reverse mode. No widget exists until createComposite is called.
	 */
	public InvocationUI(RestWizardControler controler) {
		this.controler = controler;
		fillLabels();
		fillBindingTypes();
	}

	/**
	 * Builds the request side: a vertical sash holding the parameter group, the body input group
	 * and the collapsible part made by RestCollapsableUI. Every editor in the table writes to the
	 * Parameter object and then recomputes the body and the URL.
	 */
	private Composite createInputComposite(Composite parent) {
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.RestConnectionUI_14);
		main.setLayout(new GridLayout());

		SashForm sash = new SashForm(main, SWT.VERTICAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group parameterParent = new Group(sash, SWT.NONE);
		parameterParent.setText(Messages.RestConnectionUI_15);
		parameterParent.setLayout(new GridLayout());
		parameterParent.setLayoutData(new GridData(GridData.FILL_BOTH));

		ToolBar tb = new ToolBar(parameterParent, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		ToolItem add = new ToolItem(tb, SWT.PUSH);
		add.setToolTipText(Messages.RestConnectionUI_16);
		add.setImage(AbstractUnboundedControl.addIcon);
		add.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new parameter gets fixed placeholder text and type HTTP_URL_ENCODED. It is
				// not MIME_CONTENT, so PLAIN_PARAMETER_COUNTER is left unchanged.
				controler.getBean().addParameter("newParam", "value", BindingType.HTTP_URL_ENCODED, true, true);
				parametersViewer.refresh();
				refreshInputText();
				refreshURL();
			}

		});
		// This map holds the send column's check buttons, keyed by table row. It is shared by
		// every update call of that column.
		final Map<TableItem, Button> buttons = new HashMap<TableItem, Button>();
		ToolItem delete = new ToolItem(tb, SWT.PUSH);
		delete.setToolTipText(Messages.RestConnectionUI_19);
		delete.setImage(AbstractUnboundedControl.delIcon);
		delete.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings({ "unchecked" })
			@Override
			public void widgetSelected(SelectionEvent e) {

				// The selected parameters are removed from the list given to setInput in fillData.
				// The counter drops once for each removed MIME_CONTENT parameter, so it keeps
				// matching the number of such parameters left in the list.
				List l = ((IStructuredSelection) parametersViewer.getSelection()).toList();
				((List) parametersViewer.getInput()).removeAll(l);
				for (Object o : l) {
					if (o instanceof Parameter && ((Parameter) o).type == BindingType.MIME_CONTENT) {
						PLAIN_PARAMETER_COUNTER--;
					}
				}
				parametersViewer.refresh();
				refreshInputText();
				refreshURL();
			}

		});
		parametersViewer = new TableViewer(parameterParent,
				SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData gd = new GridData(GridData.FILL_BOTH);
		parametersViewer.getControl().setLayoutData(gd);
		gd.minimumHeight = 50;
		parametersViewer.getTable().setHeaderVisible(true);
		parametersViewer.getTable().setLinesVisible(true);

		parametersViewer.setContentProvider(new ArrayContentProvider());
		// Parameters whose type is not active for this mode stay in the input list but get no row.
		// refreshInputText reads the full input list, not the visible rows.
		parametersViewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return bindingTypes.contains(((RestWizardBean.Parameter) element).type);
			}
		});
		// The send and allow-empty check columns exist only in HTTPREST mode.
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			TableViewerColumn send = new TableViewerColumn(parametersViewer, SWT.LEFT);
			send.getColumn().setText(Messages.RestConnectionUI_25);
			send.getColumn().setWidth(50);
			send.setLabelProvider(new ColumnLabelProvider() {
				@Override
				public void update(final ViewerCell cell) {
					final TableItem item = (TableItem) cell.getItem();

					final Button button;
					TableEditor editor;
					// One native check button per row, kept across viewer refreshes, which give a row
					// another parameter when one is deleted. Without this map every update would
					// stack a new Button on the cell.
					if (buttons.containsKey(item)) {
						button = buttons.get(item);
					} else {
						button = new Button((Composite) cell.getViewerRow().getControl(), SWT.CHECK);

						buttons.put(item, button);

						button.addSelectionListener(new SelectionAdapter() {

							@Override
							public void widgetSelected(SelectionEvent e) {

								final Button button = (Button) e.widget;

								// The parameter is read from the row at click time, not captured
								// when the button was made, because after a refresh the same row
								// can show a different parameter.
								Parameter parameter = (Parameter) item.getData();
								parameter.send = button.getSelection();
								parametersViewer.refresh(parameter, true);
								refreshInputText();
								refreshURL();
							}
						});

						// A TableEditor lays the native check button over the cell. Grabbing both
						// directions makes it fill the cell.
						editor = new TableEditor(item.getParent());
						editor.grabHorizontal = true;
						editor.grabVertical = true;
						editor.setEditor(button, item, cell.getColumnIndex());
						editor.layout();

						final TableEditor finalEditor = editor;
						// The button, editor and map entry live only as long as their row.
						item.addDisposeListener((DisposeEvent e) -> {
							buttons.remove(item);
							button.dispose();

							finalEditor.dispose();
						});
					}
					if (!button.isDisposed()) {
						// A MIME_CONTENT parameter is always part of the form body, so its send
						// box is forced checked and locked. Other boxes show the send flag of the
						// parameter that the row shows now.
						if (((Parameter) cell.getElement()).type == BindingType.MIME_CONTENT) {
							button.setSelection(true);
							button.setEnabled(false);
						} else {
							button.setSelection(((Parameter) cell.getElement()).send);
							button.setEnabled(true);
						}
					}
				}
			});
		}
		TableViewerColumn name = new TableViewerColumn(parametersViewer, SWT.LEFT);
		name.getColumn().setText(Messages.RestConnectionUI_20);
		name.getColumn().setWidth(200);
		name.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				return ((RestWizardBean.Parameter) element).name;
			}
		});
		// A rename also changes the generated form body and can change the URL, so both are
		// recomputed after the row is refreshed.
		name.setEditingSupport(new EditingSupport(parametersViewer) {

			@Override
			protected void setValue(Object element, Object value) {
				((RestWizardBean.Parameter) element).name = (String) value;
				parametersViewer.refresh(element);
				refreshInputText();
				refreshURL();
			}

			@Override
			protected Object getValue(Object element) {
				return ((RestWizardBean.Parameter) element).name;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(parametersViewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		TableViewerColumn value = new TableViewerColumn(parametersViewer, SWT.LEFT);
		value.getColumn().setText(Messages.RestConnectionUI_21);
		value.getColumn().setWidth(200);
		value.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RestWizardBean.Parameter) element).value;
			}
		});
		value.setEditingSupport(new EditingSupport(parametersViewer) {

			@Override
			protected void setValue(Object element, Object value) {
				((RestWizardBean.Parameter) element).value = (String) value;
				// When the controller has a hint, the new value is also recorded in it under the
				// parameter's current name.
				if (controler.getHint() != null) {
					controler.getHint().parameterValues.put(((RestWizardBean.Parameter) element).name,
							((RestWizardBean.Parameter) element).value);
				}
				parametersViewer.refresh(element);
				refreshInputText();
				refreshURL();
			}

			@Override
			protected Object getValue(Object element) {
				return ((RestWizardBean.Parameter) element).value;
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				return new TextCellEditor(parametersViewer.getTable());
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		TableViewerColumn type = new TableViewerColumn(parametersViewer, SWT.LEFT);
		type.getColumn().setText(Messages.RestConnectionUI_22);
		type.getColumn().setWidth(100);
		type.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				return labels.getBindingTypeLabel(((Parameter) element).type);
			}
		});
		type.setEditingSupport(new EditingSupport(parametersViewer) {
			@Override
			protected void setValue(Object element, Object value) {
				// The combo gives an index into bindingTypes, matching getValue's indexOf. The
				// counter moves only on a real change: into MIME_CONTENT adds 1 and out of it
				// subtracts 1. For example, switching the only HTTP_URL_ENCODED parameter to
				// MIME_CONTENT takes the counter from 0 to 1, and refreshInputText then locks the
				// body to generated form text.
				Object oldType = ((RestWizardBean.Parameter) element).type;
				((RestWizardBean.Parameter) element).type = bindingTypes.get((Integer) value);
				parametersViewer.refresh(element);
				Object newType = ((RestWizardBean.Parameter) element).type;
				if (oldType != newType) {
					if (oldType == BindingType.MIME_CONTENT) {
						PLAIN_PARAMETER_COUNTER--;
					} else if (newType == BindingType.MIME_CONTENT) {
						PLAIN_PARAMETER_COUNTER++;
					}
					refreshInputText();
					refreshURL();
				}
			}

			@Override
			protected Object getValue(Object element) {
				return bindingTypes.indexOf(((RestWizardBean.Parameter) element).type);
			}

			@Override
			protected CellEditor getCellEditor(Object element) {
				// The combo labels are built in bindingTypes order, so the selected index maps
				// back through bindingTypes.get in setValue.
				String[] values = new String[bindingTypes.size()];
				for (int i = 0; i < values.length; i++) {
					values[i] = labels.getBindingTypeLabel(bindingTypes.get(i));
				}
				return new ComboBoxCellEditor(parametersViewer.getTable(), values, SWT.READ_ONLY);
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}
		});
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			TableViewerColumn allowEmpty = new TableViewerColumn(parametersViewer, SWT.LEFT);
			allowEmpty.getColumn().setText(Messages.InvocationUI_1);
			allowEmpty.getColumn().setWidth(110);
			allowEmpty.setLabelProvider(new ColumnLabelProvider() {
				// This column keeps its own button map, one button per row. Its dispose listener
				// removes the row's entry, so a button that was disposed is never reused.
				Map<TableItem, Button> buttons = new HashMap<TableItem, Button>();

				@Override
				public void update(final ViewerCell cell) {
					final TableItem item = (TableItem) cell.getItem();

					final Button button;
					if (buttons.containsKey(item)) {
						button = buttons.get(item);
					} else {
						button = new Button((Composite) cell.getViewerRow().getControl(), SWT.CHECK);

						buttons.put(item, button);

						button.addSelectionListener(new SelectionAdapter() {

							@Override
							public void widgetSelected(SelectionEvent e) {

								final Button button = (Button) e.widget;

								Parameter parameter = (Parameter) item.getData();
								parameter.allowEmptyValue = button.getSelection();
								parametersViewer.refresh(parameter, true);
								refreshInputText();
								refreshURL();
							}
						});

						final TableEditor editor = new TableEditor(item.getParent());
						editor.grabHorizontal = true;
						editor.grabVertical = true;
						editor.setEditor(button, item, cell.getColumnIndex());
						editor.layout();

						item.addDisposeListener((DisposeEvent e) -> {
							buttons.remove(item);
							button.dispose();
							editor.dispose();
						});
					}
					if (!button.isDisposed()) {
						// MIME_CONTENT parameters are always allowed to be empty, so the box is
						// forced checked and disabled. Other boxes show the allowEmptyValue of the
						// parameter that the row shows now.
						if (((Parameter) cell.getElement()).type == BindingType.MIME_CONTENT) {
							button.setSelection(true);
							button.setEnabled(false);
						} else {
							button.setSelection(((Parameter) cell.getElement()).allowEmptyValue);
							button.setEnabled(true);
						}
					}
				}
			});
		}
		// The body input group uses a 3-column grid. In HTTPREST mode this is the link toolbar
		// spanning two rows, then a label and combo on each row, with the body text spanning all
		// three columns below.
		this.inputComposite = new Group(sash, SWT.NONE);
		((Group) inputComposite).setText(Messages.RestConnectionUI_23);
		(inputComposite).setLayout(new GridLayout(3, false));

		// link button
		ToolBar linkToolBar = new ToolBar(inputComposite, SWT.FLAT);
		// The toolbar is excluded from layout and hidden by default, so outside HTTPREST it takes
		// no grid cell. HTTPREST mode reverses both settings below.
		linkToolBar.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 1,2));
		((GridData)linkToolBar.getLayoutData()).exclude = true;
		linkToolBar.setVisible(false);
		
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			((GridData)linkToolBar.getLayoutData()).exclude = false;
			linkToolBar.setVisible(true);
			ToolItem linkItem = new ToolItem(linkToolBar, SWT.CHECK);
			linkItem.setImage(lnkImage);
			linkItem.setToolTipText(Messages.InvocationUI_2);
			linkItem.setSelection(true);
			linkItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					contentTypeLinkedToMediaType = !contentTypeLinkedToMediaType;
				}
			});
			/**
			 * select media type & draw a lnk
			 */
			Label l = new Label(inputComposite, SWT.NONE);
			l.setText(Messages.InvocationUI_3);
			l.setLayoutData(new GridData());
			inputMediaTypeCombo = new Combo(inputComposite, SWT.BORDER);
			inputMediaTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			inputMediaTypeCombo.setItems(MimeType.getMediaTypes());
			inputMediaTypeCombo.select(0);
			inputMediaTypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The media type always goes to the bean. If linked, the matching constant's
					// default is written into the content type combo, whose modify listener stores
					// it too; for example, JSON puts application/json there. Text that names no
					// constant makes valueOf throw IllegalArgumentException, which is logged, and
					// the content type is left as it was.
					controler.getBean().setHttpInputMediaType(inputMediaTypeCombo.getText());
					if(contentTypeLinkedToMediaType) {
						try {
							MimeType mimeType = MimeType.valueOf(inputMediaTypeCombo.getText());
							if(mimeType != null) {
								inputContentTypeCombo.setText(mimeType.getDefaultContentType());
							}
						}catch (IllegalArgumentException ex) {
							Activator.getDefault().getLog().warn("unexpected", ex);
						}
					}
					refreshInputText();
				}
			});
			// The combo is editable, so typed text also reaches the bean through this listener.
			// Selection alone would miss typing.
			inputMediaTypeCombo.addModifyListener(e -> {
				controler.getBean().setHttpInputMediaType(inputMediaTypeCombo.getText());
			});
			
			// Draws a bracket from the link button to the two rows it links. Its top is at the
			// middle of the media type label, its left side is at the button's centre, and its
			// bottom is at the middle of the content type label.
			inputComposite.addPaintListener(e -> {
			    Rectangle buttonBounds = linkToolBar.getBounds();
			    Rectangle labelBounds = l.getBounds();
			    // Index 3 depends on creation order: toolbar, media type label, media type combo,
			    // then the content type label created after this block.
			    Rectangle label2Bounds = inputComposite.getChildren()[3].getBounds();
			    Rectangle rect = new Rectangle(
			            buttonBounds.x  + buttonBounds.width/2,
			            labelBounds.y + labelBounds.height/2,
			            (labelBounds.x - buttonBounds.x) ,
			            buttonBounds.height + label2Bounds.height/2);

			    // The clip is exactly the rectangle's width, so the right-hand edge drawn at x +
			    // width falls outside it, and only the top, left and bottom lines show. The extra
			    // pixel of height keeps the bottom line.
			    e.gc.setClipping(new Rectangle(rect.x, rect.y, (labelBounds.x - buttonBounds.x) , rect.height + 1));

			    e.gc.drawRectangle(rect);
			});
		}
		Label l = new Label(inputComposite, SWT.NONE);
		l.setText(labels.mediaTypeLabel);
		l.setLayoutData(new GridData());
		inputContentTypeCombo = new Combo(inputComposite, SWT.BORDER);
		inputContentTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		inputContentTypeCombo.setItems(MimeType.getContentTypes());
		inputContentTypeCombo.select(0);

		inputContentTypeCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				controler.getBean().setHttpInputContentType(inputContentTypeCombo.getText());
			}
		});
		inputContentTypeCombo.addModifyListener(e -> {
			controler.getBean().setHttpInputContentType(inputContentTypeCombo.getText());
		});

		this.inputTxt = new Text(inputComposite, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		inputTxt.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		// The text is stored in the hint and the bean only when a hint exists, the field is
		// enabled and the text is not empty. refreshInputText disables the field before writing
		// the generated form text, so that text never reaches the bean, and neither does clearing
		// the field.
		inputTxt.addModifyListener(e -> {
			if (controler.getHint() != null && inputTxt.isEnabled() && inputTxt.getText().isEmpty() == false) {
				controler.getHint().txtInput = inputTxt.getText();
				controler.getBean().setInputData(inputTxt.getText());
			}
		});
		if (controler.getBean().getInputData() != null) {
			inputTxt.setText(controler.getBean().getInputData());
		}
		// setWeights below passes three weights, one per sash child, so the sash must hold three
		// controls by then.
		commonControler = new RestCollapsableUI(controler);
		Composite c = commonControler.createComposite(main, sash);
		c.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		sash.setWeights(new int[] { 33, 33, 33 });
		return parameterParent;

	}

	/**
	 * Builds the method combo and, in a two-column grid spanning two rows, the endpoint and
	 * resource fields under their labels. The read-only URL field goes into a separate composite
	 * added to parent, spanning both of its columns.
	 */
	private Composite createConnectionComposite(Composite parent) {

		Composite partComposite = new Composite(parent, SWT.NONE);
		GridLayout gl;
		Label l;

		partComposite.setLayout(new GridLayout(2, false));
		l = new Label(partComposite, SWT.NONE);
		l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		l.setText(Messages.RestConnectionUI_2);
		Composite c = new Composite(partComposite, SWT.NONE);
		gl = new GridLayout(2, true);
		c.setLayout(gl);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 2);
		c.setLayoutData(gd);
		gd.widthHint = 400;
		l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l.setText(labels.endpointLabel);
		l = new Label(c, SWT.NONE);
		l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		l.setText(labels.resourceLabel);

		// The combo is read-only, so text set in fillData shows only if it matches one of these
		// items.
		method = new Combo(partComposite, SWT.READ_ONLY);
		method.setItems(new String[] { "GET", "POST", "PUT", "DELETE", "HEAD", "TRACE", "CONNECT", "PATCH" });
		method.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));
		method.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A method change refreshes only the body area. Whether the body is shown depends
				// on bean.allowedInput for the method; the URL does not depend on the method here.
				controler.getBean().setHttpMethod(method.getText());
				refreshInputText();
			}
		});

		endPointText = new Text(c, SWT.BORDER);
		endPointText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		// Each keystroke stores the endpoint and rebuilds the URL through the controller, so URL
		// errors are reported while the user types.
		endPointText.addModifyListener(e -> {
			controler.getBean().setHttpEndpoint(endPointText.getText());
			refreshURL();
		});

		resourceTxt = new Text(c, SWT.BORDER);
		resourceTxt.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		resourceTxt.addModifyListener(e -> {
			controler.getBean().setHttpResourcePath(resourceTxt.getText());
			refreshURL();
		});

		Composite urlComposite = new Composite(parent, SWT.NONE);
		urlComposite.setLayout(new GridLayout(2, false));
		urlComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
		l = new Label(urlComposite, SWT.NONE);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		l.setText(Messages.RestConnectionUI_0);

		// The field is read-only and wraps long URLs. refreshURL fills it and clears it when the
		// URL is rejected.
		fullURLTxt = new Text(urlComposite, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		fullURLTxt.setLayoutData(gridData);
		gridData.heightHint = 70;
		fullURLTxt.setEditable(false);
		fullURLTxt.setBackground(urlComposite.getBackground());
		return partComposite;
	}

	/**
	 * This holds the watcher for the latest run. A new run and the stop button both cancel it.
	 */
	private Job parseResultJob = null;

	/**
	 * This public entry point builds the whole editor and returns its root. It ends with fillData,
	 * which needs every widget created first.
	 */
	public Composite createComposite(final Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout());

		Composite addressBar = new Composite(main, SWT.NONE);
		addressBar.setLayout(new GridLayout(2, false));
		addressBar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));

		ToolBar tb = new ToolBar(addressBar, SWT.HORIZONTAL);
		tb.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
		final ToolItem run = new ToolItem(tb, SWT.PUSH);
		run.setToolTipText(Messages.WSController_8);
		run.setImage(runImage);
		run.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The buttons are swapped before the call starts. The watcher's UI update
				// re-enables run in a finally block, whatever the outcome.
				stop.setEnabled(true);
				run.setEnabled(false);
				Job j = controler.handleCallURL();
				scheduleParseResultJob(j);
			}

			private void scheduleParseResultJob(final Job j) {
				// An older watcher is cancelled so that its UI update does not copy the
				// controller's result over the new run.
				if (parseResultJob != null) {
					parseResultJob.cancel();
				}
				parseResultJob = new Job(Messages.InvocationUI_15) {

					@Override
					public IStatus run(IProgressMonitor monitor) {
						// Polls the call job every 100 ms until it is over (still waiting to run
						// counts as not over) or this watcher is cancelled. An interrupt is
						// re-flagged and logged rather than ending the loop.
						while (!monitor.isCanceled() && j.getState() != Job.NONE) {
							try {
								j.join(100, new NullProgressMonitor());
							} catch (Exception t) {
								if (t instanceof InterruptedException) {
									Thread.currentThread().interrupt();
								}
								Activator.getDefault().getLog().warn("unexpected", t);
							}
						}
						// Widgets may only be changed on the UI thread. asyncExec does not wait for
						// it, so a stop that joins this job on the UI thread does not block; the
						// update then sees the cancelled monitor and shows no result.
						main.getDisplay().asyncExec(() -> {
							if (main.isDisposed()) {
								return;
							}
							try {
								// The cancel check comes first. If the watcher was not cancelled,
								// its loop ended because the call job reached NONE, so the job's
								// result is set when getResult is read.
								if (!monitor.isCanceled() && j.getResult().isOK()) {
									InvokeResult lastResult = controler.getLastResult();

									// A null content type is shown as an empty combo instead of
									// failing setText.
									outputContentType
											.setText(lastResult.getContentType() == null ? "" : lastResult.getContentType());
									httpResponse.setText(
											lastResult.getHttpResponseCode() + " : " + lastResult.getHttpResponseMessage());
									InvocationUI.this.result.setText(lastResult.getDatas());
									InvocationUI.this.stop.setEnabled(false);
									// Headers are flattened into [name, values joined by ";"] rows
									// for the headers table. For example, a name with values a and
									// b becomes one row ending in "a;b". Entries with a null name
									// are skipped.
									List<String[]> headerValues = new ArrayList<String[]>();
									for (String s : lastResult.getHeaders().keySet()) {
										if (s == null) {
											continue;
										}
										String[] entry = new String[2];
										entry[0] = s;
										StringBuilder buf = new StringBuilder();
										for (String v : lastResult.getHeaders().get(s)) {
											if (buf.length() > 0) {
												buf.append(";");
											}
											buf.append(v);
										}
										entry[1] = buf.toString();
										headerValues.add(entry);
									}
									headerViewer.setInput(headerValues);
									// The headers toggle label shows the number of rows just
									// built.
									InvocationUI.this.headersBut
											.setText(String.format(Messages.InvocationUI_4, headerValues.size()));
									if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
										InvocationUI.this.outputMediaTypeCombo
												.setText(lastResult.computeMediaType());
									}
								} else {
									InvocationUI.this.result.setText("");
								}
							} finally {
								// Buttons are reset even if copying the result throws, so the user
								// can always run again.
								InvocationUI.this.stop.setEnabled(false);
								run.setEnabled(true);
							}
						});
						// The watcher always reports OK; the call job's own status is checked in
						// the UI update above.
						return Status.OK_STATUS;

					}
				};
				parseResultJob.setUser(true);
				parseResultJob.schedule();
			}
		});
		// The stop button starts disabled and is enabled only by run.
		stop = new ToolItem(tb, SWT.PUSH);
		stop.setToolTipText(Messages.WSController_9);
		stop.setEnabled(false);
		stop.setImage(stopImage);
		stop.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancels the call first, then waits up to 30 s for the watcher, whose UI update
				// then sees it cancelled and cannot overwrite the cleared result afterwards.
				controler.handleCancelCall();
				if (parseResultJob != null) {
					parseResultJob.cancel();
					try {
						// This waits on the UI thread for at most 30 s. The watcher polls every
						// 100 ms and leaves its loop once cancelled, so the wait normally ends
						// quickly.
						parseResultJob.join(30000, new NullProgressMonitor());
					} catch (Exception ex) {
						if (ex instanceof InterruptedException) {
							Thread.currentThread().interrupt();
						}
						Activator.getDefault().getLog().warn("unexpected", ex);
					}
				}
				result.setText("");
				stop.setEnabled(false);
				run.setEnabled(true);
			}
		});

		{
			// The connection composite takes the address bar's second column, beside the run and
			// stop toolbar.
			Composite connectionComposite = createConnectionComposite(addressBar);
			connectionComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
		}
		SashForm sash = new SashForm(main, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		Composite input = createInputComposite(sash);
		input.setLayoutData(new GridData(GridData.FILL_BOTH));
		Group res = new Group(sash, SWT.NONE);

		res.setText(Messages.WSController_11);
		res.setLayout(new GridLayout());
		res.setLayoutData(new GridData(GridData.FILL_BOTH));
		SashForm s2 = new SashForm(res, SWT.VERTICAL);
		s2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		result = new Text(s2, SWT.MULTI | SWT.V_SCROLL | SWT.WRAP | SWT.BORDER);
		result.setLayoutData(new GridData(GridData.FILL_BOTH));
		result.setEditable(false);
		 
		// the composite holding "noise" informations about last call
		Composite content = new Composite(s2, SWT.NONE);
		RestCollapsableUI.ShrinkedStackLayout fileLayout = new RestCollapsableUI.ShrinkedStackLayout();
		content.setLayout(fileLayout);

		// The details area starts hidden; the headers toggle's PannelListener is handed this
		// composite along with the headers table built inside it.
		content.setVisible(false);
		ToolBar toolbar = new ToolBar(res, SWT.FLAT | SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		ToolItem headers = new ToolItem(toolbar, SWT.CHECK);
		headers.setText(Messages.WSController_12);
		this.headersBut = headers;
		headers.addSelectionListener(
				new RestCollapsableUI.PannelListener(headers, createHeadersComposite(content), Messages.WSController_13, lockButtons, content));
		Composite c = new Composite(res, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		c.setLayout(gl);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		Label l = new Label(c, SWT.NONE);
		l.setText(Messages.WSController_14);
		l.setLayoutData(new GridData());
		httpResponse = new Text(c, SWT.BORDER);
		httpResponse.setEditable(false);
		httpResponse.setLayoutData(new GridData(SWT.FILL, GridData.END, true, false));
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			l = new Label(c, SWT.NONE);
			l.setText(Messages.InvocationUI_3);
			l.setLayoutData(new GridData());
			outputMediaTypeCombo = new Combo(c, SWT.BORDER);
			outputMediaTypeCombo.setLayoutData(new GridData(GridData.FILL_BOTH));
			outputMediaTypeCombo.setItems(MimeType.getMediaTypes());

			outputMediaTypeCombo.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// A chosen media type is stored twice. It goes under the last response code as
					// a string (for example, code 404 and JSON store "404" mapped to "JSON"), and
					// it also becomes the general output media type. Before any call, only the
					// general value is stored.
					if (controler.getLastResult() != null) {
						controler.getBean().getHttpOutputMediaTypePerResultCode()
								.put(controler.getLastResult().getHttpResponseCode() + "",
										outputMediaTypeCombo.getText());
					}
					controler.getBean().setHttpOutputMediaType(outputMediaTypeCombo.getText());
				}
			});
			outputMediaTypeCombo.addModifyListener(e -> {
				if (controler.getLastResult() != null) {
					controler.getBean().getHttpOutputMediaTypePerResultCode()
							.put(controler.getLastResult().getHttpResponseCode() + "",
									outputMediaTypeCombo.getText());
				}
				controler.getBean().setHttpOutputMediaType(outputMediaTypeCombo.getText());
			});
		}
		l = new Label(c, SWT.NONE);
		l.setText(Messages.WSController_15);
		l.setLayoutData(new GridData());
		outputContentType = new Combo(c, SWT.BORDER);
		outputContentType.setLayoutData(new GridData(GridData.FILL_BOTH));
		outputContentType.setItems(MimeType.getContentTypes());
		outputContentType.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// This edits the last result's content type in place. Nothing happens before the
				// first call.
				if (controler.getLastResult() != null) {
					controler.getLastResult().setContentType(outputContentType.getText());
				}
			}
		});
		outputContentType.addModifyListener(e -> {
			if (controler.getLastResult() != null) {
				controler.getLastResult().setContentType(outputContentType.getText());
			}
		});
		sash.setWeights(new int[] { 50, 50 });
		// fillData runs last because it writes into widgets created above and in
		// createInputComposite.
		fillData();
		return main;
	}

	/**
	 * Builds the headers table. Its rows are the two-element String arrays built by the watcher:
	 * name first, joined values second.
	 */
	private Control createHeadersComposite(Composite parent) {

		headerViewer = new TableViewer(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData gd = new GridData(GridData.FILL_BOTH);
		headerViewer.getControl().setLayoutData(gd);
		gd.minimumHeight = 150;
		headerViewer.setContentProvider(new ArrayContentProvider());
		headerViewer.getTable().setLinesVisible(true);
		headerViewer.getTable().setHeaderVisible(true);

		TableViewerColumn name = new TableViewerColumn(headerViewer, SWT.LEFT);
		name.getColumn().setWidth(200);
		name.getColumn().setText(Messages.WSController_18);
		name.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((String[]) element)[0];
			}
		});
		TableViewerColumn value = new TableViewerColumn(headerViewer, SWT.LEFT);
		value.getColumn().setWidth(200);
		value.getColumn().setText(Messages.WSController_19);
		value.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element) {
				return ((String[]) element)[1];
			}
		});
		return headerViewer.getControl();
	}

	/**
	 * This counts the MIME_CONTENT parameters in the viewer's input list. fillData recounts it,
	 * and add, delete and type edits keep it current. Any value above zero switches the body into
	 * generated form mode.
	 */
	private int PLAIN_PARAMETER_COUNTER = 0;

	/**
	 * Shows the body area only if the bean allows input for the method. With form parameters, the
	 * body is generated and locked, and both combos are forced to FORM. With none and media type
	 * FORM, the body is cleared and disabled. Otherwise it stays manual, and a field that was
	 * disabled but is now enabled gets the bean's saved input back.
	 */
	private void refreshInputText() {
		boolean inputVisible = controler.getBean().allowedInput(method.getText());

		// This is captured before any change, so the last branch can tell that the field has just
		// gone from disabled to enabled. For example, when the last MIME_CONTENT parameter is
		// deleted, the generated form text is replaced by the bean's stored body.
		boolean wasInputManual = inputTxt.isEnabled();
		inputComposite.setVisible(inputVisible);
		if (inputVisible) {
			// plain parameters
			if (inputMediaTypeCombo != null) {
				inputMediaTypeCombo.setEnabled(PLAIN_PARAMETER_COUNTER == 0);
			}
			// disable manual input
			inputTxt.setEnabled(PLAIN_PARAMETER_COUNTER == 0);
			if (PLAIN_PARAMETER_COUNTER > 0) {
				// Selecting by ordinal relies on the combos listing MimeType in declaration order.
				// The content combo thus shows FORM's default content type.
				inputContentTypeCombo.select(MimeType.FORM.ordinal());
				if (inputMediaTypeCombo != null) {
					inputMediaTypeCombo.select(MimeType.FORM.ordinal());
				}
			} else if (inputMediaTypeCombo != null && inputMediaTypeCombo.getText().equals(MimeType.FORM.mediaType)) {

				inputTxt.setText("");
				inputTxt.setEnabled(false);
			}
		}

		// Showing or hiding the group changes sizes two levels up, so both ancestors are laid out
		// again.
		inputComposite.getParent().layout(true, true);
		inputComposite.getParent().getParent().layout(true, true);

		// Every MIME_CONTENT parameter in the input list, visible or not, is written in list order
		// as name=value, URL-encoded in UTF-8 and joined with "&". For example, "a b" = "x&y" and
		// "c" with a null value give "a+b=x%26y&c=".
		if (PLAIN_PARAMETER_COUNTER > 0) {
			StringBuffer b = new StringBuffer();
			for (Object o : (List) parametersViewer.getInput()) {
				if (((Parameter) o).type == BindingType.MIME_CONTENT) {
					if (b.length() > 0) {
						b.append("&");
					}
					if (((Parameter) o).name != null) {
						try {
							b.append(URLEncoder.encode(((Parameter) o).name, "UTF-8"));
						} catch (UnsupportedEncodingException ex) {
							b.append(((Parameter) o).name);
						}
						b.append("=");
						if (((Parameter) o).value != null) {
							try {
								b.append(URLEncoder.encode(((Parameter) o).value, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
								b.append(((Parameter) o).value);
							}
						}
					}
				}
			}
			inputTxt.setText(b.toString());
		} else if (inputTxt.isEnabled() && !wasInputManual) {
			if (controler.getBean().getInputData() != null) {
				inputTxt.setText(controler.getBean().getInputData());
			} else {
				inputTxt.setText("");
			}
		}
	}

	/**
	 * Asks the controller for the URL, and any exception there, including a malformed URL, is
	 * caught below. Only http and https are accepted, and the displayed text must also start with
	 * one of those prefixes. On success the error handler gets null; on failure it gets a message
	 * and the field is cleared.
	 */
	private void refreshURL() {
		// The field is null until createConnectionComposite has run.
		if (fullURLTxt != null) {
			try {
				URL url = controler.getURL();
				if (url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
					fullURLTxt.setText(url.toString());
					if (fullURLTxt.getText().toLowerCase().startsWith("http://") || fullURLTxt.getText().toLowerCase().startsWith("https://")) {
						if (errorHandler != null) {
							errorHandler.handleError(null);
						}
					} else {
						throw new Exception(Messages.InvocationUI_11);
					}
				} else {
					throw new Exception(Messages.InvocationUI_0);
				}
			} catch (Exception t) {
				// The message depends on what the field held before this failure. If it is empty
				// or not http(s), InvocationUI_11 is reported. If it still shows an earlier
				// http(s) URL, the exception's message is passed on.
				if (errorHandler != null) {
					if (!(fullURLTxt.getText().toLowerCase().startsWith("http://")
							|| fullURLTxt.getText().toLowerCase().startsWith("https://"))) {
						errorHandler.handleError(Messages.InvocationUI_11);
					} else {
						errorHandler.handleError(t.getMessage());
					}
				}
				fullURLTxt.setText("");
			}
		}
	}

	/**
	 * Loads the bean into the widgets. The texts set here fire their modify listeners, which write
	 * the same values back into the bean and recompute the URL. The counter is reset first and
	 * recounted only after the viewer gets the parameter list, then the body area is refreshed.
	 */
	private void fillData() {
		// plain parameters
		PLAIN_PARAMETER_COUNTER = 0;
		method.setText(controler.getBean().getHttpMethod());
		endPointText.setText(controler.getBean().getHttpEndpoint());
		endPointText.setEditable(controler.getBean().isEndpointEditable());
		resourceTxt.setText(controler.getBean().getHttpResourcePath());
		String initContentType = controler.getBean().getHttpInputContentType();

		// This combo is absent outside HTTPREST, so the bean's input media type is shown only in
		// that mode.
		if (inputMediaTypeCombo != null) {
			inputMediaTypeCombo.setText(controler.getBean().getHttpInputMediaType());
		}

		inputContentTypeCombo.setText(initContentType);

		parametersViewer.setInput(controler.getBean().getParameters());
		commonControler.fillData();

		for (Parameter p : controler.getBean().getParameters()) {
			if (p.type == BindingType.MIME_CONTENT) {
				PLAIN_PARAMETER_COUNTER++;
			}
		}

		// This starting state mainly decides wasInputManual in the refresh below. For example,
		// outside HTTPREST with no form parameters the field starts disabled. refreshInputText
		// then enables it, sees the change, and reloads the body from the bean.
		inputTxt.setEnabled(
				PLAIN_PARAMETER_COUNTER > 0 || (inputMediaTypeCombo != null && !inputMediaTypeCombo.getText().equals(MimeType.FORM.mediaType)));
		refreshInputText();
	}

	/**
	 * The handler can be set at any time; until then refreshURL reports nothing.
	 */
	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * The list keeps enum order, and the type column's combo indices depend on that order.
	 */
	private void fillBindingTypes() {
		bindingTypes = new ArrayList<BindingType>();
		for (BindingType t : BindingType.values()) {
			if (t.isActive(controler.getReverseMode())) {
				bindingTypes.add(t);
			}
		}
	}

	/**
	 * Endpoint, resource, media type, URL replacement and content labels depend on the reverse
	 * mode. The header, method, URL-encoded and cookie labels are the same in both modes.
	 */
	private void fillLabels() {
		labels = new ConfigurableLabels();
		if (controler.getReverseMode().equals(RestReverseMode.HTTPREST)) {
			labels.endpointLabel = Messages.RestConnectionUI_5;
			labels.resourceLabel = Messages.RestConnectionUI_6;
			labels.mediaTypeLabel = Messages.RestConnectionUI_7;
			labels.urlReplacementLabel = Messages.RestConnectionUI_13;
			labels.contentLabel = "FORM";
		} else {
			labels.endpointLabel = Messages.RestConnectionUI_3;
			labels.resourceLabel = Messages.RestConnectionUI_4;
			labels.mediaTypeLabel = Messages.RestConnectionUI_24;
			labels.urlReplacementLabel = Messages.RestConnectionUI_11;
			labels.contentLabel = Messages.RestConnectionUI_12;
		}
		labels.headerLabel = Messages.RestConnectionUI_8;
		labels.methodLabel = Messages.RestConnectionUI_9;
		labels.urlEncodedLabel = Messages.RestConnectionUI_10;
		labels.cookieLabel = Messages.RestConnectionUI_26;
	}

}
