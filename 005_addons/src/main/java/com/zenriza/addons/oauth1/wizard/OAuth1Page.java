/*
 * Builds a wizard page that collects OAuth 1.0 consumer credentials, endpoint URLs, HTTP methods
 * and the signature method, then runs the three-step token exchange that fills in the access token
 * and secret. Each widget listener writes its value straight into the Oauth1Bean held by the
 * BeanMdLinker and then asks the container to refresh its buttons. That refresh calls
 * isPageComplete, which recomputes the page's error message. createControl must build every widget
 * before hookListeners and fillData run, because both touch all the fields. Named templates
 * (Preconf) can prefill the bean from a descriptor option at construction, or prefill the widgets
 * later through a list dialog.
 */
package com.zenriza.addons.oauth1.wizard;

import com.zenriza.addons.ScrolledCompositeWizardHelper;
import com.zenriza.addons.httprest.Messages;
import com.torrimex.md.MdNode;
import com.torrimex.md.util.MdFactoryHelper;
import com.torrimex.tech.provider.wizard.IBeanLinker;
import com.torrimex.tech.provider.wizard.IMdWizardPage;
import com.torrimex.tech.provider.wizard.WizardDescriptor;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ListDialog;
import org.eclipse.ui.statushandlers.StatusManager;

public class OAuth1Page extends WizardPage implements IWizardPage,IMdWizardPage {

	/**
	 * Order matters: Preconf.signature and fillData's fallback index 0 refer to positions in this
	 * array, and computeErrorMessage accepts only these exact strings.
	 */
	public static final String[] SIGNATURE_METHOD=new String[] {"HMAC-SHA1","PLAINTEXT"};
	/**
	 * Preconf.requestHttp and accessHttp are indexes into this array; index 1, POST, is fillData's
	 * fallback when the bean's method matches no item.
	 */
	public static final String[] HTTP_METHOD=new String[] {"GET","POST","PUT","HEAD","UPDATE","DELETE"};
	/**
	 * Key looked up in the page descriptor's options; its value is compared case-insensitively
	 * with each template name in the constructor.
	 */
	public static final String TEMPLATE_WIZARD_PRECONF_OPTION="oauth1.preconf";

	/**
	 * Shows a resizable child shell with an embedded browser and blocks the caller in a nested
	 * event loop until that shell is disposed, so open returns only after the user closes it or a
	 * verifier has been captured.
	 */
	private class BrowserDialog {

		/**
		 * Read-only address bar that mirrors each location the browser is about to load.
		 */
		Text url;

		public void open(String url) {

			final Shell sh = new Shell(getShell(),SWT.TITLE|SWT.CLOSE|SWT.RESIZE);
			sh.setText(Messages.OAuth1Page_11);
			sh.setSize(800, 600);
			sh.setLayout(new GridLayout());

			this.url = new Text(sh, SWT.BORDER);
			this.url.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
			this.url.setEditable(false);


			final Browser b=new Browser(sh,SWT.BORDER);
			b.setLayoutData(new GridData(GridData.FILL_BOTH));
			b.addLocationListener(new LocationListener() {

				@Override
				public void changing(LocationEvent event) {
					BrowserDialog.this.url.setText(event.location);
					// Each navigation is checked before it happens. Once a URL carries
					// oauth_verifier, its query is split on & and = and the verifier value goes
					// into tokenVerifier, whose modify listener copies it into the bean. Example:
					// a URL ending in ?oauth_token=a&oauth_verifier=xyz gives the query
					// oauth_token=a&oauth_verifier=xyz, the params [oauth_token=a,
					// oauth_verifier=xyz], and the value xyz.
					if (event.location.contains("oauth_verifier")) { //$NON-NLS-1$
						String query=event.location.substring(event.location.indexOf("?")+1); //$NON-NLS-1$
						String[] params=query.split("\\&"); //$NON-NLS-1$
						for (String param : params) {
							String[] nameValue=param.split("="); //$NON-NLS-1$
							if (nameValue[0].equals("oauth_verifier")) { //$NON-NLS-1$
								tokenVerifier.setText(nameValue[1]);
								// Closing the shell ends the event loop below, which hands control
								// back to the getToken listener.
								sh.close();
							}
						}
					}
				}

				@Override
				public void changed(LocationEvent event) {
				}
			});


			// The location listener is attached before the URL is set, so the very first
			// navigation is checked too.
			b.setUrl(url);
			sh.open();

			// run the event loop until the browser shell is closed
			final Display display = sh.getDisplay();
			// Nested loop: events keep being dispatched while the caller waits. Any throwable from
			// a dispatched event is ignored, so the loop runs until sh is disposed.
			while (sh != null && !sh.isDisposed()) {
				try {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				} catch (final Throwable th) {
					// continue
				}
			}
			// Flushes pending paints of the wizard once the browser shell is gone.
			if (!display.isDisposed()) {
				display.update();
			}

		}

	}

