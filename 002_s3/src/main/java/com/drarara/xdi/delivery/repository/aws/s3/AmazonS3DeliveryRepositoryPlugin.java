/*
 * Plugin factory that builds the S3-backed delivery repository, passing it only the plugin
 * configuration.
 */
package com.drarara.xdi.delivery.repository.aws.s3;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.engine.shared.plugin.IPluginFactory;
import com.drarara.xdi.delivery.repository.aws.s3.impl.AmazonS3Repository;

public class AmazonS3DeliveryRepositoryPlugin implements IPluginFactory<IDeliveryRepositoryPlugin>
{

	@Override
	public IDeliveryRepositoryPlugin createPlugin(IPluginConfiguration configuration, IRelativePathResolver resolver)
			throws Exception
	{
		// Each call returns a new repository, which builds its own S3 client from the configured
		// region and the default credentials chain.
		return new AmazonS3Repository(configuration);
	}

}
