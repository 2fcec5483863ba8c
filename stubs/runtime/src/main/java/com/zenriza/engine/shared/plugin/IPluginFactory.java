package com.zenriza.engine.shared.plugin;

/**
 * Stand-in for the host: the engine's plug-in factory contract. The engine instantiates a factory by
 * class name and hands it the plug-in's configuration.
 */
public interface IPluginFactory<T>
{
	T createPlugin(IPluginConfiguration configuration, IRelativePathResolver resolver) throws Exception;

	/** The plug-in's configuration properties. */
	interface IPluginConfiguration
	{
		String getProperty(String name);
	}

	/** Resolves a path relative to the engine's installation. */
	interface IRelativePathResolver
	{
	}
}
