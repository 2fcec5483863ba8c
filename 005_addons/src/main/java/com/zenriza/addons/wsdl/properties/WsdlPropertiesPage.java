/*
 * Embeds a WSDL properties composite in a property page, giving it the page's node and showing its
 * error messages in the page's error area, while hiding the defaults and Apply buttons.
 */
package com.zenriza.addons.wsdl.properties;

import com.zenriza.addons.wsdl.composite.WsdlPropertiesComposite;
import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.torrimex.md.MdNode;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WsdlPropertiesPage extends MdPropertyPage {

    private WsdlPropertiesComposite composite;

    @Override
    protected Control createContents(final Composite parent) {

        // This anonymous subclass routes the composite's callbacks back to this page; completion
        // reports are ignored.
        this.composite = new WsdlPropertiesComposite(parent, SWT.NONE) {

            @Override
            public void handleErrorMessage(final String errorMessage) {
                WsdlPropertiesPage.this.setErrorMessage(errorMessage);
            }

            @Override
            public MdNode getWsdl() {
                return WsdlPropertiesPage.this.getMdNode();
            }

            @Override
            public void handleIsComplete(final boolean isComplete) {
            }

        };
        return this.composite;
    }

    @Override
    public void createControl(final Composite parent) {
        super.createControl(parent);
        // The buttons are built by super.createControl, so they can only be hidden after that
        // call.
        this.getDefaultsButton().setVisible(false);
        this.getApplyButton().setVisible(false);
    }

    @Override
    public void setVisible(final boolean visible) {
        // Relies on createContents having already set the composite field.
        this.composite.setVisible(visible);
        super.setVisible(visible);
    }
}
