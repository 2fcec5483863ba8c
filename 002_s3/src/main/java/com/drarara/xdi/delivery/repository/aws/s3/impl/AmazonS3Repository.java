package com.drarara.xdi.delivery.repository.aws.s3.impl;

import com.zenriza.engine.core.repository.IDeliveryRepositoryInfo;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.runtime.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Delivery repository backed by an S3 bucket, keeping a local cache of downloaded ".deliv" files
 * keyed by delivery name.
 */
public class AmazonS3Repository implements IDeliveryRepositoryPlugin
{

	private final AmazonS3Storage store;

	/**
	 * Must be set through setCacheFolder before files are downloaded; while null, files are
	 * written relative to the working directory.
	 */
	protected File cacheFolder = null;
	/** Map of deliveries information. */
	protected final Map<String, DeliveryInfoWrapper> deliveriesInfo = Collections
			.synchronizedMap(new HashMap<String, DeliveryInfoWrapper>());

	protected final static String FILE_EXTENSION = ".deliv";

	protected final static String PATH_SEPARATOR = "/";

	/**
	 * Time in milliseconds of the last bucket listing; zero makes the first refresh always run.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Builds the S3 client at once, so an invalid region fails here rather than on first use.
	 */
	public AmazonS3Repository(IPluginFactory.IPluginConfiguration configuration)
	{
		this.store = createStore(configuration);
	}

	/**
	 * Overridable so a different credentials provider or a stub store can be supplied.
	 */
	protected AmazonS3Storage createStore(IPluginFactory.IPluginConfiguration configuration)
	{
		return new AmazonS3Storage(configuration, DefaultCredentialsProvider.create());
	}

	/**
	 * Small wrapper to holds {@link DeliveryInfo} and the last update time of the file in AWS-S3 Bucket, to be able to detect final changes and
	 * avoid some unnecessary downloads.
	 *
	 */
	private class DeliveryInfoWrapper
	{

		private DeliveryInfo info;
		private long lastUpdateTimestamp;

		/**
		 * Creates the wrapper
		 * 
		 * @param info
		 *            the delivery information
		 * @param timestamp
		 *            the last modify time of deliv file in AWS S3 bucket
		 */
		public DeliveryInfoWrapper(DeliveryInfo info, long timestamp)
		{
			super();
			this.info = info;
			this.lastUpdateTimestamp = timestamp;
		}

		/**
		 * Return the delivery information
		 * 
		 * @return the delivery information
		 */
		public DeliveryInfo getInfo()
		{
			return info;
		}

		/**
		 * Return the epoch of the last update time of deliv file in AWS S3 bucket
		 * 
		 * @return the last update time in milliseconds
		 */
		public Long getLastUpdateTimestamp()
		{
			return lastUpdateTimestamp;
		}
	}

	@Override
	public File getDeliveryContent(DeliveryInfo deliveryInfo) throws Exception
	{
		// A caller may pass a bare name with no file; the info is then looked up again after a
		// refresh, and null is returned if the delivery is gone.
		if (deliveryInfo.getFile() == null)
		{
			final String deliveryName = deliveryInfo.getName();
			deliveryInfo = getDeliveryInfo(deliveryName);
		}
		return deliveryInfo == null ? null : deliveryInfo.getFile();
	}

	@Override
	public Map<String, DeliveryInfo> getDeliveriesInfo(final boolean refresh) throws Exception
	{
		// Listing is throttled: with a 1000 ms delay, a second refresh 400 ms after the first
		// returns the cached map without calling S3.
		if (refresh && System.currentTimeMillis() - this.lastRefreshTime > this.store.getRefreshDelay())
		{
			// Stamped before listing so concurrent callers arriving during a slow listing skip the
			// refresh.
			this.lastRefreshTime = System.currentTimeMillis();
			final HashMap<String, DeliveryInfoWrapper> currInfos = new HashMap<>();
			// Every matching object is downloaded again on each refresh, even when its timestamp
			// is unchanged; only the map update is skipped.
			final List<S3Object> results = this.store.getList();

			for (final S3Object item : results)
			{
				// Folders and other files under the prefix are ignored.
				if (!item.key().endsWith(FILE_EXTENSION))
				{
					continue;
				}
				final String deliveryName = getDeliveryNameFromObject(item);
				// We create infos associated to the deliveries present in bucket
				final IDeliveryRepositoryPlugin.DeliveryInfo info = createDeliveryInfo(item);
				currInfos.put(deliveryName, new DeliveryInfoWrapper(info, item.lastModified().toEpochMilli()));
			}

			// We check if any of the infos were removed from bucket
			final List<String> keys = getKeysDifference(currInfos);
			// Stale entries are removed before the update so deleted bucket objects disappear from
			// the map.
			for (final String key : keys)
			{
				this.deliveriesInfo.remove(key);
			}

			// updateDeliveries
			synchronized (this.deliveriesInfo)
			{
				for (final String key : currInfos.keySet())
				{
					final DeliveryInfoWrapper currInfo = currInfos.get(key);
					final DeliveryInfoWrapper oldInfo = this.deliveriesInfo.get(key);

					// Only a changed last-modified time replaces the cached entry, keeping the
					// existing DeliveryInfo object for unchanged deliveries.
					if (oldInfo == null || !oldInfo.getLastUpdateTimestamp().equals(currInfo.getLastUpdateTimestamp()))
					{
						this.deliveriesInfo.put(key, currInfo);
					}
				}
			}
		}

		// Returns a fresh copy, so callers cannot change the internal map.
		return getDeliveriesInfoUnwrapped(this.deliveriesInfo);
	}

