/*
 * Wizard that edits a node's OAuth2 settings. setNode picks a linker from the node's flowType
 * attribute, addPages picks the page from the type of that linker's bean, and performFinish writes
 * the bean back through the linker, asking first when there is no token.
 */
package com.zenriza.addons.oauth2.wizard;

import com.zenriza.addons.httprest.Messages;
import com.zenriza.md.ui.editor.ui.MdWizard;
import com.torrimex.md.MdNode;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.statushandlers.StatusManager;

public class OAuth2Wizard extends MdWizard {
	private ILinker mdLinker;

	/**
	 * setNode comes before getBean, and updateMdNode is called only on finish.
	 */
	public interface ILinker {
		void setNode(MdNode node);
		void dispose();
		Object getBean();
		boolean canFinish();
		void updateMdNode() throws Exception;
		FlowType getFlowType();
	}
	
	public enum FlowType {
		AUTHORIZATION_CODE_GRANT("Authorization Code Grant"),
		IMPLICIT_GRANT("Implicit Grant"),
		RESOURCE_OWNER_PASSWORD_CREDENTIALS_CODE_GRANT("Resource Owner Password Credentials Grant"),
		CLIENT_CREDENTIALS_GRANT("Client Credentials Grant");
		
		private String value;
		
		private FlowType(String value) {
			this.value = value;
		}
		
		public String getValue() {
			return value;
		}
	}
	
	@Override
	public void setNode(MdNode node) {
		super.setNode(node);
		String s = node.getAttributeValueByShortCode("flowType"); //$NON-NLS-1$
		if (s == null || s.trim().isEmpty()) {
			mdLinker = new Linker(FlowType.AUTHORIZATION_CODE_GRANT);
		} else {
			if(FlowType.AUTHORIZATION_CODE_GRANT.getValue().equals(s)) {
				mdLinker = new Linker(FlowType.AUTHORIZATION_CODE_GRANT);
			} else if(FlowType.CLIENT_CREDENTIALS_GRANT.getValue().equals(s)) {
				mdLinker = new ResourceOwnerLinker(FlowType.CLIENT_CREDENTIALS_GRANT);
			} else if(FlowType.IMPLICIT_GRANT.getValue().equals(s)) {
				mdLinker = new Linker(FlowType.IMPLICIT_GRANT);
			} else if(FlowType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_CODE_GRANT.getValue().equals(s)) {
				mdLinker = new ResourceOwnerLinker(FlowType.RESOURCE_OWNER_PASSWORD_CREDENTIALS_CODE_GRANT);
			}
		}
		
		// The linker reads the node lazily, on its next getBean.
		mdLinker.setNode(node);
	}
	
	@Override
	public void dispose() {
		mdLinker.dispose();
		super.dispose();
	}

	public void addPages() {
		final Object bean = mdLinker.getBean();
		// Linker returns an AuthorizationCodeGrantBean, so this first check routes it to the
		// authorization code page.
		if(bean instanceof AuthorizationCodeGrantBean) {
			addPage(new AuthorizationCodeGrantPage((Linker)mdLinker));
		} else if(bean instanceof ResourceOwnerGrantBean) {
			addPage(new ResourceOwnerGrantPage((ResourceOwnerLinker)mdLinker));
		}
	}
	
	public boolean performFinish() {
		try {
			// With no token the user is asked to confirm; declining returns false and keeps the
			// wizard open.
			if(!mdLinker.canFinish()) {
				if(!MessageDialog.openQuestion(getContainer().getShell(), Messages.OAuth2Wizard_5, Messages.OAuth2Wizard_6)) {
					return false;
				}
			}
			
			mdLinker.updateMdNode();
			return true;
		} catch (Exception ex) {
			// Failures are logged and shown, and the false return keeps the wizard open.
			StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.jdbc.editor", Messages.OAuth2Wizard_7 + ex.getMessage(), ex), StatusManager.LOG | StatusManager.SHOW);
		}

		return false;
	}
}
