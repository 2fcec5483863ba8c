package org.eclipse.wst.wsdl;

/** Stand-in for Eclipse WST's WSDL model (not served): an extension element of a WSDL element (SOAP 1.1, HTTP and MIME bindings). */
public abstract class ExtensibilityElement
{
}