	/**
	 * Holds the Oauth1Bean edited here, the oauth1Controller used for the token exchange, and any
	 * token and secret that fillData restores.
	 */
	private BeanMdLinker linker;

	/**
	 * Picks the model node to edit: the descriptor's node for the given initialization node, or a
	 * fresh node of the descriptor's result type when that is null. Instance fields such as
	 * preconfTpl are already initialized at this point, because this(...) has run them, so the
	 * option lookup can search the templates.
	 */
	public OAuth1Page(MdNode initializationNode,WizardDescriptor.WizardPageDescriptor pageDescriptor) {
		this(new BeanMdLinker());
		MdNode dummy=pageDescriptor.getInitializationNode(initializationNode);
		if (dummy==null) {
			dummy=MdFactoryHelper.createMdNode(pageDescriptor.getResultDefType());
		}
		dummy.setSubstituteContainer(initializationNode);
		linker.setNode(dummy);

		// Only the bean is changed here, since the widgets do not exist yet; fillData copies these
		// values into them later. Example: the built-in template has signature 0, requestHttp 1
		// and accessHttp 1, which gives HMAC-SHA1 and POST for both token requests. The null slot
		// 0 is skipped by the p != null test.
		String value=(String) pageDescriptor.getOptions().get(TEMPLATE_WIZARD_PRECONF_OPTION);
		if (value!=null) {
			for (Preconf p : preconfTpl) {
				if (p != null && p.name.equalsIgnoreCase(value)) {
					Oauth1Bean bean=getBean();
					bean.accessTokenBean.url=p.accessUrl;
					bean.authorizationBean.url=p.authorizationUrl;
					bean.authorizationBean.callBackURL=p.callbackUrl;
					bean.requestTokenBean.url=p.requestUrl;
					bean.requestTokenBean.httpMethod=HTTP_METHOD[p.requestHttp];
					bean.signatureMethod=SIGNATURE_METHOD[p.signature];
					bean.accessTokenBean.httpMethod=HTTP_METHOD[p.accessHttp];
					break;
				}
			}
		}
	}

	/**
	 * Icons shared by all instances, created once when the class loads. A failure in any creation
	 * leaves that icon and the ones after it null, and the template list then shows no image for
	 * them.
	 */
	public static Image twittericon=null;
	public static Image noicon=null;
	public static Image preseticon=null;
	static {
		try {
			twittericon=ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.addons/icons/twitter_16x16.png")).createImage();
			noicon=ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.addons/icons/reset_16x16.png")).createImage();
			preseticon=ImageDescriptor.createFromURL(new URL("platform:/plugin/com.zenriza.addons/icons/preset_16x16.png")).createImage();
		} catch (Exception e) {

		}
	}

	static final String[] PRECONF=new String[] {Messages.OAuth1Page_22,Messages.OAuth1Page_23};

	/**
	 * Endpoint template. signature, requestHttp and accessHttp are indexes into SIGNATURE_METHOD
	 * and HTTP_METHOD, not method names, so they can be passed straight to Combo.select.
	 */
	private class Preconf {
		String requestUrl;
		String accessUrl;
		String callbackUrl;
		String authorizationUrl;
		int signature;
		int requestHttp;
		int accessHttp;
		String name;
		Image icon;

