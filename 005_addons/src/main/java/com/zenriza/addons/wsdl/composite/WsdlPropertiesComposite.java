/*
 * Builds a form that edits a WSDL metadata node, which a subclass supplies through getWsdl(). The
 * form holds a name, a URL path, a security type with a matching security node, two delete flags
 * and a button that runs an incremental reverse. The name and URL controls are registered with an
 * MdControlManager. Its modify events and the reverse button both report completeness through
 * handleIsComplete(isComplete()). The security type combo fills the node picker, and the picker's
 * selection enables the edit button; the create and edit buttons both open a level wizard and
 * refresh the picker when it ends with OK.
 */
package com.zenriza.addons.wsdl.composite;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.addons.wsdl.WsdlUtil;
import com.zenriza.addons.xml.XmlUtil;
import com.zenriza.addons.xml.XmlUtil.Reverser;
import com.zenriza.jdbc.editor.Activator;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.md.ui.editor.ui.MdControlManager.MdControlEvent;
import com.zenriza.md.ui.editor.ui.MdControlManager.MdControlListener;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.drarara.xdi.designer.core.services.IEvaluationConfigurationService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.Util;
import com.torrimex.md.provider.MdItemProviderAdapterFactory;
import com.torrimex.md.util.MdAttributeNativeEvaluator;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.Level;
import com.torrimex.tech.Tech;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Composite to edit a wsdl properties
 */
public abstract class WsdlPropertiesComposite extends Composite {

	/** The edit icon. */
	public static Image editIcon = Activator.imageDescriptorFromPlugin("com.zenriza.ui.text.editor", "/icons/SDIEditor16x16.png").createImage();

	/** The del icon. */
	public static Image delIcon = Activator.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/delete_obj.png").createImage();

	/** The add icon. */
	public static Image addIcon = Activator.imageDescriptorFromPlugin("org.eclipse.ui", "/icons/full/obj16/add_obj.png").createImage();

	/** The logger. */
	private final Logger logger = LogManager.getLogger(getClass());
	
	/** The security types. */
	private static final String[] SECURITY_TYPES = new String[] { "None", "Basic", "OAuth 1", "OAuth 2", "NTLM" };
	
	/** Static value for no security.*/
	private static final int NONE = 0;

	/** Static value for basic security.*/
	private static final int BASIC = 1;
	
	/** Static value for OAuth 1 security.*/
	private static final int OAUTH_1 = 2;
	
	/** Static value for OAuth 2 security.*/
	private static final int OAUTH_2 = 3;
	
	/** Static value for NTLM security.*/
	private static final int NTLM = 4;
	
	/** Sizing for the text field. */
	private static final int SIZING_TEXT_FIELD_WIDTH = 250;
	
	/** The md control manager. */
	private MdControlManager mcm;

    /** The name field. */
    private Text nameField;
    
    /** The xml path field. */
    private Text xmlPathField;

	/** The state of the delete unexistant element checkbox. */
	private boolean deleteUnexistantElementBoo;

	/** The state of the delete unexistant attribute checkbox. */
	private boolean deleteUnexistantAttributeBoo;

	/** The security type. */
	private Combo securityType;
	
	/** The security node picker. */
	private ComboViewer securityNodePicker;
	
	/** The security node picker create button. */
	private Button securityCreate;
	
	/** The security node picker edit button. */
	private Button editSecurity;

	/** The node produced by the last reverse. */
	public MdNode xmlReverseNode;

	/**
	 * Handle if composite is complete.
	 *
	 * @param isComplete the is complete
	 */
	public abstract void handleIsComplete(boolean isComplete);

	/**
	 * Handle an error message.
	 *
	 * @param message the message
	 */
	public abstract void handleErrorMessage(String message);
	
