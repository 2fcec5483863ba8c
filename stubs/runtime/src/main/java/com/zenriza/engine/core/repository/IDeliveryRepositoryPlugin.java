package com.zenriza.engine.core.repository;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Stand-in for the host: the engine's contract for a repository of deliveries (".deliv" files).
 */
public interface IDeliveryRepositoryPlugin
{
	File getDeliveryContent(DeliveryInfo deliveryInfo) throws Exception;

	Map<String, DeliveryInfo> getDeliveriesInfo(boolean refresh) throws Exception;

	DeliveryInfo getDeliveryInfo(String deliveryName) throws Exception;

	DeliveryInfo putDelivery(InputStream inputStream, String deliveryName) throws Exception;

	void removeDelivery(String deliveryName) throws Exception;

	IDeliveryRepositoryInfo getInfos();

	void setCacheFolder(File cacheFolder);

	/** A delivery's name and its local file. */
	class DeliveryInfo
	{
		private String name;
		private File file;

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public File getFile()
		{
			return file;
		}

		public void setFile(File file)
		{
			this.file = file;
		}
	}
}