	/**
	 * Return the list of keys contained in {@link #deliveriesInfo} but not in provided {@code currInfos}
	 *
	 * @param currInfos
	 *            The map to be compared
	 * @return The set difference
	 */
	private List<String> getKeysDifference(final HashMap<String, DeliveryInfoWrapper> currInfos)
	{
		final List<String> res = new ArrayList<String>();

		// Iterating a synchronized map's key set requires holding its lock.
		synchronized (this.deliveriesInfo)
		{
			for (final String key : this.deliveriesInfo.keySet())
			{
				if (!currInfos.containsKey(key))
				{
					res.add(key);
				}
			}
		}
		return res;
	}

	/**
	 * Convert a Map of Wrapped deliveries in a Map of simple delivery. Used to respect getDeliveriesInfo interfaces.
	 *
	 * @param infos
	 *            The map of deliveries to be unwrapped
	 * @return The unwrapped map
	 */
	private Map<String, IDeliveryRepositoryPlugin.DeliveryInfo> getDeliveriesInfoUnwrapped(
			final Map<String, DeliveryInfoWrapper> infos)
	{
		final Map<String, IDeliveryRepositoryPlugin.DeliveryInfo> delivMap = new HashMap<String, IDeliveryRepositoryPlugin.DeliveryInfo>();
		// Iterating a synchronized map's key set requires holding its lock.
		synchronized (infos)
		{
			for (final String key : infos.keySet())
			{
				final DeliveryInfoWrapper wrappedDeliv = infos.get(key);
				delivMap.put(key, wrappedDeliv.getInfo());
			}
		}
		return delivMap;
	}

	/**
	 * Create and populate DeliveryInfo from S3Object
	 *
	 * @param object
	 *            s3Object to create DeliveryInfo from
	 * @return the DeliveryInfo
	 * @throws IOException
	 */
	private DeliveryInfo createDeliveryInfo(final S3Object object) throws IOException
	{
		final DeliveryInfo info = new DeliveryInfo();
		final String deliveryName = getDeliveryNameFromObject(object);
		info.setName(deliveryName);
		// Downloads the object into the cache folder under its full bucket key, path prefix
		// included.
		try (InputStream objectStream = this.store.getObject(object.key()))
		{
			info.setFile(getFile(object.key(), objectStream));
		}
		return info;
	}

	/**
	 * Return a File initialized from the given inputStream
	 *
	 * @param fileName
	 *            the name of the input file
	 * @param inputStream
	 *            data source
	 * @return the File initialized from inputStream (must not be null)
	 * @throws IOException
	 */
	private File getFile(final String fileName, final InputStream inputStream) throws IOException
	{

		final File file = new File(this.cacheFolder, fileName);
		// Rejects keys such as "../x.deliv" that would resolve outside the cache folder.
		checkInsideFolder(this.cacheFolder, file);
		file.getParentFile().mkdirs();
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			IOUtils.copy(inputStream, out);
		}
		return file;
	}

	private static void checkInsideFolder(final File folder, final File file) throws IOException
	{
		// With no cache folder, the working directory is the boundary.
		final File base = (folder == null ? new File("") : folder).getCanonicalFile();
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
		{
			throw new IOException("Invalid delivery file name: " + file.getName());
		}
	}

	@Override
	public DeliveryInfo getDeliveryInfo(final String deliveryName) throws Exception
	{
		// Always asks for a refresh, but the refresh delay may still serve cached data.
		getDeliveriesInfo(true);

		final DeliveryInfoWrapper wrapper = this.deliveriesInfo.get(deliveryName);
		return wrapper == null ? null : wrapper.getInfo();
	}

	@Override
	public DeliveryInfo putDelivery(final InputStream inputStream, final String deliveryName) throws Exception
	{
		final StringBuilder fileName = new StringBuilder(deliveryName);
		// "a" and "a.deliv" both become "a.deliv", so the extension is never doubled.
		if (!deliveryName.endsWith(FILE_EXTENSION))
		{
			fileName.append(FILE_EXTENSION);
		}
		// The upload is not added to the cached map; it appears after the next refresh.
		return this.store.createDelivery(fileName.toString(), getFile(fileName.toString(), inputStream),
				this.cacheFolder);
	}

	@Override
	public void removeDelivery(final String deliveryName) throws Exception
	{
		final StringBuilder sb = new StringBuilder(deliveryName);
		if (!deliveryName.endsWith(FILE_EXTENSION))
		{
			sb.append(FILE_EXTENSION);
		}
		this.store.removeDelivery(sb.toString());
		// The cache is keyed by the name without ".deliv".
		this.deliveriesInfo.remove(sb.substring(0, sb.length() - FILE_EXTENSION.length()));
	}

	@Override
	public IDeliveryRepositoryInfo getInfos()
	{
		return this.store;
	}

	@Override
	public void setCacheFolder(final File cacheFolder)
	{
		this.cacheFolder = cacheFolder;
	}

	/**
	 * Return the name of a deliv file based on his S3Object
	 *
	 * @param object
	 *            Object to get his name
	 * @return the delivery name without preceding path and ".deliv" extension
	 * 
	 */
	private String getDeliveryNameFromObject(final S3Object object)
	{
		// Example: path "in" and key "in/sub/a.deliv" give "sub/a".
		String name = object.key();
		int pathLength = 0;

		if (!this.store.getPath().isEmpty())
		{
			pathLength = this.store.getPath().length() + 1;
		}

		// Cuts at the last dot, so "a.b.deliv" yields "a.b"; keys always end with ".deliv" here.
		name = name.substring(pathLength, name.lastIndexOf("."));
		return name;
	}

}