		public Preconf(String name,Image icon,String requestUrl, String accessUrl,
				String callbackUrl, String authorizationUrl, int signatureIndex,
				int requestHttp, int accessHttp) {
			this.name=name;
			this.icon=icon;
			this.requestUrl = requestUrl;
			this.accessUrl = accessUrl;
			this.callbackUrl = callbackUrl;
			this.authorizationUrl = authorizationUrl;
			this.signature = signatureIndex;
			this.requestHttp = requestHttp;
			this.accessHttp = accessHttp;
		}

		public String getName() {
			return name;
		}

		public Image getIcon() {
			return icon;
		}

	}
	/**
	 * Slot 0 stays null until fillData stores the snapshot of the model's values there; the other
	 * slots are fixed templates. The list dialog is only reachable after createControl, so it
	 * always sees slot 0 filled.
	 */
	private Preconf[] preconfTpl=new Preconf[] {null,new Preconf("Twitter",twittericon,
			"https://api.twitter.com/oauth/request_token",
			"https://api.twitter.com/oauth/access_token",
			"",
			"https://api.twitter.com/oauth/authorize",
			0,
			1,
			1
			)};

	private Text consumerKey;
	private Text consumerSecret;
	private Text requestUrl;
	private Text authorizationUrl;
	private Text accessUrl;
	private Text tokenVerifier;
	private Text token;
	private Text tokenSecret;
	private Text callbackUrl;
	/**
	 * Read-only combo, so its text is always one of SIGNATURE_METHOD.
	 */
	private Combo signatureMehod;
	private Combo requestHttpMethod;
	private Combo accessHttpMethod;
	private ParameterControl requestParamControl;
	private ParameterControl authorizationParamControl;
	private Button tkVerif;
	private Button callbackBt;
	private Button advanced;
	private Button getToken;
	/**
	 * Tab folder with the settings for each request step; its parent group is shown and hidden by
	 * the advanced check box.
	 */
	private CTabFolder advancedControl;

	protected OAuth1Page(BeanMdLinker linker) {
		super(Messages.OAuth1Page_24);
		this.linker=linker;
		setTitle(Messages.OAuth1Page_25);
		setDescription(Messages.OAuth1Page_26);
	}

	private Oauth1Bean getBean() {
		return (Oauth1Bean) linker.getBean();
	}

	/**
	 * Copies the bean into the widgets and turns null strings into empty text. Each setText fires
	 * the modify listener that writes the same value back to the bean, so hookListeners must run
	 * first for these writes and the notifications below to reach the bean.
	 */
	private void fillData() {
		accessUrl.setText(getBean().accessTokenBean.url==null?"":getBean().accessTokenBean.url); //$NON-NLS-1$
		authorizationUrl.setText(getBean().authorizationBean.url==null?"":getBean().authorizationBean.url); //$NON-NLS-1$
		authorizationParamControl.setInput(getBean().authorizationBean.additionalParams);
		consumerKey.setText(getBean().consumerKey==null?"":getBean().consumerKey); //$NON-NLS-1$
		consumerSecret.setText(getBean().consumerSecret==null?"":getBean().consumerSecret); //$NON-NLS-1$
		requestUrl.setText(getBean().requestTokenBean.url==null?"":getBean().requestTokenBean.url); //$NON-NLS-1$
		requestParamControl.setInput(getBean().requestTokenBean.additionalParams);
		callbackUrl.setText(getBean().authorizationBean.callBackURL==null?"":getBean().authorizationBean.callBackURL); //$NON-NLS-1$
		// A signature method that is not in the list falls back to index 0; for example, a stored
		// RSA-SHA1 selects HMAC-SHA1.
		int signatureIndex=0;
		for (int i=0;i<signatureMehod.getItemCount();i++) {
			if (signatureMehod.getItem(i).equals(getBean().signatureMethod)) {
				signatureIndex=i;
				break;
			}
		}
		signatureMehod.select(signatureIndex);
		// The same search is used for both HTTP methods, but here the fallback is index 1, POST,
		// so a null or unknown method shows POST.
		int accessIndex=1;
		for (int i=0;i<accessHttpMethod.getItemCount();i++) {
			if (accessHttpMethod.getItem(i).equals(getBean().accessTokenBean.httpMethod)) {
				accessIndex=i;
				break;
			}
		}
		accessHttpMethod.select(accessIndex);
		int requestIndex=1;
		for (int i=0;i<requestHttpMethod.getItemCount();i++) {
			if (requestHttpMethod.getItem(i).equals(getBean().requestTokenBean.httpMethod)) {
				requestIndex=i;
				break;
			}
		}
		requestHttpMethod.select(requestIndex);

		// Combo.select sends no Selection event, so the events are sent by hand to run the
		// listeners that store each combo's text in the bean. After this, any bean value that
		// matched no item has been replaced by the fallback that is shown.
		requestHttpMethod.notifyListeners(SWT.Selection, new Event());
		signatureMehod.notifyListeners(SWT.Selection, new Event());
		accessHttpMethod.notifyListeners(SWT.Selection, new Event());

		// Snapshot of the values just loaded, kept as template slot 0 so the user can return to
		// the model's values after trying another template.
		mdPreconf=new Preconf(Messages.OAuth1Page_0,noicon,requestUrl.getText(),accessUrl.getText(),callbackUrl.getText(),authorizationUrl.getText(),signatureMehod.getSelectionIndex(),requestHttpMethod.getSelectionIndex(),accessHttpMethod.getSelectionIndex());
		preconfTpl[0]=mdPreconf;

		// Token and secret come from the linker, not the bean. Setting them fires the token
		// listeners, which write to the bean only when accessTokenResponse exists.
		if (linker.token!=null) {
			token.setText(linker.token);
		}
		if (linker.tokenSecret!=null) {
			tokenSecret.setText(linker.tokenSecret);
		}

	}

