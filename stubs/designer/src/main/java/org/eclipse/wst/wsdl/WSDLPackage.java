package org.eclipse.wst.wsdl;

/** Stand-in for Eclipse WST's WSDL model (not served): the package of the WSDL model, registered for the WSDL namespace. */
public final class WSDLPackage
{
	public static final WSDLPackage eINSTANCE = new WSDLPackage();

	private WSDLPackage()
	{
	}
}
