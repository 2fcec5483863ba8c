/*
 * Runs a three-page wizard that imports an HTTP REST description into a model node, either a new
 * node or an existing one. The first page picks a security node and a proxy node. The second page
 * takes the description's URL or a local file, plus a keystore and a trust store. Each page writes
 * its choices into the bean held by the WizardControler. Moving to the third page reverses the
 * description in a background task and builds a diff tree against the current node, which the user
 * then checks or unchecks. performFinish builds the resulting node according to the page the
 * wizard is finished from, then merges it with an IncrementalReverser. setNode must run before the
 * pages build their controls, because every page reads and writes through the controler that
 * setNode creates.
 */
package com.zenriza.addons.httprest.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.md.ui.editor.reverse.MdDiffBuilder;
import com.zenriza.md.ui.editor.reverse.MdDiffNode;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.DiffState;
import com.zenriza.md.ui.editor.reverse.MdDiffNodeUI.IVisitorHandler;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.IncrementalReverser.DefaulteverseMatchingStrategy;
import com.torrimex.md.custom.IncrementalReverser.IReverseMatchingStrategy;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory.Descriptor;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.IPageChangingListener;
import org.eclipse.jface.dialogs.PageChangingEvent;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

public class HttpRestWizard extends MdWizard
{

    /**
     * Kept so performFinish can compare them with the container's current page and choose how to
     * build the resulting node.
     */
    private SecurityPage securityPage;
    private ReversePage reversePage;
    private WizardPage selectivePage;

    /**
     * Created by setNode and shared by all pages; its bean is the only place the pages' choices
     * are stored between pages.
     */
    private WizardControler controler;
    /**
     * Assigned when the diff page builds its control. It stays null until then, and both the
     * page-changing listener and performFinish read it.
     */
    MdDiffNodeUI diffNodeUI;

    /**
     * One image shared by every help decoration on both pages; it stays null if loading fails.
     */
    public static Image helpImage = null;

    private static final Logger logger = LogManager.getLogger(HttpRestWizard.class);

    /**
     * Runs once when the class loads. A failure is only logged, so the wizard still opens without
     * the help icon.
     */
    static
    {
        try
        {
            helpImage = ImageDescriptor.createFromURL( new URL("platform:/plugin/org.eclipse.ui/icons/full/etool16/help_contents.png")).createImage();
        }
        catch(Exception ex)
        {
            logger.warn("Could not load help image", ex);
        }
    }
    /**
     * Second page: the source of the REST description and the stores used to authenticate when
     * fetching it.
     */
    private class ReversePage extends WizardPage
    {
        private Text url;
        private ComboViewer keystoreViewer;
        private ComboViewer trustStoreViewer;

        protected ReversePage()
        {
            super(Messages.HttpRestWizard_6);

            setTitle(getName());
        }

        /**
         * Completeness follows only the error message, which the URL modify listener and fillData
         * set from validateReverseURL. Any page without an error counts as complete.
         */
        public boolean isPageComplete() 
        {
            if(getErrorMessage() == null)
                return true;
            return false;
        }        
        /**
         * Lays out a two-column grid inside a scrolled composite. fillData runs last because it
         * sets the input and selection of viewers that must already exist.
         */
        public void createControl(Composite parent) 
        {
            ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);


            Composite main = new Composite(scrolled, SWT.NONE);
            main.setLayout(new GridLayout(2, false));
            main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            Label desc = new Label(main, SWT.WRAP);
            desc.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
            desc.setText(Messages.HttpRestWizard_7);

