package com.zenriza.host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import javax.imageio.ImageIO;

/**
 * Stand-in for the host: the platform:/plugin/&lt;bundle&gt;/&lt;path&gt; URL scheme of the running
 * product. The path is looked up on the class path (each part's resources); a missing file, such
 * as an icon of the product's own bundles, reads as a blank 16x16 PNG placeholder. Registered in
 * META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public class PlatformURLHandler extends URLStreamHandlerProvider
{
	@Override
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if (!"platform".equals(protocol)) //$NON-NLS-1$
		{
			return null;
		}
		return new URLStreamHandler()
		{
			@Override
			protected URLConnection openConnection(URL url) throws IOException
			{
				// Drops the bundle name; Eclipse looks only in that bundle, here any class path
				// entry answers.
				String path = url.getPath().replaceFirst("^/+(plugin|fragment)/[^/]+/+", ""); //$NON-NLS-1$ //$NON-NLS-2$
				URL resource = Thread.currentThread().getContextClassLoader().getResource(path);
				if (resource != null)
				{
					return resource.openConnection();
				}
				return new URLConnection(url)
				{
					@Override
					public void connect()
					{
					}

					@Override
					public InputStream getInputStream() throws IOException
					{
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png); //$NON-NLS-1$
						return new ByteArrayInputStream(png.toByteArray());
					}
				};
			}
		};
	}
}
