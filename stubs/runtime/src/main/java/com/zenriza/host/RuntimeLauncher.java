package com.zenriza.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin.DeliveryInfo;
import com.zenriza.engine.shared.plugin.IPluginFactory;

/**
 * Stand-in for the host: the runtime launcher. It does what the engine does with the runtime
 * parts, and no more: it creates a plug-in from its factory class name and configuration, or calls
 * a static helper, and prints what it returns.
 *
 * <pre>
 * delivery-repository FACTORY_CLASS CONFIG.properties CACHE_FOLDER list
 * delivery-repository FACTORY_CLASS CONFIG.properties CACHE_FOLDER get NAME
 * delivery-repository FACTORY_CLASS CONFIG.properties CACHE_FOLDER put FILE NAME
 * delivery-repository FACTORY_CLASS CONFIG.properties CACHE_FOLDER remove NAME
 * google-credentials MODE [FILE|JSON]
 * transformer CLASS PROPERTIES-FILE [INPUT-FILE]
 * </pre>
 */
public class RuntimeLauncher
{
	private static final String GOOGLE_CREDENTIALS_HELPER = "com.drarara.xdi.component.google.platform.runtime.GooglePlatformCredentialsHelper";

	/** Runs the command, then ends the JVM (the S3 client keeps threads alive): status 1 when it failed. */
	public static void main(String[] args)
	{
		int status = 0;
		try
		{
			run(args);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			status = 1;
		}
		System.exit(status);
	}

	private static void run(String[] args) throws Exception
	{
		if (args.length >= 5 && "delivery-repository".equals(args[0]))
		{
			deliveryRepository(args[1], new File(args[2]), new File(args[3]), Arrays.copyOfRange(args, 4, args.length));
		}
		else if (args.length >= 2 && "google-credentials".equals(args[0]))
		{
			String source = args.length > 2 ? args[2] : null;
			Object credentials = Class.forName(GOOGLE_CREDENTIALS_HELPER)
					.getMethod("getCredentials", String.class, String.class, String.class)
					.invoke(null, args[1], source, source);
			System.out.println(credentials);
		}
		else if (args.length >= 3 && "transformer".equals(args[0]))
		{
			Properties properties = new Properties();
			try (Reader reader = Files.newBufferedReader(new File(args[2]).toPath()))
			{
				properties.load(reader);
			}
			try (InputStream in = args.length > 3 ? new FileInputStream(args[3]) : System.in)
			{
				OutputStreamTransformer transformer = createTransformer(args[1], properties);
				transformer.transform(in, System.out);
				System.out.println();
				System.out.println("statistics: " + transformer.getStatistics());
			}
		}
		else
		{
			System.err.println("usage: delivery-repository FACTORY_CLASS CONFIG.properties CACHE_FOLDER list|get NAME|put FILE NAME|remove NAME");
			System.err.println("       google-credentials LocalFile|ApplicationDefault|String [FILE|JSON]");
			System.err.println("       transformer CLASS PROPERTIES-FILE [INPUT-FILE]");
			System.exit(2);
		}
	}

	/** Creates the repository as the engine does: factory by class name, configuration, cache folder. */
	public static IDeliveryRepositoryPlugin createRepository(String factoryClass, Properties configuration, File cacheFolder) throws Exception
	{
		@SuppressWarnings("unchecked")
		IPluginFactory<IDeliveryRepositoryPlugin> factory = (IPluginFactory<IDeliveryRepositoryPlugin>) Class.forName(factoryClass)
				.getDeclaredConstructor().newInstance();
		IDeliveryRepositoryPlugin repository = factory.createPlugin(configuration::getProperty, new IPluginFactory.IRelativePathResolver()
		{
		});
		repository.setCacheFolder(cacheFolder);
		return repository;
	}

	/** Creates the transformer as the engine does: by class name, with the properties of its settings. */
	public static OutputStreamTransformer createTransformer(String transformerClass, Properties properties) throws Exception
	{
		OutputStreamTransformer transformer = (OutputStreamTransformer) Class.forName(transformerClass).getDeclaredConstructor().newInstance();
		properties.stringPropertyNames().forEach(name -> transformer.setProperty(name, properties.getProperty(name)));
		return transformer;
	}

	private static void deliveryRepository(String factoryClass, File configurationFile, File cacheFolder, String[] command) throws Exception
	{
		Properties configuration = new Properties();
		try (Reader reader = Files.newBufferedReader(configurationFile.toPath()))
		{
			configuration.load(reader);
		}
		IDeliveryRepositoryPlugin repository = createRepository(factoryClass, configuration, cacheFolder);
		switch (command[0])
		{
			case "list":
				for (Map.Entry<String, DeliveryInfo> entry : repository.getDeliveriesInfo(true).entrySet())
				{
					System.out.println(entry.getKey() + "\t" + entry.getValue().getFile());
				}
				break;
			case "get":
				DeliveryInfo info = repository.getDeliveryInfo(command[1]);
				System.out.println(info == null ? "no delivery " + command[1] : info.getName() + "\t" + repository.getDeliveryContent(info));
				break;
			case "put":
				try (InputStream in = new FileInputStream(command[1]))
				{
					DeliveryInfo put = repository.putDelivery(in, command[2]);
					System.out.println(put.getName() + "\t" + put.getFile());
				}
				break;
			case "remove":
				repository.removeDelivery(command[1]);
				System.out.println("removed " + command[1]);
				break;
			default:
				throw new IllegalArgumentException("unknown command " + command[0]);
		}
	}
}
