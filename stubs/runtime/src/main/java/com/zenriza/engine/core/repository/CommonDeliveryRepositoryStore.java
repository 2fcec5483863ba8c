package com.zenriza.engine.core.repository;

import com.zenriza.engine.shared.plugin.IPluginFactory;

/**
 * Stand-in for the host: base of the delivery repository stores.
 */
public abstract class CommonDeliveryRepositoryStore implements IDeliveryRepositoryInfo
{
	protected CommonDeliveryRepositoryStore(IPluginFactory.IPluginConfiguration configuration)
	{
	}
}