	/**
	 * Applies a template to the widgets; the bean follows through the same listeners that handle
	 * user edits. Neither check box is touched, so callbackUrl keeps its current enabled state and
	 * is validated only if it was already enabled.
	 */
	private void selectPreconf(Preconf preconf) {

		requestUrl.setText(preconf.requestUrl);
		requestHttpMethod.select(preconf.requestHttp);

		authorizationUrl.setText(preconf.authorizationUrl);

		accessUrl.setText(preconf.accessUrl);
		accessHttpMethod.select(preconf.accessHttp);

		callbackUrl.setText(preconf.callbackUrl);
		signatureMehod.select(preconf.signature);

		// A programmatic select sends no Selection event; these calls push the new combo texts
		// into the bean.
		requestHttpMethod.notifyListeners(SWT.Selection, new Event());
		signatureMehod.notifyListeners(SWT.Selection, new Event());
		accessHttpMethod.notifyListeners(SWT.Selection, new Event());

		// Refreshing the buttons re-runs the page checks against the new values.
		getWizard().getContainer().updateButtons();
	}

	/**
	 * Each listener writes one widget's value into the bean and then refreshes the wizard buttons,
	 * which re-runs isPageComplete. All fields must be created before this method runs.
	 */
	private void hookListeners() {
		requestUrl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().requestTokenBean.url=requestUrl.getText();
				getWizard().getContainer().updateButtons();
			}
		});

		// Fires only when an item is picked from the list, since only a Selection listener is
		// attached.
		requestHttpMethod.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getBean().requestTokenBean.httpMethod=requestHttpMethod.getText();
				getWizard().getContainer().updateButtons();
			}
		});

		accessUrl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().accessTokenBean.url=accessUrl.getText();
				getWizard().getContainer().updateButtons();
			}
		});
		accessHttpMethod.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getBean().accessTokenBean.httpMethod=accessHttpMethod.getText();
				getWizard().getContainer().updateButtons();
			}
		});

		authorizationUrl.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().authorizationBean.url=authorizationUrl.getText();
				getWizard().getContainer().updateButtons();
			}
		});


		consumerKey.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().consumerKey=consumerKey.getText();
				getWizard().getContainer().updateButtons();
			}
		});

		consumerSecret.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getBean().consumerSecret=consumerSecret.getText();
				getWizard().getContainer().updateButtons();
			}
		});
		signatureMehod.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				getBean().signatureMethod=signatureMehod.getText();
				getWizard().getContainer().updateButtons();
			}
		});
		callbackUrl.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Blank or whitespace-only text is stored as null rather than as an empty string.
				String s=callbackUrl.getText();
				if (s.trim().isEmpty()) {
					getBean().authorizationBean.callBackURL=null;
				} else {
					getBean().authorizationBean.callBackURL=s;
				}
				getWizard().getContainer().updateButtons();
			}
		});


		tokenVerifier.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// The value is copied even while the field is disabled, so a verifier captured by
				// the browser still reaches the bean.
				if (getBean().accessTokenBean!=null) {
					getBean().accessTokenBean.oauth_verifier=tokenVerifier.getText();
				}
				getWizard().getContainer().updateButtons();
			}
		});


		token.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// Edits are written only while the field is enabled and only into an existing
				// accessTokenResponse; otherwise the buttons are not refreshed either.
				if (token.isEnabled()) {
					if (getBean().accessTokenResponse!=null) {
						getBean().accessTokenResponse.oauthToken=token.getText();
					}
					getWizard().getContainer().updateButtons();
				}
			}
		});


		tokenSecret.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				if (tokenSecret.isEnabled()) {
					if (getBean().accessTokenResponse!=null) {
						getBean().accessTokenResponse.oauthTokenSecret=tokenSecret.getText();
					}
					getWizard().getContainer().updateButtons();
				}
			}
		});


		// Runs the exchange in order: request token, browser authorization, verifier check, access
		// token. Each failure clears the token, secret and verifier, reports the error with SHOW
		// and LOG, and stops. The finally block refreshes the buttons in every case, so the
		// cleared token fields leave the page incomplete.
		getToken.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					try {
						linker.oauth1Controller.getRequestToken();
					} catch( Throwable ex) {
						token.setText(""); //$NON-NLS-1$
						tokenSecret.setText(""); //$NON-NLS-1$
						tokenVerifier.setText(""); //$NON-NLS-1$
						StatusManager.getManager().handle(new Status(IStatus.ERROR,"com.zenriza.jdbc.editor",Messages.OAuth1Page_37,ex),StatusManager.SHOW  | StatusManager.LOG);  //$NON-NLS-1$
						return;
					}
					// open blocks until the browser shell closes, so the verifier check below sees
					// whatever the location listener captured.
					BrowserDialog d=new BrowserDialog();
					try {
						d.open(linker.oauth1Controller.getAuthorizationURL().toString());
					} catch (Exception e1) {
						token.setText(""); //$NON-NLS-1$
						tokenSecret.setText(""); //$NON-NLS-1$
						tokenVerifier.setText(""); //$NON-NLS-1$
						StatusManager.getManager().handle(new Status(IStatus.ERROR,"com.zenriza.jdbc.editor",Messages.OAuth1Page_41,e1),StatusManager.SHOW  | StatusManager.LOG);  //$NON-NLS-1$
						return;
					}

					// With no verifier, an information dialog is shown and the exchange stops; the
					// token fields keep their previous text.
					if (getBean().accessTokenBean.oauth_verifier==null || getBean().accessTokenBean.oauth_verifier.isEmpty()) {
						MessageDialog.openInformation(getShell(), Messages.OAuth1Page_42, Messages.OAuth1Page_43);
						return;
					}

					try {
						linker.oauth1Controller.getAccessToken();
						token.setText(getBean().accessTokenResponse.oauthToken);
						tokenSecret.setText(getBean().accessTokenResponse.oauthTokenSecret);
					} catch( Throwable ex) {
						token.setText(""); //$NON-NLS-1$
						tokenSecret.setText(""); //$NON-NLS-1$
						tokenVerifier.setText(""); //$NON-NLS-1$
						StatusManager.getManager().handle(new Status(IStatus.ERROR,"com.zenriza.jdbc.editor",Messages.OAuth1Page_47,ex),StatusManager.SHOW  | StatusManager.LOG);  //$NON-NLS-1$
						return;
					}

				} finally {
					getWizard().getContainer().updateButtons();
				}


			}
		});


	}

	/**
	 * Builds the three groups inside a scrolling composite. The order is required: widgets first,
	 * then hookListeners, then fillData, whose setText and notifyListeners calls depend on the
	 * listeners being attached.
	 */
	@Override
	public void createControl(Composite parent) {
		ScrolledComposite scrolled=ScrolledCompositeWizardHelper.createScrolledComposite(parent);
		
		Composite main=new Composite(scrolled,SWT.NONE);
		main.setLayoutData(new GridData(GridData.FILL_BOTH));
		main.setLayout(new GridLayout());
		
		
		createCredentialsGroup(main);
		createTokenGenerationGroup(main);
		createTokenGroup(main);			
		
		// Sizing happens after all groups exist, so the scrolled area matches the full content.
		ScrolledCompositeWizardHelper.adaptToContent(scrolled, main);
		
		setControl(scrolled);
		
		hookListeners();

		fillData();

	}

	/**
	 * Groups the exchange button with the resulting token and masked secret; both texts feed the
	 * last completeness check.
	 */
	private void createTokenGroup(Composite parent) {
		Group main=new Group(parent,SWT.NONE);
		main.setText(Messages.OAuth1Page_48);
		main.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		main.setLayout(new GridLayout(2,false));
		
		getToken=new Button(main,SWT.PUSH);
		getToken.setText(Messages.OAuth1Page_49);
		getToken.setLayoutData(new GridData(SWT.BEGINNING,SWT.BEGINNING,true,false,2,1));
		
		Label l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_50);
		token=new Text(main,SWT.BORDER);
		token.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		
		l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_51);
		tokenSecret=new Text(main,SWT.BORDER|SWT.PASSWORD);
		tokenSecret.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

	}

	/**
	 * Lays out a two-column group: a template chooser row, the endpoint fields in main, and a
	 * hidden advanced group that holds the tab folder for each step.
	 */
	private void createTokenGenerationGroup(Composite parent) {
		Group g=new Group(parent,SWT.NONE);
		g.setText(Messages.OAuth1Page_52);
		g.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
		g.setLayout(new GridLayout(2,true));

		Composite cc=new Composite(g,SWT.NONE);
		cc.setLayout(new GridLayout(2,false));
		cc.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		((GridLayout)cc.getLayout()).marginHeight=0;
		((GridLayout)cc.getLayout()).marginWidth=0;


		Label l=new Label(cc,SWT.NONE);
		l.setText(Messages.OAuth1Page_53);
		final Button preConfBt=new Button(cc,SWT.PUSH);
		preConfBt.setImage(preseticon);
		preConfBt.setToolTipText(Messages.OAuth1Page_54);
		preConfBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// Lists preconfTpl, whose slot 0 is the model snapshot. There is no cancel button,
				// and OK with a selection applies the first chosen template.
				ListDialog ld=new ListDialog(getShell());
				ld.setContentProvider(new ArrayContentProvider());
				ld.setInput(preconfTpl);
				ld.setTitle(Messages.OAuth1Page_55);
				ld.setMessage(Messages.OAuth1Page_56);
				ld.setAddCancelButton(false);
				ld.setLabelProvider(new LabelProvider() {

					@Override
					public String getText(Object element) {
						return ((Preconf)element).getName();
					}

					@Override
					public Image getImage(Object element) {
						return ((Preconf)element).getIcon();
					}

				});

				if (ld.open()==Window.OK) {
					Object[] res=ld.getResult();
					if (res!=null  && res.length>0) {
						selectPreconf((Preconf) ld.getResult()[0]);
					}
				}


			}
		});

		final Composite main=new Composite(g,SWT.NONE);
		main.setLayout(new GridLayout(2,false));
		main.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));

		l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_57);
		signatureMehod=new Combo(main,SWT.BORDER|SWT.READ_ONLY);
		signatureMehod.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		signatureMehod.setItems(SIGNATURE_METHOD);

		l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_58);
		requestUrl=new Text(main,SWT.BORDER);
		requestUrl.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_59);
		authorizationUrl=new Text(main,SWT.BORDER);
		authorizationUrl.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_60);
		accessUrl=new Text(main,SWT.BORDER);
		accessUrl.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));


		// Ticking this box enables the callback field, and computeErrorMessage validates the
		// callback URL only while that field is enabled.
		callbackBt=new Button(main,SWT.CHECK);
		callbackBt.setText(Messages.OAuth1Page_61);
		callbackBt.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				callbackUrl.setEnabled(callbackBt.getSelection());
				getContainer().updateButtons();
			}
		});
		callbackUrl=new Text(main,SWT.BORDER);
		callbackUrl.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		// Starts disabled, so the callback URL is not checked until the box is ticked.
		callbackUrl.setEnabled(false);


		tkVerif=new Button(main,SWT.CHECK);
		tkVerif.setText(Messages.OAuth1Page_62);
		tkVerif.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				tokenVerifier.setEnabled(tkVerif.getSelection());
			}
		});
		tokenVerifier=new Text(main,SWT.BORDER);
		tokenVerifier.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		tokenVerifier.setEnabled(false);


		advanced=new Button(main,SWT.CHECK);
		advanced.setText(Messages.OAuth1Page_63);
		advanced.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false,2,1));
		advanced.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Inside this listener, advanced means the check-box field; the Group declared
				// below under the same name is a local that is not in scope here. Showing the
				// group makes main take one of g's two equal columns so the tab folder sits beside
				// it. Hiding it lets main span both columns again, and the relayout of the whole
				// page applies the change.
				if (advanced.getSelection()) {
					main.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));
					advancedControl.getParent().setVisible(true);
				} else {
					main.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
					advancedControl.getParent().setVisible(false);
				}

				((Composite)getControl()).layout(true,true);
			}
		});

		// Starts hidden until the advanced box is ticked; from here to the end of the method this
		// local hides the advanced field.
		Group advanced=new Group(g,SWT.NONE);
		advanced.setText(Messages.OAuth1Page_64);
		advanced.setVisible(false);
		advanced.setLayout(new GridLayout());
		((GridLayout)advanced.getLayout()).marginHeight=0;
		((GridLayout)advanced.getLayout()).marginWidth=0;
		advanced.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		advancedControl=new CTabFolder(advanced,SWT.BOTTOM|SWT.FLAT);
		advancedControl.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		CTabItem f=new CTabItem(advancedControl,SWT.NONE);
		f.setText(Messages.OAuth1Page_65);
		advancedControl.setSelection(0);
		f.setControl(createAdvancedRequest(advancedControl));

		f=new CTabItem(advancedControl,SWT.NONE);
		f.setText(Messages.OAuth1Page_66);
		f.setControl(createAdvancedAuthorization(advancedControl));

		f=new CTabItem(advancedControl,SWT.NONE);
		f.setText(Messages.OAuth1Page_67);
		f.setControl(createAccessRequest(advancedControl));

	}


	private Control createAdvancedAuthorization(Composite parent) {
		Composite main=new Composite(parent,SWT.NONE);
		main.setLayout(new GridLayout());
		((GridLayout)main.getLayout()).marginHeight=0;
		((GridLayout)main.getLayout()).marginWidth=0;
		main.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		authorizationParamControl=new ParameterControl();
		authorizationParamControl.createControl(main).setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));

		return main;
	}

	private Control createAccessRequest(Composite parent) {
		Composite main=new Composite(parent,SWT.NONE);
		main.setLayout(new GridLayout(2,false));
		((GridLayout)main.getLayout()).marginHeight=0;
		((GridLayout)main.getLayout()).marginWidth=0;
		main.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		Label l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_68);
		accessHttpMethod=new Combo(main,SWT.BORDER);
		accessHttpMethod.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		accessHttpMethod.setItems(HTTP_METHOD);


		return main;
	}


	private Control createAdvancedRequest(Composite parent) {
		Composite main=new Composite(parent,SWT.NONE);
		main.setLayout(new GridLayout(2,false));
		((GridLayout)main.getLayout()).marginHeight=0;
		((GridLayout)main.getLayout()).marginWidth=0;
		main.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true));

		Label l=new Label(main,SWT.NONE);
		l.setText(Messages.OAuth1Page_69);
		requestHttpMethod=new Combo(main,SWT.BORDER);
		requestHttpMethod.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		requestHttpMethod.setItems(HTTP_METHOD);


		requestParamControl=new ParameterControl();
		requestParamControl.createControl(main).setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));

		return main;
	}


	/**
	 * Template built by fillData from the model's values; the same object is stored in
	 * preconfTpl[0].
	 */
	private Preconf mdPreconf;

	private void createCredentialsGroup(Composite parent) {
		Group main=new Group(parent,SWT.NONE);
		main.setText(Messages.OAuth1Page_70);
		main.setLayout(new GridLayout(2,false));
		main.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

		Label l=new Label(main, SWT.NONE);
		l.setText(Messages.OAuth1Page_71);
		consumerKey=new Text(main,SWT.BORDER);
		consumerKey.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));
		l=new Label(main, SWT.NONE);
		l.setText(Messages.OAuth1Page_72);
		consumerSecret=new Text(main,SWT.BORDER|SWT.PASSWORD);
		consumerSecret.setLayoutData(new GridData(SWT.FILL,SWT.BEGINNING,true,false));

	}

	/**
	 * Delegates to check, so each completeness query also updates the page's error message.
	 */
	@Override
	public boolean isPageComplete() {
		return check();
	}

	/**
	 * Returns the message of the first rule that fails, or null when all pass. The checks run in a
	 * fixed order: consumer secret, key, signature method, request, callback, authorization,
	 * access, then the token fields. For example, an empty secret is reported even when every URL
	 * is also empty.
	 */
	private String computeErrorMessage() {
		//verify consumer credentials and signature method
		if (getBean().consumerSecret==null || getBean().consumerSecret.isEmpty())
			return Messages.OAuth1Page_73;
		if (getBean().consumerKey==null || getBean().consumerKey.isEmpty())
			return Messages.OAuth1Page_74;
		if (getBean().signatureMethod==null || getBean().signatureMethod.isEmpty())
			return Messages.OAuth1Page_75;
		// Besides being non-empty, the signature method must equal one of SIGNATURE_METHOD
		// exactly, case included.
		boolean found=false;
		for (String method : SIGNATURE_METHOD) {
			if (getBean().signatureMethod.equals(method)) {
				found=true;
				break;
			}
		}
		if (!found) {
			return Messages.OAuth1Page_76;
		}

		//verify request url
		if (getBean().requestTokenBean.url==null || getBean().requestTokenBean.url.isEmpty())
			return Messages.OAuth1Page_77;
		if (getBean().requestTokenBean.httpMethod==null || getBean().requestTokenBean.httpMethod.isEmpty())
			return Messages.OAuth1Page_78;
		// Only syntax is tested: new URL throws on a malformed string or an unknown protocol, and
		// that exception becomes the error message.
		try {
			new URL(getBean().requestTokenBean.url);
		} catch (Exception ex) {
			return Messages.OAuth1Page_79;
		}

		//verify callback and authorization url
		if (callbackUrl.isEnabled()) {
			// A null callback, which is stored when the field is blank, also fails here because
			// URL construction rejects it.
			try {
				new URL(getBean().authorizationBean.callBackURL);
			} catch (Exception ex) {
				return Messages.OAuth1Page_80;
			}
		}

		if (getBean().authorizationBean.url==null || getBean().authorizationBean.url.isEmpty())
			return Messages.OAuth1Page_81;
		try {
			new URL(getBean().authorizationBean.url);
		} catch (Exception ex) {
			return Messages.OAuth1Page_82;
		}

		//verify access url
		if (getBean().accessTokenBean.url==null || getBean().accessTokenBean.url.isEmpty())
			return Messages.OAuth1Page_83;
		try {
			new URL(getBean().accessTokenBean.url);
		} catch (Exception ex) {
			return Messages.OAuth1Page_84;
		}
		if (getBean().accessTokenBean.httpMethod==null || getBean().accessTokenBean.httpMethod.isEmpty())
			return Messages.OAuth1Page_85;

		// Token and secret are read from the widgets, not the bean, so they count even when
		// accessTokenResponse is null.
		if (token.getText().isEmpty() || tokenSecret.getText().isEmpty()) {
			return Messages.OAuth1Page_86;
		}

		return null;
	}


	/**
	 * Clears the error line on success, so correcting a field removes the old message.
	 */
	private boolean check() {
		String errorMessage=computeErrorMessage();
		if (errorMessage==null) {
			setErrorMessage(null);
			return true;
		} else {
			setErrorMessage(errorMessage);
			return false;
		}
	}

	/**
	 * Exposes the linker that holds the bean this page edits.
	 */
	@Override
	public IBeanLinker getBeanLinker() {
		return linker;
	}

}
