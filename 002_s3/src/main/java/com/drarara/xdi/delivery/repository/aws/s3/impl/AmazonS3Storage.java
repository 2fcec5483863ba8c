package com.drarara.xdi.delivery.repository.aws.s3.impl;

import com.zenriza.engine.core.repository.CommonDeliveryRepositoryStore;
import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.zenriza.runtime.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

/**
 * Holds the bucket settings and S3 client; all keys are built from the configured path prefix.
 */
public class AmazonS3Storage extends CommonDeliveryRepositoryStore
{

	public static final String	AWS_TYPE	= "Amazon S3";

	// Configuration property keys
	public static final String	AWS_REGION			= "awsRegion";	
	public static final String	BUCKET_NAME			= "bucket";
	public static final String 	PATH_ATTR			= "path";
	public static final String	FILE_EXTENSION		= ".deliv";

	private String region = null;

	private String bucket = null;

	private String path = null;

	private S3Client service;


	private long refreshDelay = 1000;


	public AmazonS3Storage(IPluginFactory.IPluginConfiguration conf, AwsCredentialsProvider credentials)
	{
		super(conf);
		this.region	= conf.getProperty(AWS_REGION);
		this.bucket = conf.getProperty(BUCKET_NAME);

		// A missing path or "/" means the bucket root, stored as an empty prefix.
		if(conf.getProperty(PATH_ATTR) == null || conf.getProperty(PATH_ATTR).equals("/"))
		{
			this.path  = "";
		}
		else
		{
			this.path  = conf.getProperty(PATH_ATTR);
		}

		// Region.of accepts any string; an unknown region only fails when a request is made.
		this.service = S3Client.builder()
				.credentialsProvider(credentials)
				.region(Region.of(this.region))
				.build();
	}

	@Override
	public String getType()
	{
		return AWS_TYPE;
	}

	protected String getPath()
	{
		return this.path;
	}

	/**
	 * Get list of objects under the configured path of the S3 Bucket
	 *
	 * @return object list in S3 Bucket
	 */
	public List<S3Object> getList()
	{
		// The prefix ends with "/", so path "in" does not list keys under "inbox/".
		ListObjectsV2Request listObjectsV2Request = ListObjectsV2Request.builder()
				.bucket(this.bucket)
				.prefix(this.path.isEmpty() ? this.path : this.path + "/")
				.build();
		ListObjectsV2Iterable listObjectsV2Iterable = this.service.listObjectsV2Paginator(listObjectsV2Request);
		List<S3Object> s3ObjectsList = new ArrayList<S3Object>();

		// The paginator fetches every page, so very large buckets are fully held in memory.
		for (ListObjectsV2Response page : listObjectsV2Iterable) {
			s3ObjectsList.addAll(page.contents());
		}
		return s3ObjectsList;
	}

	/**
	 * Get a delivery from S3 Bucket
	 *
	 * @param key delivery name in the scope of the bucket
	 *
	 * @return input stream of the object fetched in S3 Bucket
	 */
	public ResponseInputStream<GetObjectResponse> getObject(String key)
	{
		GetObjectRequest getObjectRequest = GetObjectRequest.builder()
				.bucket(this.bucket)
				.key(key)
				.build();
		return this.service.getObject(getObjectRequest);
	}

	/**
	 * Create a deliv file in Amazon S3 Bucket and return {@link IDeliveryRepositoryPlugin.DeliveryInfo} associated
	 *
	 * @param deliveryFileName the name of the deliv to be registered
	 *
	 * @return the {@link IDeliveryRepositoryPlugin.DeliveryInfo} information associated to the delivery
	 */
	public IDeliveryRepositoryPlugin.DeliveryInfo createDelivery(final String deliveryFileName, File file, final File cacheFolder) throws IOException
	{
		if (!deliveryFileName.endsWith(FILE_EXTENSION))
		{
			throw new IOException("Delivery file name must end with " + FILE_EXTENSION);
		}

		final String deliveryPath = getDeliveryPath(deliveryFileName);

		final PutObjectRequest putObjectRequest = PutObjectRequest.builder()
				.bucket(this.bucket)
				.key(deliveryPath)
				.build();

		// Uploads from the local cached copy rather than the original stream, which is already
		// consumed.
		service.putObject(putObjectRequest, Paths.get(file.getPath()));

		final IDeliveryRepositoryPlugin.DeliveryInfo info = new IDeliveryRepositoryPlugin.DeliveryInfo();
		// The name here keeps the ".deliv" extension, unlike names built from a listing.
		info.setName(deliveryFileName);
		// Downloads the object just uploaded back into the cache under its full key.
		try (InputStream object = this.getObject(deliveryPath))
		{
			info.setFile(getFile(deliveryPath, object, cacheFolder));
		}

		return info;
	}

	/**
	 * Will return the temporary copied delivery
	 *
	 * @param fileName the name of the file in the cache folder
	 * @param objectStream data source
	 * @param cacheFolder the folder where to put the tmp file
	 *
	 * @return Temporary file available on the local server
	 *
	 * @throws IOException
	 */
	private File getFile(String fileName, InputStream objectStream, File cacheFolder) throws IOException
	{
		final File file = new File(cacheFolder, fileName);
		final File base = (cacheFolder == null ? new File("") : cacheFolder).getCanonicalFile();
		// Canonical paths resolve "..": a name escaping the cache folder is rejected before
		// anything is written.
		if (!file.getCanonicalFile().toPath().startsWith(base.toPath()))
		{
			throw new IOException("Invalid delivery file name: " + file.getName());
		}
		file.getParentFile().mkdirs();

		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file)))
		{
			IOUtils.copy(objectStream, out);
		}

		return file;
	}

	/**
	 * @param deliveryFileName the destination file name
	 * @return the ".deliv" file's key where the delivery should be persisted in the S3 Bucket
	 */
	private String getDeliveryPath(final String deliveryFileName)
	{
		final StringBuilder sb = new StringBuilder(this.path);
		// Example: path "in" and "a.deliv" give "in/a.deliv"; an empty path gives "a.deliv".
		if(!"/".equals(this.path) && !this.path.isEmpty())
		{
			sb.append("/");
		}
		sb.append(deliveryFileName);
		return sb.toString();
	}

	/**
	 * Delete a delivery from S3 Bucket
	 * @param deliveryName file name of the delivery, with the .deliv extension and without path
	 * 
	 * @throws IOException
	 */
	public void removeDelivery(final String deliveryName) throws IOException
	{
		// Checked here so a non-delivery key under the prefix can never be deleted through this
		// method.
		if (!deliveryName.endsWith(FILE_EXTENSION))
		{
			throw new IOException("File does not end with .deliv, it is not a delivery");
		}
		final String deliveryPath = getDeliveryPath(deliveryName);
		DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
				.bucket(this.bucket)
				.key(deliveryPath)
				.build();
		this.service.deleteObject(deleteObjectRequest);
	}

	public long getRefreshDelay()
	{
		return this.refreshDelay;
	}
}