            Label l = new Label(main, SWT.NONE);
            l.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 2, 1));
            l.setText(Messages.HttpRestWizard_8);

            ControlDecoration deco = new ControlDecoration(l, SWT.RIGHT | SWT.CENTER);
            deco.setDescriptionText(Messages.HttpRestWizard_9);
            deco.setImage(helpImage);
            deco.setShowHover(true);
            deco.setShowOnlyOnFocus(false);

            url = new Text(main, SWT.BORDER);
            url.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            // Every edit, including the setText calls from fillData and the browse button, stores
            // the text in the bean, revalidates it, and refreshes the buttons so Next and Finish
            // follow the error state.
            url.addModifyListener(new ModifyListener(){
                public void modifyText(ModifyEvent e) {
                    controler.getBean().setReverseURL(url.getText());
                    setErrorMessage(controler.validateReverseURL());
                    getContainer().updateButtons();
                }
            });

            Button b = new Button(main, SWT.PUSH);
            b.setText("..."); //$NON-NLS-1$
            b.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    // The dialog opens in the folder derived from the URL currently stored in the
                    // bean.
                    String currentFilePath = controler.getBeanReverseURLFileFolderPath();
                    FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
                    fd.setFilterExtensions(new String[]{"*.json", "*.yaml", "*.yml", "*.txt", "*.*"});
                    fd.setFilterPath(currentFilePath);
                    String path = fd.open();

                    // A cancelled dialog returns null and leaves the URL unchanged.
                    if(path != null)
                    {
                        // Turns the chosen path into a file URI, so the field holds a URL like a
                        // typed one; for example, /tmp/api.yaml becomes file:/tmp/api.yaml.
                        String fileURI = new File(path).toURI().toString();

                        controler.setBeanReverseFileURL(fileURI);

                        // Also fires the modify listener, which stores the same text through
                        // setReverseURL and revalidates it.
                        url.setText(fileURI);
                    }
                }
            });
            
            // Authentification (keystore and trust store)
            
            Composite subMainComposite = new Composite(main, SWT.NONE);
            // This composite fills one cell of the two-column grid and stacks the store labels and
            // combos in a single column.
            subMainComposite.setLayout(new GridLayout(1, false));
            subMainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            
            l = new Label(subMainComposite, SWT.NONE);
            l.setLayoutData(new GridData());
            l.setText(Messages.HttpRestWizard_41);
            
            deco = new ControlDecoration(l, SWT.RIGHT | SWT.CENTER);
            deco.setDescriptionText(Messages.HttpRestWizard_10);
            deco.setImage(helpImage);
            deco.setShowHover(true);
            deco.setShowOnlyOnFocus(false);
            
            // The labels come from the globally registered EMF item providers; one factory serves
            // both store combos.
            ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(Descriptor.Registry.INSTANCE);
            
            keystoreViewer = new ComboViewer(subMainComposite, SWT.READ_ONLY);
            keystoreViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            keystoreViewer.setContentProvider(new ArrayContentProvider());
            keystoreViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
            keystoreViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    Object keystore = event.getStructuredSelection().getFirstElement();

                    // Any selection that is not an MdNode, including an empty one, clears the
                    // keystore in the bean.
                    if(keystore instanceof MdNode)
                    {
                        controler.getBean().setKeystoreMdNode((MdNode)keystore);
                    }
                    else
                    {
                        controler.getBean().setKeystoreMdNode(null);
                    }
                }
            });
            
            l = new Label(subMainComposite, SWT.NONE);
            l.setLayoutData(new GridData());
            l.setText(Messages.HttpRestWizard_42);
            
            deco = new ControlDecoration(l, SWT.RIGHT | SWT.CENTER);
            deco.setDescriptionText(Messages.HttpRestWizard_11);
            deco.setImage(helpImage);
            deco.setShowHover(true);
            deco.setShowOnlyOnFocus(false);
            
            trustStoreViewer = new ComboViewer(subMainComposite, SWT.READ_ONLY);
            trustStoreViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            trustStoreViewer.setContentProvider(new ArrayContentProvider());
            trustStoreViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
            trustStoreViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    Object trustStore = event.getStructuredSelection().getFirstElement();

                    // Same rule as the keystore: a non-MdNode or empty selection clears the trust
                    // store in the bean.
                    if(trustStore instanceof MdNode)
                    {
                        controler.getBean().setTrustStoreMdNode((MdNode)trustStore);
                    }
                    else
                    {
                        controler.getBean().setTrustStoreMdNode(null);
                    }
                }
            });

            ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);

            // The scrolled composite, not main, is the page's control, so the page can scroll when
            // the content is larger than the dialog.
            setControl(scrolled);

            fillData();
        }

        /**
         * Copies the bean's state into the widgets. Setting the text and the selections fires the
         * listeners above, which write the same values back into the bean.
         */
        private void fillData()
        {
            url.setText(controler.getBean().getReverseURL());
            // Validates explicitly so the error message, and with it isPageComplete, is correct as
            // soon as the page appears.
            setErrorMessage(controler.validateReverseURL());

            // Both combos get the same list of candidates. When the bean holds no store, the
            // NO_STORE entry is selected instead.
            keystoreViewer.setInput(controler.getAvailableKeyStoreAndTrustStoreNodes());
            if(controler.getBean().getKeystoreMdNode() != null)
                keystoreViewer.setSelection(new StructuredSelection(controler.getBean().getKeystoreMdNode()));
            else
                keystoreViewer.setSelection(new StructuredSelection(WizardControler.NO_STORE));
            
            trustStoreViewer.setInput(controler.getAvailableKeyStoreAndTrustStoreNodes());
            if(controler.getBean().getTrustStoreMdNode() != null)
                trustStoreViewer.setSelection(new StructuredSelection(controler.getBean().getTrustStoreMdNode()));
            else
                trustStoreViewer.setSelection(new StructuredSelection(WizardControler.NO_STORE));
        }
    }

    /**
     * First page: chooses the security node and the proxy node from the candidates the controler
     * offers.
     */
    private class SecurityPage extends WizardPage
    {
        private ComboViewer securityViewer;
        private ComboViewer proxyViewer;

        protected SecurityPage() 
        {
            super(Messages.HttpRestWizard_0);

            setTitle(getName());
        }
        /**
         * Single-column layout; the label provider is built from the same global EMF registry as
         * on the reverse page.
         */
        public void createControl(Composite parent) 
        {
            ScrolledComposite scrolled = ScrolledCompositeWizardHelper.createScrolledComposite(parent);

            Composite main = new Composite(scrolled, SWT.NONE);

            main.setLayout(new GridLayout());
            main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

            Label desc = new Label(main, SWT.WRAP);
            desc.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, true, false, 1, 2));
            desc.setText(Messages.HttpRestWizard_1);  

            Label l = new Label(main, SWT.NONE);
            l.setLayoutData(new GridData());
            l.setText(Messages.HttpRestWizard_2);

            ControlDecoration deco = new ControlDecoration(l, SWT.RIGHT | SWT.CENTER);
            deco.setDescriptionText(Messages.HttpRestWizard_3);
            deco.setImage(helpImage);
            deco.setShowHover(true);
            deco.setShowOnlyOnFocus(false);

            securityViewer = new ComboViewer(main, SWT.READ_ONLY);
            securityViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            securityViewer.setContentProvider(new ArrayContentProvider());
            ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(Descriptor.Registry.INSTANCE);
            securityViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
            securityViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    Object secu = event.getStructuredSelection().getFirstElement();

                    // A selection that is not an MdNode, including an empty one, clears the
                    // security node in the bean.
                    if(secu instanceof MdNode)
                    {
                        controler.getBean().setSecurityMdNode((MdNode)secu);
                    }
                    else
                    {
                        controler.getBean().setSecurityMdNode(null);
                    }
                }
            });

            l = new Label(main, SWT.NONE);
            l.setLayoutData(new GridData());
            l.setText(Messages.HttpRestWizard_4);

            deco = new ControlDecoration(l, SWT.RIGHT | SWT.CENTER);
            deco.setDescriptionText(Messages.HttpRestWizard_5);
            deco.setImage(helpImage);
            deco.setShowHover(true);
            deco.setShowOnlyOnFocus(false);

            proxyViewer = new ComboViewer(main, SWT.READ_ONLY);
            proxyViewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            proxyViewer.setContentProvider(new ArrayContentProvider());
            proxyViewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
            proxyViewer.addSelectionChangedListener(new ISelectionChangedListener()
            {
                @Override
                public void selectionChanged(SelectionChangedEvent event)
                {
                    Object proxy = event.getStructuredSelection().getFirstElement();

                    // A selection that is not an MdNode, including an empty one, clears the proxy
                    // node in the bean.
                    if(proxy instanceof MdNode)
                    {
                        controler.getBean().setProxyMdNode((MdNode)proxy);
                    }
                    else
                    {
                        controler.getBean().setProxyMdNode(null);
                    }
                }
            });

            ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);

            setControl(scrolled);

            fillData();        
        }
        /**
         * Restores the bean's security and proxy nodes into the combos. When the bean holds none,
         * the NO_SECURITY entry from WizardControler is selected.
         */
        private void fillData()
        {   
            securityViewer.setInput(controler.getAvailableSecurityNodes());
            if(controler.getBean().getSecurityMdNode() != null)
                securityViewer.setSelection(new StructuredSelection(controler.getBean().getSecurityMdNode()));
            else
                securityViewer.setSelection(new StructuredSelection(WizardControler.NO_SECURITY));

            proxyViewer.setInput(controler.getAvailableProxyNodes());
            if(controler.getBean().getProxyMdNode() != null)
                proxyViewer.setSelection(new StructuredSelection(controler.getBean().getProxyMdNode()));
            else
                proxyViewer.setSelection(new StructuredSelection(WizardControler.NO_SECURITY));
        }
    }


    /**
     * Defaults to editing an existing node rather than creating one.
     */
    public HttpRestWizard()
    {
        this(false);
    }
    /**
     * The progress monitor is needed because the page-changing listener runs the reverse through
     * the container with a monitor. Field initializers run before this body, so reverseOptions
     * already exists here.
     */
    public HttpRestWizard(boolean isCreation)
    {
        super(isCreation);
        setNeedsProgressMonitor(true);

        // Sixteen definition-type keys are enabled. performFinish switches them all off when
        // finishing from the first two pages. From the diff page, it passes the keys still on to
        // computeDiffState as the list to delete.
        reverseOptions.put("com.torrimex.http.rest.path", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.operation", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.parameters", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.parameter", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.headers", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.header", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.content", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.requestbody", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.responses", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.http.rest.response", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.rootObject", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.rootArray", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.rootValue", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.array", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.object", Boolean.TRUE); //$NON-NLS-1$
        reverseOptions.put("com.torrimex.json.value", Boolean.TRUE); //$NON-NLS-1$
    }

    /**
     * Each call builds a new controler for the given node, so any bean state gathered for a
     * previous node is dropped.
     */
    @Override
    public void setNode(MdNode node) 
    {
        super.setNode(node);
        controler = new WizardControler(node);
    }
    /**
     * Pages are added in order: security, reverse, then diff. The page-changing listener is
     * registered only when the container is a WizardDialog.
     */
    public void addPages() 
    {
        addPage(securityPage = new SecurityPage());
        addPage(reversePage = new ReversePage());

        addPage(selectivePage = new WizardPage("DiffPage") //$NON-NLS-1$
                {
            @Override
            public void createControl(Composite parent)
            {
                TabbedPropertySheetWidgetFactory widgetFactory = new TabbedPropertySheetWidgetFactory();
                // A new MdDiffNodeUI is made each time this page builds its control, and the
                // listener and performFinish reach it through the diffNodeUI field.
                diffNodeUI = new MdDiffNodeUI(widgetFactory);

                Composite main = widgetFactory.createComposite(parent, SWT.NONE);
                main.setLayout(new GridLayout());
                ((GridLayout)main.getLayout()).verticalSpacing = 0;
                // The search bar, options and toolbar are stacked above the checkbox tree and fill
                // the width. The tree takes the remaining space.
                Control c = diffNodeUI.createSearchBar(main);
                c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

                c = diffNodeUI.createOptionComposite(main);
                c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

                c = diffNodeUI.createToolbar(main);
                c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

                ((GridLayout)main.getLayout()).verticalSpacing = 0;

                main.setLayoutData(new GridData(GridData.FILL_BOTH));

                CheckboxTreeViewer diffViewer = diffNodeUI.createViewer(main);

                diffViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

                setControl(main);
            }
                });
        // Title and description are set after addPage because the anonymous page is created inline
        // in that call.
        selectivePage.setDescription(Messages.HttpRestWizard_27);
        selectivePage.setTitle(Messages.HttpRestWizard_28);

        IWizardContainer c = getContainer();
        if(c instanceof WizardDialog)
        {
            ((WizardDialog)c).setMinimumPageSize(0, 330);

            ((WizardDialog)c).addPageChangingListener(new IPageChangingListener()
            {
                @Override
                public void handlePageChanging(final PageChangingEvent event)
                {
                    // Only entering the diff page, from any page, triggers the reverse and the
                    // diff; other page changes pass through untouched.
                    if(event.getTargetPage() == selectivePage)
                    {
                        // run forks to a worker thread and cannot be cancelled. The dialog waits
                        // until it ends, so any event.doit set inside takes effect before this
                        // handler returns.
                        try
                        {
                            // Do it asynch
                            getContainer().run(true, false, new IRunnableWithProgress()
                            {
                                public void run(IProgressMonitor monitor)
                                {
                                    String reverseUrl = controler.getBean().getReverseURL();
                                    // With no URL, the page change is refused without any message.
                                    if(reverseUrl == null || reverseUrl.length() == 0)
                                    {
                                        event.doit = false;
                                        return;
                                    }

                                    // The reverse has no known amount of work, so the monitor
                                    // shows indeterminate progress.
                                    monitor.beginTask(Messages.HttpRestWizard_29, IProgressMonitor.UNKNOWN);

                                    // Lets the controler report the reverse's progress on this
                                    // monitor.
                                    controler.setProgressMonitor(monitor);
                                    // Left empty, so no attribute is excluded when nodes are
                                    // compared.
                                    Collection<String> ignoredAttributeComparison = new HashSet<>();
                                    // Per-definition-type matching: response, operation, path and
                                    // respinfo nodes pair by attribute, while content and
                                    // multipart nodes pair by position among siblings at the same
                                    // level. Any other type uses the ByName strategy passed to
                                    // buildTree.
                                    Map<String, IReverseMatchingStrategy> nodeMatchingMap = new HashMap<>(); 
                                    nodeMatchingMap.put("com.torrimex.http.rest.response", DefaulteverseMatchingStrategy.ByAttribute);  //$NON-NLS-1$
                                    nodeMatchingMap.put("com.torrimex.http.rest.operation", DefaulteverseMatchingStrategy.ByAttribute);  //$NON-NLS-1$
                                    nodeMatchingMap.put("com.torrimex.http.rest.path", DefaulteverseMatchingStrategy.ByAttribute);  //$NON-NLS-1$
                                    nodeMatchingMap.put("com.torrimex.http.rest.respinfo", DefaulteverseMatchingStrategy.ByAttribute);  //$NON-NLS-1$
                                    nodeMatchingMap.put("com.torrimex.http.rest.content", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);  //$NON-NLS-1$
                                    nodeMatchingMap.put("com.torrimex.http.rest.multipart", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel);  //$NON-NLS-1$

                                    try
                                    {
                                        // The old side is null in creation mode and the wizard's
                                        // node otherwise. The new side is freshly reversed from
                                        // the source set in the bean.
                                        final MdDiffNode diffNode = new MdDiffNode(null, isCreation() ? null: getNode(), controler.createReversedMdNode(true, true), ignoredAttributeComparison, false);

                                        MdDiffBuilder.buildTree(DefaulteverseMatchingStrategy.ByName,diffNode, Collections.EMPTY_SET, ignoredAttributeComparison, nodeMatchingMap);

                                        // The viewer can only be touched on the UI thread.
                                        // syncExec waits, so the tree holds its input before the
                                        // page is shown.
                                        Display.getDefault().syncExec(new Runnable()
                                        {
                                            public void run()
                                            {
                                                diffNodeUI.getViewerHelper().setInput(new Object[]{diffNode});
                                            }
                                        });
                                    }
                                    catch (Exception ex) 
                                    {
                                        // The error is logged and shown in a blocking dialog, and
                                        // the user stays on the current page.
                                        StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons.httprest", Messages.HttpRestWizard_36, ex), StatusManager.LOG | StatusManager.BLOCK); //$NON-NLS-1$
                                        event.doit = false;
                                    }
                                }
                            });
                        }
                        catch(Exception ex)
                        {
                            // Restores the interrupt flag when the wait was interrupted, then
                            // reports the error like any other failure.
                            if (ex instanceof InterruptedException) {
                                Thread.currentThread().interrupt();
                            }
                            StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons.httprest", Messages.HttpRestWizard_36, ex), StatusManager.LOG | StatusManager.BLOCK); //$NON-NLS-1$
                            event.doit = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps definition types to whether that kind of node is reversed. The constructor fills it,
     * and performFinish reads and resets it before handing it to the IncrementalReverser.
     */
    Map<String, Boolean> reverseOptions = new HashMap<>();
    /**
     * Collects, for each visited diff whose node has the exact type com.torrimex.http.rest, the
     * pair of created node and old node that the reverser merges.
     */
    private class VisitHandler implements IVisitorHandler   
    {
        Map<MdNode, MdNode> newToOldMap;

        public void handleVisited(MdDiffNode diff, MdNode createdNode) 
        {
            // A NEW diff has only a new node, so its type is read from that node; for any other
            // state it is read from the old node. For NEW diffs the stored old node is whatever
            // getOldNode returns.
            MdNode n = diff.getState() == MdDiffNode.State.NEW ? diff.getNewNode() : diff.getOldNode();
            if(n.getDefType().equals("com.torrimex.http.rest"))//$NON-NLS-1$
                newToOldMap.put(createdNode, diff.getOldNode());
        }  
    } 
    /**
     * The resulting node depends on the page the wizard is finished from. Finishing from the
     * security page reverses with createReversedMdNode(false, false), and from the reverse page
     * with (false, true). From the diff page it takes what the user checked. Returning false keeps
     * the dialog open.
     */
    public boolean performFinish() 
    {
        MdNode newNode = null;

        try
        {
            Map<MdNode, MdNode> reversedMap = new HashMap<>();

            if(getContainer().getCurrentPage() == securityPage)
            {
                // Only the values change, never the key set, so updating while iterating the keys
                // is allowed.
                for(String k : reverseOptions.keySet())
                    reverseOptions.put(k, Boolean.FALSE);

                newNode = controler.createReversedMdNode(false, false);
            }
            else if(getContainer().getCurrentPage() == reversePage)
            {
                for(String k : reverseOptions.keySet())
                    reverseOptions.put(k, Boolean.FALSE);

                newNode = controler.createReversedMdNode(false, true);
            }
            else
            {
                // On the diff page the handler collects, for each node of definition type
                // com.torrimex.http.rest, the pairing between the created node and its old
                // counterpart, so the reverser can merge into the existing node.
                VisitHandler handler = new VisitHandler();
                handler.newToOldMap = reversedMap;

                List<String> toDelete = new ArrayList<>();
                for(String s : reverseOptions.keySet())
                    if(reverseOptions.get(s) == Boolean.TRUE)
                        toDelete.add(s);

                // Walks the checked diff tree, calling the handler for visited nodes. It fills
                // reversedMap with type-level pairings and yields the merged node.
                DiffState diffState = diffNodeUI.computeDiffState(handler, toDelete);
                newNode = diffState.getResultingMdNode();
            }

            // Pairs the root of the result with the wizard's node, so the reverser merges into it
            // rather than adding a sibling.
            reversedMap.put(newNode, getNode());

            // eAllContents skips the root, so only descendants of newNode have their substitute
            // container cleared.
            TreeIterator<EObject> it = newNode.eAllContents();
            while(it.hasNext())
            {
                EObject o = it.next();
                if(o instanceof MdNode)
                {
                    ((MdNode)o).setSubstituteContainer(null);
                }
            }

            // The same per-type matching rules as the diff built on entering the diff page, so the
            // merge pairs nodes the way the user saw them.
            Map<String, IReverseMatchingStrategy> reverseModes = new HashMap<>(); 

            reverseModes.put("com.torrimex.http.rest.operation", DefaulteverseMatchingStrategy.ByAttribute); //$NON-NLS-1$
            reverseModes.put("com.torrimex.http.rest.path", DefaulteverseMatchingStrategy.ByAttribute); //$NON-NLS-1$
            reverseModes.put("com.torrimex.http.rest.response", DefaulteverseMatchingStrategy.ByAttribute); //$NON-NLS-1$
            reverseModes.put("com.torrimex.http.rest.respinfo", DefaulteverseMatchingStrategy.ByAttribute); //$NON-NLS-1$
            reverseModes.put("com.torrimex.http.rest.content", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel); //$NON-NLS-1$
            reverseModes.put("com.torrimex.http.rest.multipart", DefaulteverseMatchingStrategy.ByOrderAmongstSiblingWithSameLevel); //$NON-NLS-1$

            // Merges into the substitute container of the wizard's node, using the pairings in
            // reversedMap, the reverseOptions set above, and ByName as the default matching.
            IncrementalReverser reverser = new IncrementalReverser(getNode().getSubstituteContainer(), reversedMap, Collections.EMPTY_LIST, true, null, reverseOptions, IncrementalReverser.DefaulteverseMatchingStrategy.ByName, reverseModes, true);

            reverser.reverse();
        }
        catch(Exception ex)
        {
            // The failure is only logged, with no blocking dialog, and returning false leaves the
            // wizard open.
            StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons.httprest", Messages.HttpRestWizard_44, ex), StatusManager.LOG); //$NON-NLS-1$
            return false;
        }

        return true;
    }
}
