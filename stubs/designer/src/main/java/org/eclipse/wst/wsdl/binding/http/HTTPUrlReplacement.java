package org.eclipse.wst.wsdl.binding.http;

import org.eclipse.wst.wsdl.ExtensibilityElement;

/** Stand-in for Eclipse WST's WSDL model (not served): an http:urlReplacement. */
public class HTTPUrlReplacement extends ExtensibilityElement
{
}
