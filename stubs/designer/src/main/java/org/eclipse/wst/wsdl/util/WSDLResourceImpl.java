package org.eclipse.wst.wsdl.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLLocator;
import javax.wsdl.xml.WSDLReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.wst.wsdl.Definition;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for Eclipse WST's WSDL model (not served): a WSDL document, read by wsdl4j. Its first
 * content is the {@link Definition}, then the XSD models of its schemas. The documents that it
 * imports are read through the resource set's URI converter, as the document itself.
 */
public class WSDLResourceImpl extends ResourceImpl
{
	public WSDLResourceImpl(URI uri)
	{
		super(uri);
	}

	@Override
	protected void doLoad(InputStream in, Map<?, ?> options) throws IOException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(in, getURI().toString());
			WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
			reader.setFeature("javax.wsdl.verbose", false); //$NON-NLS-1$
			javax.wsdl.Definition definition = reader.readWSDL(new Locator(), document.getDocumentElement());
			getContents().add(0, new Definition(definition, document.getDocumentElement(), this));
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (WSDLException e)
		{
			throw new IOWrappedException(e.getTargetException() != null ? e.getTargetException() : e);
		}
		catch (Exception e)
		{
			throw new IOWrappedException(e);
		}
	}

	/** Opens imported documents through the URI converter. */
	private class Locator implements WSDLLocator
	{
		private String latest;

		@Override
		public InputSource getBaseInputSource()
		{
			return null; // the document is read already
		}

		@Override
		public InputSource getImportInputSource(String parentLocation, String importLocation)
		{
			URI uri = URI.createURI(importLocation);
			latest = (parentLocation == null ? uri : uri.resolve(URI.createURI(parentLocation))).toString();
			try
			{
				InputSource source = new InputSource(getURIConverter().createInputStream(URI.createURI(latest)));
				source.setSystemId(latest);
				return source;
			}
			catch (IOException e)
			{
				return null; // wsdl4j reports the document it cannot read
			}
		}

		@Override
		public String getBaseURI()
		{
			return getURI().toString();
		}

		@Override
		public String getLatestImportURI()
		{
			return latest;
		}

		@Override
		public void close()
		{
		}
	}
}