	/**
	 * Instantiates a new wsdl properties composite.
	 *
	 * @param parent the parent
	 * @param style the style
	 */
	public WsdlPropertiesComposite(final Composite parent, final int style) {
		// Because this constructor calls getWsdl(), a subclass's implementation runs before that
		// subclass's own field initializers, so it must return the node without relying on them.
		super(parent, style);
		Composite mainComp = this;
		GridLayout gridLayout = new GridLayout();
		mainComp.setLayout(gridLayout);
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));
		mainComp.setFont(parent.getFont());
        
        // Four-column grid: each label takes one cell and its editor spans the other three, so a
        // label and its field share a row.
        Composite nameGroup = new Composite(mainComp, SWT.NONE);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 4;
        gridLayout.marginWidth = 10;
		nameGroup.setLayout(gridLayout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameGroup.setLayoutData(data);

        // The manager must exist before the addControl calls below, and mcm.init() runs only after
        // every control has been registered.
        this.mcm = new MdControlManager();
		Label nameLabel = new Label(nameGroup, SWT.WRAP);
		nameLabel.setText("Name");
		this.nameField = new Text(nameGroup, SWT.BORDER);
		// Validation runs on key release and reports through handleErrorMessage; a null message
		// clears the error.
		this.nameField.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				if (nameField.getText() != null) {
					// The name must start with a letter and then hold only letters and digits; for
					// example "Svc1" clears the error, while "1Svc" or "my-svc" reports
					// WsdlPropertiesComposite_1.
					if(nameField.getText().matches("[A-Za-z][A-Za-z0-9]*")) {
						handleErrorMessage(null);
					}
					else {
						handleErrorMessage(Messages.WsdlPropertiesComposite_1);
					}
				}

				// For empty text the pattern above fails first, so WsdlPropertiesComposite_1 is
				// sent and then replaced by WsdlPropertiesComposite_2, which is the message left
				// showing.
				if(nameField.getText() == null || nameField.getText().isEmpty()){
					handleErrorMessage(Messages.WsdlPropertiesComposite_2);
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Nothing happen here
			}
		});
		
		// The name field is registered with no attribute name, unlike the two URL controls below,
		// which are bound under "url".
		this.mcm.addControl(this.nameField, getWsdl(), null, 3, true, false);
		
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 3;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		this.nameField.setLayoutData(data);
		
		Label xmlLabel = new Label(nameGroup, SWT.WRAP);
		// No text is set on this label here; it is registered with the manager under "url" at
		// index 0, and the path field at index 1.
		this.mcm.addControl(xmlLabel, getWsdl(), "url", 0, true, false);
		
		this.xmlPathField = new Text(nameGroup, SWT.BORDER);
		this.mcm.addControl(this.xmlPathField, getWsdl(), "url", 1, true, true);
		
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 3;
        data.widthHint = SIZING_TEXT_FIELD_WIDTH;
        this.xmlPathField.setLayoutData(data);

        // The security group spans all four columns, so it gets a row of its own between the URL
        // field and the checkboxes.
        createSecurityControl(nameGroup);

		// delete checkboxes
        final Button deleteUnexistantElement = new Button(nameGroup, SWT.CHECK);
		// Each checkbox spans three of the four columns; the next control that spans three cannot
		// fit in the one remaining cell, so each checkbox and the reverse button start a new row.
		data = new GridData();
		data.horizontalSpan = 3;
		deleteUnexistantElement.setLayoutData(data);
		deleteUnexistantElement.setText(Messages.WsdlPropertiesComposite_5);
		// Both delete flags start false on every new composite, and the checkbox selection is set
		// from the field so the two match.
		this.deleteUnexistantElementBoo = false;
		deleteUnexistantElement.setSelection(deleteUnexistantElementBoo);

		deleteUnexistantElement.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteUnexistantElementBoo = deleteUnexistantElement.getSelection();
				
			}
		});
		

		final Button deleteUnexistantAttribute = new Button(nameGroup, SWT.CHECK);
		data = new GridData();
		data.horizontalSpan = 3;
		deleteUnexistantAttribute.setLayoutData(data);
		deleteUnexistantAttribute.setText(Messages.WsdlPropertiesComposite_6);
		this.deleteUnexistantAttributeBoo = false;
		deleteUnexistantAttribute.setSelection(this.deleteUnexistantAttributeBoo);

		deleteUnexistantAttribute.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteUnexistantAttributeBoo = deleteUnexistantAttribute.getSelection();
				
			}
		});
		

        // reverse
		final Button reverse = new Button(nameGroup, SWT.NONE);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		reverse.setLayoutData(data);
		reverse.setText(Messages.WsdlPropertiesComposite_7);
		
		// The reverser is handed to XmlUtil.incrementalReverse. When it runs, it reads the current
		// picker and URL field rather than values captured when the button was pressed.
		final Reverser reverser = new Reverser() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public MdNode reverse(IProgressMonitor monitor) throws Exception {
				
				MdNode securityNode = null;
				// A security node is used only when the picker combo is enabled and something is
				// selected; with type None the combo is disabled, so any leftover selection is
				// ignored.
				if(securityNodePicker.getControl().isEnabled() && !securityNodePicker.getSelection().isEmpty()) {
					securityNode = (MdNode) ((IStructuredSelection) securityNodePicker.getSelection()).getFirstElement();
				}
				// The URL text is first evaluated as an expression against the WSDL node, and the
				// result is passed to WsdlUtil.reverse with that node, the optional security node
				// and the progress monitor.
				xmlReverseNode = WsdlUtil.reverse(MdAttributeNativeEvaluator.evaluate(xmlPathField.getText(), getWsdl(), null), null, getWsdl(), securityNode, monitor);
				// The result is kept in the public field so the owner of this composite can read
				// the last reversed node after the dialog work is done.
				return xmlReverseNode;
			}
		};

		reverse.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent event) {
				// A fresh list is built on each click. It names the element and attribute
				// settings, as well as the port proxy, credential, key store, trust store and wsse
				// settings, by their attribute ids, and it is passed with the two delete flags to
				// the incremental reverse.
				List<String> excludeAttributeToUpdate = new ArrayList<>();
				excludeAttributeToUpdate.add("com.torrimex.xml.element.size"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.element.precision"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.element.alternateName"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.element.prefixQualification"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.element.cdata"); //$NON-NLS-1$

				excludeAttributeToUpdate.add("com.torrimex.xml.attribute.size"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.attribute.precision"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.attribute.alternateName"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.xml.attribute.prefixQualification"); //$NON-NLS-1$

				
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.proxyHost"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.proxyPort"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.proxyUser"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.proxyPassword"); //$NON-NLS-1$


				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.user"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.password"); //$NON-NLS-1$

				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.keyStore"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.keyStoreType"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.keyStorePassword"); //$NON-NLS-1$

				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.trustStore"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.trustStoreType"); //$NON-NLS-1$
				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.trustStorePassword"); //$NON-NLS-1$

				excludeAttributeToUpdate.add("com.torrimex.wsdl.port.wsse"); //$NON-NLS-1$
				// The delete flags come from the checkboxes' selection listeners, which a
				// toggle with the mouse or the keyboard fires.
				XmlUtil.incrementalReverse(getShell(), xmlPathField.getText(), reverser,
						(DocumentRoot) getWsdl().eContainer(), deleteUnexistantAttributeBoo,
						deleteUnexistantElementBoo, excludeAttributeToUpdate, false);
				// Completeness is checked again after the reverse, because the reverse may have
				// changed the edited model.
				handleIsComplete(isComplete());
				
			}

		});
		
		// labels
        Composite labelGroup = new Composite(mainComp, SWT.NONE);
        // The label area uses a one-column grid, so the two message labels stack vertically under
        // the form.
        gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
		labelGroup.setLayout(gridLayout);

		nameLabel = new Label(labelGroup, SWT.WRAP);
		nameLabel.setText(Messages.WsdlPropertiesComposite_3);

		Label descriptionLabel = new Label(labelGroup, SWT.WRAP);
		descriptionLabel.setText(Messages.WsdlPropertiesComposite_4);

		// bind properties
		this.mcm.init();
		// Every value change made through a registered control re-evaluates completeness. This
		// listener is added after init().
		this.mcm.addListener(new MdControlListener() {
			@Override
			public void modifyValue(MdControlEvent event) {
				handleIsComplete(isComplete());
			}
		});
	}
	
	/**
	 * Create the security part.
	 *
	 * @param parent the parent composite.
	 */
	private void createSecurityControl(Composite parent) {
		// The group spans the full four-column row of its parent and uses its own four-column grid
		// for a label, the picker and the two buttons.
		Group main = new Group(parent, SWT.NONE);
		main.setText(Messages.WsdlPropertiesComposite_15);
		main.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 4, 1));
		GridLayout gl = null;
		main.setLayout(gl = new GridLayout(4, false));
		// The inner margins are zeroed so the group's controls line up with the fields outside it.
		gl.marginHeight = gl.marginWidth = 0;
		
		Label l = new Label(main, SWT.NONE);
		l.setText(Messages.WsdlPropertiesComposite_16);
		l.setLayoutData(new GridData());
		
		this.securityType = new Combo(main, SWT.READ_ONLY);
		this.securityType.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false, 3, 1));
		// The item order must match the index constants, because the listeners below switch on
		// getSelectionIndex(); for example "OAuth 2" is index 3, which is OAUTH_2.
		this.securityType.setItems(SECURITY_TYPES);
		// Starting at None matches the initial state of the picker and buttons, which are all
		// created disabled.
		this.securityType.select(NONE);
		this.securityType.addSelectionListener(new SelectionAdapter() {
		    /** {@inheritDoc} */
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Index 0 is NONE. Picking it disables the picker and the create button and empties
                // the picker; the reverser also checks that the combo is enabled before it uses
                // any selected node.
                securityNodePicker.getCombo().setEnabled(WsdlPropertiesComposite.this.securityType.getSelectionIndex() != NONE);
                securityCreate.setEnabled(WsdlPropertiesComposite.this.securityType.getSelectionIndex() != NONE);
                // Each type loads the WSDL's nodes for its code; for example, picking "Basic"
                // (index 1) fills the picker with the nodes found under
                // "com.torrimex.wsdl.basicauth".
                switch (WsdlPropertiesComposite.this.securityType.getSelectionIndex()) {
                    case NONE:
                        WsdlPropertiesComposite.this.securityNodePicker.setInput(null);
                        break;
                    case BASIC:
                        WsdlPropertiesComposite.this.securityNodePicker.setInput(getSecurityNodes("com.torrimex.wsdl.basicauth"));
                        break;
                    case OAUTH_1:  
                        WsdlPropertiesComposite.this.securityNodePicker.setInput(getSecurityNodes("com.torrimex.wsdl.oauth"));
                        break;
                    case OAUTH_2:
                        WsdlPropertiesComposite.this.securityNodePicker.setInput(getSecurityNodes("com.torrimex.wsdl.oauth2"));
                        break;
                    case NTLM: 
                        WsdlPropertiesComposite.this.securityNodePicker.setInput(getSecurityNodes("com.torrimex.wsdl.ntlm"));
                        break;
                }
                
                // NONE leaves no input. Another type gives that type's list.
                Collection c = (Collection) WsdlPropertiesComposite.this.securityNodePicker.getInput();
                // no input when "None" is picked
                if (c == null || c.isEmpty()) {
                    editSecurity.setEnabled(false);
                }
                else {
                    // When the list is not empty, its first node is preselected so that the edit
                    // button and the reverser have a node without further input.
                    WsdlPropertiesComposite.this.securityNodePicker.setSelection(new StructuredSelection(c.iterator().next()));
                    editSecurity.setEnabled(true);
                }
            }
        });

		l = new Label(main, SWT.NONE);
		l.setText(Messages.WsdlPropertiesComposite_17);
		l.setLayoutData(new GridData());
		
		// The picker's input is a collection of MdNode objects. ArrayContentProvider turns the
		// collection into combo entries, and the EMF item provider supplies each entry's label.
		this.securityNodePicker = new ComboViewer(new Combo(main, SWT.READ_ONLY));
		this.securityNodePicker.setContentProvider(new ArrayContentProvider());
		this.securityNodePicker.setLabelProvider(new AdapterFactoryLabelProvider(new MdItemProviderAdapterFactory()));
		this.securityNodePicker.getCombo().setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
		// The picker starts disabled because the type combo starts at None.
		this.securityNodePicker.getCombo().setEnabled(false);

		this.securityCreate = new Button(main, SWT.PUSH);
		this.securityCreate.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
		this.securityCreate.setImage(addIcon);
		this.securityCreate.setEnabled(false);
		this.securityCreate.addSelectionListener(new SelectionAdapter() {
		    /** {@inheritDoc} */
            @Override
            public void widgetSelected(SelectionEvent e) {
                String securityNodeDefType = null;
                // The type-to-code mapping must stay the same as in the type combo's listener, or
                // a created node would not show up in the refreshed picker list.
                switch (WsdlPropertiesComposite.this.securityType.getSelectionIndex()) {
                    case BASIC:
                        securityNodeDefType = "com.torrimex.wsdl.basicauth";
                        break;
                    case OAUTH_1: 
                        securityNodeDefType = "com.torrimex.wsdl.oauth";
                        break;
                    case OAUTH_2: 
                        securityNodeDefType = "com.torrimex.wsdl.oauth2";
                        break;
                    case NTLM: 
                        securityNodeDefType = "com.torrimex.wsdl.ntlm";
                        break;
                    // None, or no selection at all, creates nothing.
                    default :
                        return;
                }
                if(securityNodeDefType == null) {
                    return;
                }
                
                // A new node of the chosen type is created and given the WSDL node as its
                // substitute container before it is shown in the wizard.
                MdNode node = MdFactoryHelper.createMdNode(securityNodeDefType);
                node.setSubstituteContainer(getWsdl());
                
                launchSecurityNodeWizard(node);
            }
        });

		this.editSecurity = new Button(main, SWT.PUSH );
		this.editSecurity.setLayoutData(new GridData(GridData.END, GridData.BEGINNING, false, false));
		this.editSecurity.setImage(editIcon);
		this.editSecurity.setEnabled(false);
		this.securityNodePicker.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // The edit button follows the picker: it is enabled exactly while a node is
                // selected.
                editSecurity.setEnabled(!event.getSelection().isEmpty());
            }
		});
		this.editSecurity.addSelectionListener(new SelectionAdapter() {
		    /** {@inheritDoc} */
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The edit button opens the wizard on the first selected node; this listener keeps
                // the button disabled when nothing is selected.
                MdNode node = (MdNode) ((IStructuredSelection)securityNodePicker.getSelection()).getFirstElement();
                launchSecurityNodeWizard(node);
            }
		});
	}

	
	/**
	 * Launch an all-purpose wizard for a security mdNode.
	 *
	 * @param securityNode The correct mdNode.
	 */
	private void launchSecurityNodeWizard(MdNode securityNode) {
	    String securityNodeDefType = securityNode.getDefType();
	    // The wizard level is looked up by the node's def type on the Tech object that contains
	    // the WSDL node's own level.
	    Level lv = ((Tech) getWsdl().getLevel().eContainer()).getLevel(securityNodeDefType);
	    MdWizard wizard = null;
        
	    if(lv != null) {
	        try {
                // A failure to retrieve the wizard is only logged; the wizard stays null and the
                // user gets the information dialog below.
                wizard = MdWizard.retrieveWizard(lv, new Util.ParameterWrapper[0]);
            } 
	        catch (Exception e1) {
	            logger.warn("Unable to retrieve wizard for level", e1);
            }
        }
        
        if(wizard != null) {
        	// The wizard gets the name of the current evaluation configuration from the injected
        	// service, along with the node to edit.
        	wizard.setConfiguration(E4InjectorHelper.getService(IEvaluationConfigurationService.class).getCurrentConfigurationName());
            wizard.setNode(securityNode);
            WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
            // The dialog is opened on the active workbench window's shell with a minimum page size
            // of 690 by 350.
            dialog.setMinimumPageSize(690, 350);
            if(dialog.open() == Window.OK) {
                // Only OK reloads the picker, using the edited node's def type, so a node created
                // or changed in the wizard appears in the list; Cancel leaves the list unchanged.
                securityNodePicker.setInput(getSecurityNodes(securityNodeDefType));
            }
        }
        else {
            // Shown when no level matches the def type or no wizard could be retrieved for it.
            MessageDialog.openInformation(getShell(), Messages.WsdlPropertiesComposite_18, Messages.WsdlPropertiesComposite_19);
        }
	}
	
	/**
	 * Return a MdNode list for a specific code.
	 *
	 * @param securityType the node code.
	 * @return the recovered nodes.
	 */
	private Collection<MdNode> getSecurityNodes(String securityType){
		// The nodes are copied into a new list, so the picker holds its own collection rather than
		// the one returned by getNodeByCode.
		return new ArrayList<>(getWsdl().getNodeByCode(securityType));
	}

    /**
     * Is the wizard complete.
     *
     * @return true if the name field is not empty.
     */
    public boolean isComplete() {
        // Only emptiness is checked here, not the name pattern; for example "1abc" counts as
        // complete even while the pattern error is shown.
        return !this.nameField.getText().isEmpty();
    }
	
    /**
     * Give the edited wsdl.
     *
     * @return the edited wsdl.
     */
    public abstract MdNode getWsdl();
    
}
