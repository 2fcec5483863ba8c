package org.eclipse.wst.wsdl.internal.util;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryImpl;
import org.eclipse.wst.wsdl.util.WSDLResourceImpl;

/** Stand-in for Eclipse WST's WSDL model (not served): creates WSDL resources. */
public class WSDLResourceFactoryImpl extends ResourceFactoryImpl
{
	@Override
	public Resource createResource(URI uri)
	{
		return new WSDLResourceImpl(uri);
	}
}
