package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.oauth1.wizard.Oauth1Bean.ParameterBean;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;

import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Table editor for a list of name/value parameters owned by the caller. Edits, additions and
 * removals change that list in place. createControl must run before setInput, since setInput uses
 * the viewer.
 */
public class ParameterControl {


  private ToolItem add;
  private ToolItem del;
  private TableViewer viewer;

  /**
   * One instance per column; isName decides whether the name or the value field is read and
   * written.
   */
  private class EditSupport extends EditingSupport{

    boolean isName = false;
    TextCellEditor editor;
    public EditSupport(ColumnViewer viewer, boolean isName) {
      super(viewer);
      this.isName = isName;
      // Each column keeps a single text editor, created on the viewer's table and reused for every
      // row.
      editor = new TextCellEditor(((TableViewer) viewer).getTable());
    }

    @Override
    protected CellEditor getCellEditor(Object element) {
      return editor;
    }

    @Override
    protected boolean canEdit(Object element) {
      return true;
    }

    @Override
    protected Object getValue(Object element) {
      if(isName) {
        return ((ParameterBean) element).name; 
      }
      else {
        return ((ParameterBean) element).value;
      }
    }

    @Override
    protected void setValue(Object element, Object value) {
      if(isName) {
        ((ParameterBean) element).name = (String) value;
      }
      else {
        ((ParameterBean)element).value = (String)value; 
      }
      // Refreshes only the edited row so the label shows the new text.
      getViewer().update(element, null); 
    }

  }

  public Composite createControl(Composite parent){

    Composite main = new Composite(parent, SWT.NONE); 
    main.setLayout(new GridLayout()); 
    ((GridLayout)main.getLayout()).marginHeight = 0; 
    ((GridLayout)main.getLayout()).marginWidth = 0;     

    Label l = new Label(main, SWT.NONE); 
    l.setText(Messages.ParameterControl_0); 

    ToolBar   tb = new ToolBar(main, SWT.HORIZONTAL | SWT.FLAT); 

    createItems(tb); 

    Composite client = new Composite(main, SWT.NONE); 
    GridData gd = null;
    client.setLayoutData(gd = new GridData(GridData.FILL, GridData.FILL, true, true)); 
    gd.horizontalIndent = 0; 
    gd.verticalIndent = 0;

    TableColumnLayout layout = null;
    client.setLayout(layout=new TableColumnLayout());

    viewer = new TableViewer(client, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL | SWT.MULTI); 
    viewer.setContentProvider(new ArrayContentProvider()); 
    viewer.getTable().setHeaderVisible(true); 
    viewer.getTable().setLinesVisible(true); 

    viewer.addSelectionChangedListener(new ISelectionChangedListener() {

      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        // Delete is enabled only while at least one row is selected, matching its disabled initial
        // state.
        if(event.getSelection().isEmpty()) {
          del.setEnabled(false); 
        }
        else {
          del.setEnabled(true);
        }
      }
    });

    TableViewerColumn col = new TableViewerColumn(viewer, SWT.LEFT); 
    col.getColumn().setText(Messages.ParameterControl_1); 
    layout.setColumnData(col.getColumn(), new ColumnWeightData(50, true));
    col.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((ParameterBean) element).name;
      }
    });
    col.setEditingSupport(new EditSupport(viewer, true)); 

    col = new TableViewerColumn(viewer, SWT.LEFT); 
    col.getColumn().setText(Messages.ParameterControl_2); 
    layout.setColumnData(col.getColumn(), new ColumnWeightData(50, true));
    col.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((ParameterBean) element).value;
      }
    });
    col.setEditingSupport(new EditSupport(viewer, false)); 

    return main; 

  } 

  protected void createItems(ToolBar tb) {

    add = new ToolItem(tb, SWT.PUSH); 
    add.setToolTipText(Messages.ParameterControl_3); 
    add.setImage(AbstractUnboundedControl.addIcon); 
    add.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Appends an empty parameter directly to the caller's list. setInput must have been called
        // first, or input is null here.
        input.add(new ParameterBean()); 
        viewer.refresh();
      }
    });

    del = new ToolItem(tb, SWT.PUSH); 
    del.setImage(AbstractUnboundedControl.delIcon); 
    del.setToolTipText(Messages.ParameterControl_4);
    del.setEnabled(false);  
    del.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        IStructuredSelection ss = (IStructuredSelection)viewer.getSelection();
        // Removes each selected bean from the caller's list, matched by equals. The viewer is
        // refreshed once after all removals.
        for(Object p : ss.toList()) {
          input.remove(p); 
        }
        viewer.refresh();
      }
    });
  }

  private List<ParameterBean> input; 
  public void setInput(List<ParameterBean> parameters) {
    input = parameters; 
    viewer.setInput(input);
  } 

  /**
   * Returns the same list passed to setInput, with all edits applied, not a copy.
   */
  public List<ParameterBean> getParameters() {
    return input; 
  }
}
