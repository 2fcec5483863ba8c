package org.eclipse.wst.wsdl.binding.mime;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): a mime:multipartRelated. */
public class MIMEMultipartRelated extends ExtensibilityElement
{
}
