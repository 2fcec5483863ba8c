/*
 * A wizard page that edits the JWS definition held by the linker's bean and can turn it into a
 * compact token. Each text field writes its value straight into the bean on every change. fillData
 * copies the bean into the widgets once they exist. Selecting a signature in the list swaps the
 * bean's header maps into the two header tables. The inner NewHeaderDialog collects one header
 * name and value, reporting validation errors on this page. createControl must build every widget
 * before fillData runs, and the serialization-mode listener is wired and fired only after that.
 */
package com.zenriza.addons.jws;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.jws.JWSBean.JWSSignature;
import com.zenriza.ui.custom.out.common.properties.AbstractUnboundedControl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class JWSPage extends WizardPage {
  /**
   * Modal dialog that asks for one header name and value; it is used both for adding a header and,
   * when values is given, for editing one.
   */
  class NewHeaderDialog extends Dialog {

    Combo label;

    Combo value;

    /**
     * Carries the prefill in (index 0 is the name, index 1 the value) and the result out after OK;
     * it stays null for a fresh add that is cancelled.
     */
    String[] values = null;

    /**
     * Header names the dialog refuses: callers pass an empty list when adding and the other keys
     * of the map when editing.
     */
    Collection<String> existingHeaders;

    /**
     * Besides storing the names to reject, this sets the enclosing wizard page's title.
     */
    protected NewHeaderDialog(Shell parentShell, Collection<String> existingHeaders) {
      super(parentShell);

      this.existingHeaders = existingHeaders;

      JWSPage.this.setTitle(Messages.JWSPage_0);
    }

    /**
     * Edit variant; createDialogArea reads the two given strings to prefill the combos.
     */
    protected NewHeaderDialog(Shell parentShell, Collection<String> existingHeaders, String[] values) {
      this(parentShell, existingHeaders);

      this.values = values;
    }

    @Override
    protected void okPressed() {

      // The combo texts are copied here, before super.okPressed closes the dialog and disposes the
      // widgets; callers read values only after open returns OK.
      values = new String[] { label.getText(), value.getText() };

      super.okPressed();
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
      super.createButtonsForButtonBar(parent);
      // The OK button exists only after the super call, so the initial enable state, including for
      // a prefilled dialog, is decided here.
      updateButtons();
    }

    @Override
    public boolean close() {
      // updateButtons writes its messages onto the wizard page, so they are cleared here whether
      // the dialog ends with OK or Cancel.
      JWSPage.this.setErrorMessage(null);
      return super.close();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      Composite main = new Composite(parent, SWT.NONE);
      main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      main.setLayout(new GridLayout(2, false));

      Label l = new Label(main, SWT.NONE);
      l.setLayoutData(new GridData());
      l.setText(Messages.JWSPage_1);

      label = new Combo(main, SWT.BORDER);
      label.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

      // These are suggestions only; the combo is not read-only, so any typed name is accepted too.
      label.setItems(new String[] {"alg", "jku", "jwk", "kid", "x5u", "x5c", "x5t", "x5t#S256", "typ", "cty", "crit"});

      label.addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          // Only "alg" has a known value list, the algorithm names; any other name empties the
          // value suggestions.
          if (label.getText().equals("alg")) {
            value.setItems(JWSTokenGenerator.Algorithm.stringValues());
          } else {
            value.setItems(new String[] {});
          }
        }
      });

      l = new Label(main, SWT.NONE);
      l.setLayoutData(new GridData());
      l.setText(Messages.JWSPage_14);

      value = new Combo(main, SWT.BORDER);
      value.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

      ModifyListener listener = new ModifyListener() {
        @Override
        public void modifyText(ModifyEvent e) {
          updateButtons();
        }
      };

      if (values != null) {
        label.setText(values[0]);
        // Fires the selection handler by hand so an "alg" header being edited gets its algorithm
        // list before the value's text is set on the next line.
        label.notifyListeners(SWT.Selection, new Event());

        value.setText(values[1]);
      }

      // The modify listeners are added only after the prefill. JFace creates the dialog area
      // before the button bar, so calling updateButtons during the prefill would find no OK button
      // yet; createButtonsForButtonBar runs it once the button exists.
      label.addModifyListener(listener);
      value.addModifyListener(listener);

      return main;
    }

    /**
     * OK is enabled only when the name is non-empty and not among existingHeaders, and the value
     * is non-empty. The error text is shown on the enclosing wizard page until the dialog closes.
     */
    private void updateButtons() {
      String header = label.getText();
      String value = this.value.getText();
      // The name check comes first, so with both fields empty the name message is the one shown; a
      // null or empty name, or one already in existingHeaders, disables OK.
      if (header == null || existingHeaders.contains(header) || header.isEmpty()) {
        getButton(IDialogConstants.OK_ID).setEnabled(false);
        JWSPage.this.setErrorMessage(Messages.JWSPage_15);
      } else {

        if (value == null || value.isEmpty()) {
          getButton(IDialogConstants.OK_ID).setEnabled(false);
          JWSPage.this.setErrorMessage(Messages.JWSPage_16);
        } else {

          JWSPage.this.setErrorMessage(null);
          getButton(IDialogConstants.OK_ID).setEnabled(true);
        }
      }
    }
  }

  private Text name;

  private Text payload;

  private Text signatureOutput;

  private Text secret;

  /**
   * Its input is the bean's own signature list, so adding to or removing from that list and
   * calling refresh is enough to update it.
   */
  private TableViewer signatureViewer;

  /**
   * Input is the key set of the selected signature's protected header map, so each row element is
   * a header name.
   */
  private TableViewer protectedHeaderViewer;

  private TableViewer unprotectedHeaderViewer;

  private Combo serializationMode;

  /**
   * Every listener calls linker.getBean() when it fires instead of caching the bean, so edits
   * always land on the bean the linker holds at that moment.
   */
  private JWSLinker linker;

  public JWSPage(String pageName, JWSLinker linker) {
    super(pageName);

    this.linker = linker;
  }

  /**
   * Widgets are built top to bottom in a two-column grid; signature and header actions read the
   * current signatureViewer selection when they run.
   */
  public void createControl(Composite parent) {
    Composite main = new Composite(parent, SWT.NONE);
    main.setLayout(new GridLayout(2, false));

    Label l = new Label(main, SWT.NONE);
    l.setText(Messages.JWSPage_17);
    l.setLayoutData(new GridData());

    name = new Text(main, SWT.BORDER);
    name.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    name.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Keeps the bean's name in step on each keystroke; the same happens for payload, secret
        // and the output token below.
        linker.getBean().name = name.getText();
      }
    });

    l = new Label(main, SWT.NONE);
    l.setText(Messages.JWSPage_18);
    l.setLayoutData(new GridData());

    // Items are listed in the same order as the enum constants, because fillData selects by
    // ordinal and the mode listener maps the selection index back through values().
    serializationMode = new Combo(main, SWT.READ_ONLY);
    serializationMode.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
    serializationMode
        .setItems(new String[] { JWSTokenGenerator.SerializationMode.COMPACT.name(), JWSTokenGenerator.SerializationMode.JSON.name() });

    l = new Label(main, SWT.NONE);
    l.setText(Messages.JWSPage_19);
    l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

    payload = new Text(main, SWT.BORDER | SWT.MULTI | SWT.WRAP);
    payload.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    payload.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        linker.getBean().payload = payload.getText();
      }

    });

    ((GridData) payload.getLayoutData()).heightHint = 75;

    l = new Label(main, SWT.NONE);
    l.setText(Messages.JWSPage_20);
    l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

    // PASSWORD masks the typed key material in this multi-line field.
    secret = new Text(main, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.PASSWORD);
    secret.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    secret.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        linker.getBean().secret = secret.getText();
      }

    });

    ((GridData) secret.getLayoutData()).heightHint = 75;

    Group signatureComposite = new Group(main, SWT.NONE);
    signatureComposite.setText(Messages.JWSPage_21);
    signatureComposite.setLayout(new GridLayout(2, true));
    // Spans both columns of the main grid so that the signature list and its header details sit
    // side by side underneath.
    signatureComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

    ((GridData) signatureComposite.getLayoutData()).heightHint = 300;

    ToolBar tb = new ToolBar(signatureComposite, SWT.FLAT | SWT.HORIZONTAL);
    tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

    ToolItem it = new ToolItem(tb, SWT.PUSH);
    it.setToolTipText(Messages.JWSPage_22);
    it.setImage(AbstractUnboundedControl.addIcon);
    it.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {

        // In COMPACT mode only one signature is allowed: if one already exists, an information box
        // is shown and no new signature is added.
        if (linker.getBean().getSerializationMode() == JWSTokenGenerator.SerializationMode.COMPACT
            && !linker.getBean().getSignatures().isEmpty()) {
          MessageDialog.openInformation(getShell(), Messages.JWSPage_23, Messages.JWSPage_24);

          return;
        }

        InputDialog d = new InputDialog(getWizard().getContainer().getShell(), Messages.JWSPage_25, Messages.JWSPage_26, Messages.JWSPage_27,
            new IInputValidator() {
              @Override
              public String isValid(String newText) {
                // Rejects a name that equals an existing signature's name, e.g. adding "sig1" when
                // a "sig1" exists shows the duplicate message and keeps OK disabled.
                for (JWSSignature s : linker.getBean().signatures) {
                  if (s.signatureName.equals(newText)) {
                    return Messages.JWSPage_28;
                  }
                }

                return null;
              }
            });
        if (d.open() == Dialog.OK) {
          JWSSignature s = new JWSSignature(d.getValue());
          // Each new signature starts with an alg protected header of HS256, so it can be
          // generated without further editing.
          s.protectedHeaders.put("alg", JWSTokenGenerator.Algorithm.HS256.name());

          linker.getBean().signatures.add(s);

          signatureViewer.refresh();
          // Selecting the new last element fires the selection listener, which enables the header
          // toolbars and loads the new signature's headers.
          signatureViewer.setSelection(new StructuredSelection(linker.getBean().signatures.get(linker.getBean().signatures.size() - 1)));
        }
      }
    });

    it = new ToolItem(tb, SWT.PUSH);
    it.setToolTipText(Messages.JWSPage_30);
    it.setImage(AbstractUnboundedControl.delIcon);
    it.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Deletes every selected signature, not only the first one.
        linker.getBean().signatures.removeAll(((IStructuredSelection) signatureViewer.getSelection()).toList());

        signatureViewer.refresh();
      }
    });

    signatureViewer = new TableViewer(signatureComposite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    signatureViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    signatureViewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        return ((JWSSignature) element).getSignatureName();
      }
    });
    signatureViewer.setContentProvider(new ArrayContentProvider());

    Composite detailC = new Composite(signatureComposite, SWT.NONE);
    detailC.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
    detailC.setLayout(new GridLayout());

    Group g = new Group(detailC, SWT.NONE);
    g.setText(Messages.JWSPage_31);
    g.setLayout(new GridLayout());
    g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    tb = new ToolBar(g, SWT.FLAT | SWT.HORIZONTAL);
    tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    ToolItem add = new ToolItem(tb, SWT.PUSH);
    // Header buttons start disabled; the signature selection listener enables them once a
    // signature is selected.
    add.setEnabled(false);
    add.setToolTipText(Messages.JWSPage_32);
    add.setImage(AbstractUnboundedControl.addIcon);
    add.addSelectionListener(new SelectionAdapter() {
      @Override
      @SuppressWarnings("unchecked")
      public void widgetSelected(SelectionEvent e) {
        // With no names to reject, entering an existing name just replaces that header's value
        // through put.
        NewHeaderDialog d = new NewHeaderDialog(getWizard().getContainer().getShell(), Collections.EMPTY_LIST);
        if (d.open() == Dialog.OK) {
          String[] v = d.values;

          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders.put(v[0], v[1]);

          protectedHeaderViewer.refresh();
        }
      }
    });

    final ToolItem del = new ToolItem(tb, SWT.PUSH);
    del.setEnabled(false);
    del.setToolTipText(Messages.JWSPage_33);
    del.setImage(AbstractUnboundedControl.delIcon);
    del.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // Returns early so nothing is touched when no header row is selected.
        if (protectedHeaderViewer.getSelection().isEmpty()) {
          return;
        }

        for (Object o : ((IStructuredSelection) protectedHeaderViewer.getSelection()).toList()) {
          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders.remove(o);
        }

        protectedHeaderViewer.refresh();
      }
    });

    protectedHeaderViewer = new TableViewer(g, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    protectedHeaderViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // The default sorter orders rows by their label text, which is the header name.
    protectedHeaderViewer.setSorter(new ViewerSorter());
    protectedHeaderViewer.setContentProvider(new ArrayContentProvider());
    protectedHeaderViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      @SuppressWarnings("unchecked")
      public void doubleClick(DoubleClickEvent event) {
        // A copy is made so the edited key can be left out of the reject list without changing the
        // real map; e.g. with alg and kid, editing kid rejects only alg.
        Map<String, String> cur = new HashMap<String, String>(((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection())
            .getFirstElement()).protectedHeaders);
        cur.remove(((IStructuredSelection) event.getSelection()).getFirstElement());

        // Prefills the dialog with the clicked name and its current value taken from the selected
        // signature.
        NewHeaderDialog d = new NewHeaderDialog(getWizard().getContainer().getShell(), cur.keySet(),
            new String[] { (String) ((IStructuredSelection) event.getSelection()).getFirstElement(),
                ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders
                    .get(((IStructuredSelection) event.getSelection()).getFirstElement()) });
        // Renaming a header removes the old key before the new one is put.
        if (d.open() == Dialog.OK) {
          String[] v = d.values;

          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders.remove(((IStructuredSelection) event.getSelection()).getFirstElement());
          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders.put(v[0], v[1]);

          protectedHeaderViewer.refresh();
        }
      }
    });

    // Rows are the header names themselves, so the first column shows the element as it is.
    TableViewerColumn col = new TableViewerColumn(protectedHeaderViewer, SWT.NONE);
    col.getColumn().setText(Messages.JWSPage_34);
    col.getColumn().setWidth(150);
    col.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return (String) element;
      }
    });

    col = new TableViewerColumn(protectedHeaderViewer, SWT.NONE);
    col.getColumn().setText(Messages.JWSPage_35);
    col.getColumn().setWidth(150);
    col.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        // Looks the value up in the currently selected signature's map, using the row's name as
        // the key.
        return ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).protectedHeaders.get(element);
      }
    });

    final Group g2 = new Group(detailC, SWT.NONE);
    g2.setText(Messages.JWSPage_36);
    g2.setLayout(new GridLayout());
    // Unprotected headers start hidden and are excluded from layout so they take no space; the
    // mode listener shows them for JSON.
    g2.setVisible(false);
    g2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    ((GridData) g2.getLayoutData()).exclude = true;

    tb = new ToolBar(g2, SWT.FLAT | SWT.HORIZONTAL);
    tb.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

    final ToolItem add2 = new ToolItem(tb, SWT.PUSH);
    add2.setToolTipText(Messages.JWSPage_37);
    add2.setImage(AbstractUnboundedControl.addIcon);
    add2.addSelectionListener(new SelectionAdapter() {
      @Override
      @SuppressWarnings("unchecked")
      public void widgetSelected(SelectionEvent e) {
        NewHeaderDialog d = new NewHeaderDialog(getWizard().getContainer().getShell(), Collections.EMPTY_LIST);
        if (d.open() == Dialog.OK) {
          String[] v = d.values;

          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders.put(v[0], v[1]);

          unprotectedHeaderViewer.refresh();
        }
      }
    });

    final ToolItem del2 = new ToolItem(tb, SWT.PUSH);
    del2.setToolTipText(Messages.JWSPage_38);
    del2.setImage(AbstractUnboundedControl.delIcon);
    del2.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (unprotectedHeaderViewer.getSelection().isEmpty()) {
          return;
        }

        for (Object o : ((IStructuredSelection) unprotectedHeaderViewer.getSelection()).toList()) {
          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders.remove(o);
        }

        unprotectedHeaderViewer.refresh();
      }
    });

    // Clearing the selection disables all four header buttons and empties both tables; a selection
    // enables them and binds both tables to that signature's headers.
    signatureViewer.addSelectionChangedListener(new ISelectionChangedListener() {
      @SuppressWarnings("unchecked")
      @Override
      public void selectionChanged(SelectionChangedEvent event) {
        if (event.getSelection().isEmpty()) {
          del.setEnabled(false);
          add.setEnabled(false);

          del2.setEnabled(false);
          add2.setEnabled(false);

          unprotectedHeaderViewer.setInput(Collections.EMPTY_LIST);
          protectedHeaderViewer.setInput(Collections.EMPTY_LIST);
        } else {
          del.setEnabled(true);
          add.setEnabled(true);

          del2.setEnabled(true);
          add2.setEnabled(true);

          // keySet is a view backed by the map (per the Map contract), so later put and remove
          // calls followed by refresh show up without setting a new input.
          protectedHeaderViewer.setInput(((JWSSignature) ((IStructuredSelection) event.getSelection()).getFirstElement())
              .getProtectedHeaders().keySet());
          unprotectedHeaderViewer.setInput(((JWSSignature) ((IStructuredSelection) event.getSelection()).getFirstElement())
              .getUnprotectedHeaders().keySet());
        }
      }
    });

    unprotectedHeaderViewer = new TableViewer(g2, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
    unprotectedHeaderViewer.getTable().setHeaderVisible(true);
    unprotectedHeaderViewer.getTable().setLinesVisible(true);
    unprotectedHeaderViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    unprotectedHeaderViewer.setSorter(new ViewerSorter());
    unprotectedHeaderViewer.setContentProvider(new ArrayContentProvider());
    unprotectedHeaderViewer.addDoubleClickListener(new IDoubleClickListener() {

      @Override
      @SuppressWarnings("unchecked")
      public void doubleClick(DoubleClickEvent event) {
        Map<String, String> cur = new HashMap<String, String>(((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection())
            .getFirstElement()).unprotectedHeaders);
        cur.remove(((IStructuredSelection) event.getSelection()).getFirstElement());

        NewHeaderDialog d = new NewHeaderDialog(getWizard().getContainer().getShell(), cur.keySet(),
            new String[] { (String) ((IStructuredSelection) event.getSelection()).getFirstElement(),
                ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders
                    .get(((IStructuredSelection) event.getSelection()).getFirstElement()) });
        if (d.open() == Dialog.OK) {
          String[] v = d.values;

          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders.remove(((IStructuredSelection) event.getSelection()).getFirstElement());
          ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders.put(v[0], v[1]);

          unprotectedHeaderViewer.refresh();
        }
      }
    });

    col = new TableViewerColumn(unprotectedHeaderViewer, SWT.NONE);
    col.getColumn().setText(Messages.JWSPage_39);
    col.getColumn().setWidth(150);
    // The plain provider shows the element's toString, which is the header name.
    col.setLabelProvider(new ColumnLabelProvider());

    col = new TableViewerColumn(unprotectedHeaderViewer, SWT.NONE);
    col.getColumn().setText(Messages.JWSPage_40);
    col.getColumn().setWidth(150);
    col.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        return ((JWSSignature) ((IStructuredSelection) signatureViewer.getSelection()).getFirstElement()).unprotectedHeaders
            .get(element);
      }
    });

    Group output = new Group(main, SWT.NONE);
    output.setText(Messages.JWSPage_41);
    output.setLayout(new GridLayout(2, false));
    output.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

    Button b = new Button(output, SWT.PUSH);
    b.setText(Messages.JWSPage_42);
    b.setLayoutData(new GridData());
    b.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        JWSTokenGenerator gen = new JWSTokenGenerator();
        try {
          String token = null;
          // COMPACT signs with the first signature's protected headers only; JSON raises an
          // exception whose message is shown in the error box.
          switch (linker.getBean().getSerializationMode()) {
            case COMPACT:
              // With no signature, get(0) throws; the catch below reports it like any other
              // failure.
              token = gen.generateCompactToken(linker.getBean().getPayload(), linker.getBean().getSignatures().get(0).protectedHeaders,
                  linker.getBean().getSecret());
              break;
            case JSON:
              throw new Exception(Messages.JWSPage_43);
            default:
              break;
          }

          // Setting the text also fires the output's modify listener, which writes the same token
          // into the bean again.
          signatureOutput.setText(token);
          linker.getBean().token = token;
        } catch (Exception ex) {
          // Every failure, including the JSON case, is shown with its message appended to the
          // fixed error text.
          MessageDialog.openError(getShell(), Messages.JWSPage_44, Messages.JWSPage_45 + ex.getMessage());
        }
      }
    });

    // Empty label fills the second grid cell of the row, so the output text starts on its own row
    // under the button.
    l = new Label(output, SWT.NONE);
    l.setLayoutData(new GridData());

    signatureOutput = new Text(output, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
    signatureOutput.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    signatureOutput.addModifyListener(new ModifyListener() {
      @Override
      public void modifyText(ModifyEvent e) {
        // Keeps manual edits of the shown token in the bean, not just generated ones.
        linker.getBean().token = signatureOutput.getText();
      }
    });

    ((GridData) signatureOutput.getLayoutData()).heightHint = 100;

    setControl(main);

    // Runs after every widget exists, because it fills the text fields, the mode combo and the
    // signature list.
    fillData();

    /** Connect listeners */

    serializationMode.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The selection index is taken as the enum ordinal: index 0 gives COMPACT and index 1
        // gives JSON.
        linker.getBean().setSerializationMode(JWSTokenGenerator.SerializationMode.values()[serializationMode.getSelectionIndex()]);

        if (linker.getBean().getSerializationMode() == JWSTokenGenerator.SerializationMode.COMPACT) {
          g2.setVisible(false);

          ((GridData) g2.getLayoutData()).exclude = true;

          // Re-laying out the parent is needed for the exclude flag change to move the other
          // widgets.
          g2.getParent().layout(true);
        } else {
          g2.setVisible(true);

          ((GridData) g2.getLayoutData()).exclude = false;

          g2.getParent().layout(true);
        }
      }
    });
    // Applies the mode read from the bean, so a JSON bean opens with its unprotected headers.
    serializationMode.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * Copies the bean into the widgets; the text setters also fire their modify listeners, which
   * write the same values back into the bean.
   */
  private void fillData() {
    name.setText(linker.getBean().name);
    // select does not fire selection events, so the mode is applied afterwards by createControl's
    // notifyListeners call.
    serializationMode.select(linker.getBean().serializationMode.ordinal());

    payload.setText(linker.getBean().getPayload());
    signatureViewer.setInput(linker.getBean().getSignatures());

    secret.setText(linker.getBean().secret);
    signatureOutput.setText(linker.getBean().token);
  }
}
