/*
 * Runs a three-page setup wizard on top of ServerWizard that collects how an Excel source is
 * located (single file, folder or legacy mode), its path, a column-name style and an editable
 * table of defined names (name, file, sheet, area). All pages read and write one shared
 * ExcelWizardBean through their listeners, and ExcelWizardControler works from that bean to check
 * the path and produce the URL. When the user moves forward from page 2 or page 3, the controller
 * URL is evaluated against the node and pushed into the connection dialog, together with the path
 * type as a connection property. setNode must run before any page is shown, because it wires the
 * bean and node into the controller and presets the path type. Legacy mode jumps from page 1
 * straight past pages 2 and 3 to the pages ServerWizard adds after them.
 */
package com.zenriza.addons.microsoft.excel.wizard;

import com.zenriza.addons.microsoft.excel.Messages;
import com.zenriza.addons.microsoft.excel.wizard.ExcelWizardBean.DefinedName;
import com.zenriza.jdbc.editor.connection.ConnectionController;
import com.zenriza.jdbc.editor.connection.ConnectionDialog;
import com.zenriza.jdbc.wizard.ServerWizard;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdAttributeNativeEvaluator;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class ExcelWizard extends ServerWizard {
	
	private static final Logger logger = LogManager.getLogger(ExcelWizard.class);

	private static Image helpImage = null;

	static {
		// If the icon cannot be loaded, the failure is only logged and helpImage keeps its null
		// value.
		try {
			helpImage = ImageDescriptor
					.createFromURL(
							new URL(Constant.ICON))
					.createImage();
		} catch (Exception ex) {
			logger.warn("Cannot load image", ex);
		}
	}

	/**
	 * Base class for pages 2 and 3: each forward step re-derives the connection URL from the
	 * controller, so edits made on either page reach the connection dialog before the next page
	 * appears.
	 */
	private abstract class ResetRdbmsUrl extends WizardPage {

		protected ResetRdbmsUrl(String pageName) {
			super(pageName);
			this.setTitle(this.getName());
		}

		@Override
		public IWizardPage getNextPage() {
			// The URL push is skipped when either the controller or the connection dialog is null,
			// and navigation still continues through super.getNextPage().
			ConnectionDialog cad = getCad();
			if (controler != null && cad != null) {
				String rawUrl = controler.getUrl();
				// The raw URL is evaluated against the current node, and the dialog receives both
				// forms: the raw one with its expressions and the evaluated one.
				String evaluatedUrl = MdAttributeNativeEvaluator.evaluate(rawUrl, getNode(), null);
				cad.resetUrl(rawUrl, evaluatedUrl);
				ConnectionController connectionControler = cad.getController();
				// The path type travels to the connection as a string property; getPathType must
				// be non-null here, which setNode ensures by presetting FILE.
				connectionControler.getBean().getConnectionProperties().put("pathType",
						ExcelWizard.this.bean.getPathType().toString());
			}
			return super.getNextPage();
		}

	}

	/**
	 * First page: a radio group that picks the path mode, stores it in the bean and shows or hides
	 * the matching rows on page 2.
	 */
	private class Page1ReverseMode extends WizardPage {

		protected Page1ReverseMode() {
			super(Messages.page1_title);
			this.setTitle(this.getName());
		}

		@Override
		public void createControl(Composite parent) {
			// The cast assumes the page is hosted in a WizardDialog; the minimum size set here
			// applies to the whole dialog, not just this page.
			final WizardDialog wizard = (WizardDialog) this.getContainer();
			wizard.setMinimumPageSize(Constant.WIDTH, Constant.HEIGHT);

			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			Label helpLabel = new Label(composite, SWT.WRAP);
			helpLabel.setText(Messages.page1_help);
			helpLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

			Group filePathGroup = new Group(composite, SWT.NONE);
			filePathGroup.setText(Messages.page1_mode);
			filePathGroup.setLayout(new GridLayout());
			filePathGroup.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

			final Button filePathButton = new Button(filePathGroup, SWT.RADIO);
			filePathButton.setText(Messages.page1_file);	
			filePathButton.setLayoutData(new GridData());
			// All radios start unselected; the bean's current mode re-selects one below, after the
			// listener is attached.
			filePathButton.setSelection(false);
			
			final Button folderPathButton = new Button(filePathGroup, SWT.RADIO);
			folderPathButton.setText(Messages.page1_folder);	
			folderPathButton.setLayoutData(new GridData());
			folderPathButton.setSelection(false);
			
			final Button legacyButton = new Button(filePathGroup, SWT.RADIO);
			legacyButton.setText(Messages.page1_legacy);	
			legacyButton.setLayoutData(new GridData());
			legacyButton.setSelection(false);

			this.setControl(composite);

			// SWT sends a selection event both to the radio being cleared and to the one being
			// set, so the getSelection check makes only the newly chosen button update the bean
			// and page 2.
			SelectionAdapter listener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					Widget widget = event.widget;
					if ((widget instanceof Button) && ((Button) widget).getSelection()) {
						if (event.widget == filePathButton) {
							bean.setPathType(ExcelWizardBean.PATH_TYPE.FILE);
							page2StandardAttributes.setFileVisibile();
						} else if (event.widget == folderPathButton) {
							bean.setPathType(ExcelWizardBean.PATH_TYPE.FOLDER);
							page2StandardAttributes.setFolderVisibile();
						} else {
							bean.setPathType(ExcelWizardBean.PATH_TYPE.LEGACY);
							page2StandardAttributes.setAllUnvisibile();
						}
					}
				}
			};
			filePathButton.addSelectionListener(listener);
			folderPathButton.addSelectionListener(listener);
			legacyButton.addSelectionListener(listener);
			
			// Setting a radio programmatically fires no selection event, so restoring the mode
			// here does not write it back to the bean.
			ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();
			if (pathType!= null) {
				switch (pathType) {
				case FOLDER:
					folderPathButton.setSelection(true);				
					break;
				case FILE:
					filePathButton.setSelection(true);				
					break;
				case LEGACY:
					legacyButton.setSelection(true);				
					break;
				}
			}
			
		}

		/**
		 * In legacy mode, page 2 is marked complete because it is skipped and its path check could
		 * otherwise leave it incomplete. The next page becomes whatever follows page 3, so pages 2
		 * and 3 are both bypassed.
		 */
		@Override
		public IWizardPage getNextPage() {
			IWizardPage nextPage = null;
			if (ExcelWizardBean.PATH_TYPE.LEGACY == bean.getPathType()) {
				page2StandardAttributes.setPageComplete(true);
				nextPage = page3CustomSelection.getNextPage();
			} else {
				nextPage = super.getNextPage();
			}
			return nextPage;
		}
		
	}

	/**
	 * Second page: file and folder path rows (label, text, browse button) plus a column-name style
	 * combo, with only the row for the current mode visible.
	 */
	private class Page2StandardAttributes extends ResetRdbmsUrl {

		private Label filePathLabel;
		private Text filePathText;
		private Button filePathButton;

		private Label folderPathLabel;
		private Text folderPathText;
		private Button folderPathButton;

		protected Page2StandardAttributes() {
			super(Messages.page2_title);
		}

		/**
		 * The path is re-checked every time the page is shown, then the bean path is copied into
		 * the matching text field. That setText fires the field's modify listener, which stores
		 * the path and checks it again.
		 */
		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			checkPath();

			ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();
			String path = bean.getFileFolderPath();
			if (pathType!= null) {
				switch (pathType) {
				case FOLDER:
					folderPathText.setText(path);		
					break;
				case FILE:
					filePathText.setText(path);		
					break;
				default:
					break;
				}				
			}
		}

		/**
		 * A null message from the controller means the path is acceptable; the page is complete
		 * only in that case, so Next stays disabled while an error is shown.
		 */
		private void checkPath() {
			String errorMessage = controler.checkPath();
			setErrorMessage(errorMessage);
			setPageComplete(errorMessage == null);
		}

		@Override
		public void createControl(Composite parent) {
			// Three columns give the rows label, text, browse. The horizontal spacing equals the
			// help icon width so the decoration drawn to the right of each label does not overlap
			// the text field.
			GridLayout gridLayout = new GridLayout(3, false);
			gridLayout.horizontalSpacing = helpImage.getBounds().width;

			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(gridLayout);
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL));

			Label helpLabel = new Label(composite, SWT.WRAP);
			helpLabel.setText(Messages.page2_help);
			helpLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 3, 1));

			filePathLabel = new Label(composite, SWT.NONE);
			filePathLabel.setText(Messages.page2_fileLabel);
			ControlDecoration filePathButtonDeco = new ControlDecoration(filePathLabel, SWT.RIGHT | SWT.CENTER);
			filePathButtonDeco.setDescriptionText(Messages.page2_fileToolTip);
			filePathButtonDeco.setImage(helpImage);
			filePathButtonDeco.setShowHover(true);
			filePathButtonDeco.setShowOnlyOnFocus(false);
			filePathLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			filePathText = new Text(composite, SWT.BORDER);
			filePathText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			filePathText.setText(""); //$NON-NLS-1$

			filePathButton = new Button(composite, SWT.PUSH);
			filePathButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
			filePathButton.setText(Constant.BROWSE_BUTTON);
			filePathButton.setToolTipText(Messages.page2_fileBrowse);

			folderPathLabel = new Label(composite, SWT.NONE);
			folderPathLabel.setText(Messages.page2_folderLabel);
			ControlDecoration folderPathButtonDeco = new ControlDecoration(folderPathLabel, SWT.RIGHT | SWT.CENTER);
			folderPathButtonDeco.setDescriptionText(Messages.page2_folderToolTip);
			folderPathButtonDeco.setImage(helpImage);
			folderPathButtonDeco.setShowHover(true);
			folderPathButtonDeco.setShowOnlyOnFocus(false);
			folderPathLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			folderPathText = new Text(composite, SWT.BORDER);
			folderPathText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			folderPathText.setText(""); //$NON-NLS-1$

			folderPathButton = new Button(composite, SWT.PUSH);
			folderPathButton.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));
			folderPathButton.setText(Constant.BROWSE_BUTTON);
			folderPathButton.setToolTipText(Messages.page2_folderBrowse);

			Label columnNameStyleLabel = new Label(composite, SWT.NONE);
			columnNameStyleLabel.setText(Messages.page2_label);
			ControlDecoration columnNameStyleDeco = new ControlDecoration(columnNameStyleLabel, SWT.RIGHT | SWT.CENTER);
			columnNameStyleDeco.setDescriptionText(Messages.page2_toolTip);
			columnNameStyleDeco.setImage(helpImage);
			columnNameStyleDeco.setShowHover(true);
			columnNameStyleDeco.setShowOnlyOnFocus(false);
			columnNameStyleLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

			// The combo is read-only, so the style can only be one of the values from
			// Style.stringValues(); it spans the text and button columns.
			Combo columnNameStyleCombo = new Combo(composite, SWT.READ_ONLY | SWT.BORDER);
			Set<String> columnNameStyleValues = ExcelWizardBean.Style.stringValues();
			columnNameStyleCombo.setItems(columnNameStyleValues.toArray(new String[columnNameStyleValues.size()]));
			columnNameStyleCombo.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 2, 1));
			columnNameStyleCombo.setText(""); //$NON-NLS-1$

			this.setControl(composite);

			// The file browser opens in the directory currently typed and filters by the Excel
			// extensions; open() returns null when the user cancels.
			FilePathSelectionAdapterModifyListener fileSelectionAdapterModifyListener = 
					new FilePathSelectionAdapterModifyListener(filePathText) {

				@Override
				public String getPathString() {
					String pathString = filePathText.getText();
					FileDialog fileBrowser = new FileDialog(getShell(), SWT.OPEN);
					fileBrowser.setFilterExtensions(Constant.EXTENSIONS);
					fileBrowser.setFilterPath(pathString);
					return fileBrowser.open();
				}
			};

			// The folder browser starts at the typed path, or at its parent directory when that
			// path names an existing file.
			FilePathSelectionAdapterModifyListener folderSelectionAdapterModifyListener = 
					new FilePathSelectionAdapterModifyListener(folderPathText) {

				@Override
				public String getPathString() {
					String pathString = folderPathText.getText();
					File pathFile = new File(pathString);
					if ((pathFile != null) && (pathFile.isFile())) {
						pathString = pathFile.getParent();
					}
					DirectoryDialog directoryBrowser = new DirectoryDialog(getShell(), SWT.OPEN);
					directoryBrowser.setFilterPath(pathString);
					return directoryBrowser.open();
				}
			};

			// One listener object per row handles both typing (modify) and the browse button
			// (selection), and both routes end in setAndCheckFileFolderPath.
			filePathText.addModifyListener(fileSelectionAdapterModifyListener);
			filePathButton.addSelectionListener(fileSelectionAdapterModifyListener);

			folderPathText.addModifyListener(folderSelectionAdapterModifyListener);
			folderPathButton.addSelectionListener(folderSelectionAdapterModifyListener);

			// Each change of the combo text is written to the bean as the selected string.
			columnNameStyleCombo.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					Widget widget = event.widget;
					if (widget instanceof Combo) {
						Combo combo = (Combo) widget;
						String columnNameStyle = combo.getText();
						ExcelWizard.this.bean.setColumnNameStyle(columnNameStyle);
					}
				}
			});
			
			// The modify listeners are already attached, so these setText calls also store the
			// path in the bean and run checkPath. Modes other than FILE and FOLDER hide both path
			// rows.
			ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();
			String path = bean.getFileFolderPath();
			if (pathType!= null) {
				switch (pathType) {
				case FOLDER:
					folderPathText.setText(path);				
					setFolderVisibile();
					break;
				case FILE:
					filePathText.setText(path);				
					setFileVisibile();
					break;
				default:
					setAllUnvisibile();
					break;
				}
			}

			// setText on a read-only combo selects the item with that text; the combo stays blank
			// when the bean has no style yet.
			ExcelWizardBean.Style style = bean.getColumnNameStyle();
			if (style != null) {
				columnNameStyleCombo.setText(style.toString());
			}

		}
		
		private void setFileVisibile() {
			setFileVisibility(true);			
			setFolderVisibility(false);			
		}
		
		private void setFolderVisibile() {
			setFileVisibility(false);			
			setFolderVisibility(true);			
		}
		
		private void setAllUnvisibile() {
			setFileVisibility(false);			
			setFolderVisibility(false);			
		}
		
		private void setFileVisibility(boolean visibilty) {
			setControlVisibility(filePathLabel, visibilty);
			setControlVisibility(filePathText, visibilty);
			setControlVisibility(filePathButton, visibilty);
		}
		
		private void setFolderVisibility(boolean visibilty) {
			setControlVisibility(folderPathLabel, visibilty);
			setControlVisibility(folderPathText, visibilty);
			setControlVisibility(folderPathButton, visibilty);
		}
		
		/**
		 * Hiding alone would leave an empty gap, so the control is also excluded from the grid and
		 * the parent is laid out again, collapsing the row. Every control passed here must carry
		 * GridData, as each one in createControl does.
		 */
		private void setControlVisibility(Control control, boolean visibilty) {
			control.setVisible(visibilty);
			((GridData) control.getLayoutData()).exclude = !visibilty;
			control.getParent().layout(true);
		}

		/**
		 * Adapter that keeps one path Text and the bean in step, whether the path comes from a
		 * browse dialog or from typing; subclasses only decide which dialog to show.
		 */
		private abstract class FilePathSelectionAdapterModifyListener extends SelectionAdapter implements ModifyListener {

			Text pathText;

			FilePathSelectionAdapterModifyListener(Text pathText) {
				this.pathText = pathText;
			}

			public abstract String getPathString();

			public void widgetSelected(SelectionEvent e) {
				String pathString = getPathString();
				// the browse dialog returns null when cancelled
				if (pathString != null) {
					// setText also fires modifyText, so after a browse the bean is set and checked
					// twice with the same path.
					pathText.setText(pathString);
					setAndCheckFileFolderPath(pathString);
				}
			}

			/**
			 * Runs on every keystroke, so the bean always holds the current text and the error
			 * message follows each edit.
			 */
			public void modifyText(ModifyEvent e) {
				String pathString = pathText.getText();
				setAndCheckFileFolderPath(pathString);
			}

			private void setAndCheckFileFolderPath(String pathString) {
				ExcelWizard.this.bean.setFileFolderPath(pathString);
				checkPath();
			}

		}

	}

	/**
	 * Third page: an editable table of defined names held by the bean, with add and delete toolbar
	 * buttons and a file column shown only in folder mode.
	 */
	private class Page3CustomSelection extends ResetRdbmsUrl {

		/**
		 * One instance per table column: subclasses map the column to a single DefinedName
		 * property, and the same object supplies both the cell label and the in-place editing for
		 * that column.
		 */
		private abstract class ExcelColumnLabelProvider extends ColumnLabelProvider {

			protected abstract void setText(DefinedName definedName, String text);

			protected abstract String getText(DefinedName definedName);

			/**
			 * Rows that are not DefinedName objects show an empty string.
			 */
			@Override
			public String getText(Object element) {
				String text = ""; //$NON-NLS-1$
				if (element instanceof DefinedName) {
					DefinedName definedName = (DefinedName) element;
					text = getText(definedName);
				}
				return text;
			}

			/**
			 * A null edit value is ignored; otherwise the property is set from value.toString()
			 * and only the edited row is refreshed.
			 */
			private void setText(Object element, Object value) {
				if ((element instanceof DefinedName) && (value != null)) {
					DefinedName definedName = (DefinedName) element;
					String text = value.toString();
					setText(definedName, text);
					definedNamesTableViewer.refresh(element);
				}
			}

			/**
			 * Every cell is editable and all columns share the page's single TextCellEditor; the
			 * editor starts from the displayed text and writes back through setText.
			 */
			private EditingSupport toEditingSupport() {
				return new EditingSupport(definedNamesTableViewer) {

					@Override
					protected CellEditor getCellEditor(Object element) {
						return cellEditor;
					}

					@Override
					protected boolean canEdit(Object element) {
						return true;
					}

					@Override
					protected Object getValue(Object element) {
						return ExcelColumnLabelProvider.this.getText(element);
					}

					@Override
					protected void setValue(Object element, Object value) {
						ExcelColumnLabelProvider.this.setText(element, value);
					}
				};
			}
		}

		private TableViewer definedNamesTableViewer;
		private CellEditor cellEditor;
		private Label helpLabel;
		private TableColumn fileColumn;

		protected Page3CustomSelection() {
			super(Messages.page3_title);
		}	
		
		/**
		 * The help text is help_0 followed by help_2, with help_1 inserted between them only in
		 * folder mode.
		 */
		private String buildHelpText() {
			StringBuffer helpTextBuffer = new StringBuffer(Messages.page3_help_0);
			ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();
			if (pathType == ExcelWizardBean.PATH_TYPE.FOLDER) {				
				helpTextBuffer.append(Messages.page3_help_1);
			}
			helpTextBuffer.append(Messages.page3_help_2);
			return helpTextBuffer.toString();
		}
		
		/**
		 * The file column only matters when a folder holds several workbooks. In folder mode it is
		 * 200 pixels wide and resizable; in other modes a width of 0 with resizing disabled hides
		 * it.
		 */
		private void setFileColumn() {
			ExcelWizardBean.PATH_TYPE pathType = bean.getPathType();
			if (pathType == ExcelWizardBean.PATH_TYPE.FOLDER) {
				fileColumn.setWidth(200);
				fileColumn.setResizable(true);
			} else {
				fileColumn.setWidth(0);
				fileColumn.setResizable(false);
			}
			
		}

		/**
		 * The mode can change on page 1 after this page was built, so the help text, label layout
		 * and file column are recomputed each time the page is shown, and the rows are refreshed.
		 */
		@Override
		public void setVisible(boolean visible) {
			super.setVisible(visible);
			String helpText = buildHelpText();
			helpLabel.setText(helpText);
			helpLabel.getParent().layout(true);
			setFileColumn();
			definedNamesTableViewer.refresh();
		}

		@Override
		public void createControl(Composite parent) {
			Composite composite = new Composite(parent, SWT.NONE);
			composite.setLayout(new GridLayout());
			composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL));

			helpLabel = new Label(composite, SWT.WRAP);
			String helpText = buildHelpText();
			helpLabel.setText(helpText);
			helpLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false));

			ToolBar toolBar = new ToolBar(composite, SWT.HORIZONTAL);
			toolBar.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			ToolItem addButton = new ToolItem(toolBar, SWT.PUSH);
			addButton.setToolTipText(Messages.page3_add);
			addButton.setImage(AbstractUnboundedControl.addIcon);
			ToolItem deleteButton = new ToolItem(toolBar, SWT.PUSH);
			deleteButton.setToolTipText(Messages.page3_delete);
			deleteButton.setImage(AbstractUnboundedControl.delIcon);

			// ArrayContentProvider shows each element of the input list as one row; the input is
			// set at the end of createControl.
			definedNamesTableViewer = new TableViewer(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION | SWT.WRAP);
			definedNamesTableViewer.setContentProvider(new ArrayContentProvider());
			definedNamesTableViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
			cellEditor = new TextCellEditor(definedNamesTableViewer.getTable());

			Table definedNamesTable = definedNamesTableViewer.getTable();
			definedNamesTable.setHeaderVisible(true);
			definedNamesTable.setLinesVisible(true);

			TableViewerColumn nameColumnViewer = new TableViewerColumn(definedNamesTableViewer, SWT.LEFT);
			TableColumn nameColumn = nameColumnViewer.getColumn();
			nameColumn.setText(Messages.page3_name);
			nameColumn.setWidth(100);

			TableViewerColumn fileColumnViewer = new TableViewerColumn(definedNamesTableViewer, SWT.LEFT);
			fileColumn = fileColumnViewer.getColumn();
			fileColumn.setText(Messages.page3_file);
			// The file column's width depends on the mode, so it is set through setFileColumn
			// instead of a fixed width like the other columns.
			setFileColumn();

			TableViewerColumn sheetColumnViewer = new TableViewerColumn(definedNamesTableViewer, SWT.LEFT);
			TableColumn sheetColumn = sheetColumnViewer.getColumn();
			sheetColumn.setText(Messages.page3_sheet);
			sheetColumn.setWidth(200);

			TableViewerColumn areaColumnViewer = new TableViewerColumn(definedNamesTableViewer, SWT.LEFT);
			TableColumn areaColumn = areaColumnViewer.getColumn();
			areaColumn.setText(Messages.page3_area);
			areaColumn.setWidth(100);

			this.setControl(composite);

			ExcelColumnLabelProvider nameColumnLabelProvider = new ExcelColumnLabelProvider() {
				@Override
				protected void setText(DefinedName definedName, String text) {
					definedName.setName(text);
				}

				@Override
				protected String getText(DefinedName definedName) {
					return definedName.getName();
				}
			};
			nameColumnViewer.setLabelProvider(nameColumnLabelProvider);
			nameColumnViewer.setEditingSupport(nameColumnLabelProvider.toEditingSupport());

			ExcelColumnLabelProvider fileColumnLabelProvider = new ExcelColumnLabelProvider() {
				@Override
				protected void setText(DefinedName definedName, String text) {
					definedName.setFile(text);
				}

				@Override
				protected String getText(DefinedName definedName) {
					return definedName.getFile();
				}
			};
			fileColumnViewer.setLabelProvider(fileColumnLabelProvider);
			fileColumnViewer.setEditingSupport(fileColumnLabelProvider.toEditingSupport());

			ExcelColumnLabelProvider sheetColumnLabelProvider = new ExcelColumnLabelProvider() {
				@Override
				protected void setText(DefinedName definedName, String text) {
					definedName.setSheet(text);
				}

				@Override
				protected String getText(DefinedName definedName) {
					return definedName.getSheet();
				}
			};
			sheetColumnViewer.setLabelProvider(sheetColumnLabelProvider);
			sheetColumnViewer.setEditingSupport(sheetColumnLabelProvider.toEditingSupport());

			ExcelColumnLabelProvider areaColumnLabelProvider = new ExcelColumnLabelProvider() {
				@Override
				protected void setText(DefinedName definedName, String text) {
					definedName.setArea(text);
				}

				@Override
				protected String getText(DefinedName definedName) {
					return definedName.getArea();
				}
			};
			areaColumnViewer.setLabelProvider(areaColumnLabelProvider);
			areaColumnViewer.setEditingSupport(areaColumnLabelProvider.toEditingSupport());

			// Adds an empty DefinedName to the bean and refreshes the viewer so the new row
			// appears and can be edited.
			addButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					bean.addDefinedName(new DefinedName());
					definedNamesTableViewer.refresh();
				}
			});

			// The guards return quietly when there is no structured selection or the input is not
			// a List. An empty selection removes nothing. The selected entries are removed in
			// place from the list the viewer was given as input.
			deleteButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					ISelection selection = definedNamesTableViewer.getSelection();
					Object definedNamesInput = definedNamesTableViewer.getInput();

					if (selection == null) {
						return;
					}
					if (!(selection instanceof IStructuredSelection)) {
						return;
					}
					if (definedNamesInput == null) {
						return;
					}
					if (!(definedNamesInput instanceof List<?>)) {
						return;
					}
					IStructuredSelection structuredSelection = (IStructuredSelection) selection;
					List<?> definedNamesToRemove = structuredSelection.toList();
					List<?> definedNamesList = (List<?>) definedNamesInput;
					definedNamesList.removeAll(definedNamesToRemove);
					definedNamesTableViewer.refresh();
				};
			});

			// Input is set only after the columns and their providers exist, so the first
			// rendering already uses them.
			definedNamesTableViewer.setInput(ExcelWizard.this.bean.getDefinedNames());

		}
	}

	/**
	 * The pages are inner-class instances created with the wizard, so their listeners share this
	 * wizard's controler and bean.
	 */
	private Page1ReverseMode page1ReverseMode = new Page1ReverseMode();

	private Page2StandardAttributes page2StandardAttributes = new Page2StandardAttributes();

	private Page3CustomSelection page3CustomSelection = new Page3CustomSelection();

	private ExcelWizardControler controler = new ExcelWizardControler();
	private ExcelWizardBean bean = new ExcelWizardBean();

	/**
	 * The order here is the page order. ServerWizard's own pages are added after page 3, and page
	 * 1's legacy jump lands on the first of them.
	 */
	@Override
	public void addPages() {
		this.addPage(page1ReverseMode);
		this.addPage(page2StandardAttributes);
		this.addPage(page3CustomSelection);
		super.addPages();
	}

	/**
	 * The order matters: the node is stored first, then the controller receives the bean and node.
	 * The path type is preset to FILE before parseUrl runs, so the pages and the URL push never
	 * see a null path type from the start.
	 */
	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		controler.setBean(bean);
		controler.setNode(node);
		bean.setPathType(ExcelWizardBean.PATH_TYPE.FILE);		
		controler.parseUrl();
	}

}
