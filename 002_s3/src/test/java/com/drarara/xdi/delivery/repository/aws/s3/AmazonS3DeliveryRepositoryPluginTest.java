package com.drarara.xdi.delivery.repository.aws.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zenriza.engine.core.repository.IDeliveryRepositoryPlugin;
import com.zenriza.host.RuntimeLauncher;

/** The delivery repository on an S3Mock bucket, created as the runtime launcher creates it. */
class AmazonS3DeliveryRepositoryPluginTest
{
	private static Process s3mock;

	private static int httpPort;

	@BeforeAll
	static void startS3Mock() throws Exception
	{
		String jar = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
		{
			if (entry.contains("s3mock"))
			{
				jar = entry;
			}
		}
		assertNotNull(jar, "no S3Mock jar on the test class path");
		int httpsPort;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
				java.net.ServerSocket other = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			httpPort = free.getLocalPort();
			httpsPort = other.getLocalPort();
		}
		System.setProperty("aws.endpointUrlS3", "http://127.0.0.1:" + httpPort);
		s3mock = new ProcessBuilder("java", "-jar", jar, "--server.address=127.0.0.1", "--server.port=" + httpsPort,
				"--com.adobe.testing.s3mock.httpPort=" + httpPort, "--com.adobe.testing.s3mock.store.initialBuckets=deliveries",
				"--spring.main.sources=file:../stubs/s3mock/loopback.xml").inheritIO().start();
		for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(500))
		{
			try
			{
				if (((HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/deliveries").openConnection()).getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					return;
				}
			}
			catch (Exception notYet)
			{
				// S3Mock is still starting
			}
		}
		throw new IllegalStateException("S3Mock did not answer on port " + httpPort + " within two minutes");
	}

	@AfterAll
	static void stopS3Mock()
	{
		s3mock.destroy();
	}

	private static IDeliveryRepositoryPlugin repository(String path, Path cache) throws Exception
	{
		Properties configuration = new Properties();
		configuration.setProperty("awsRegion", "us-east-1");
		configuration.setProperty("bucket", "deliveries");
		configuration.setProperty("path", path);
		return RuntimeLauncher.createRepository(AmazonS3DeliveryRepositoryPlugin.class.getName(), configuration, cache.toFile());
	}

	@Test
	void putListGetRemove(@TempDir Path cache, @TempDir Path otherCache) throws Exception
	{
		IDeliveryRepositoryPlugin repository = repository("in", cache);
		repository.putDelivery(new ByteArrayInputStream("content a".getBytes(StandardCharsets.UTF_8)), "a");
		// a key under "inbox/" is no delivery of the path "in"
		repository("inbox", otherCache).putDelivery(new ByteArrayInputStream("c".getBytes(StandardCharsets.UTF_8)), "c.deliv");

		assertEquals(java.util.Set.of("a"), repository.getDeliveriesInfo(true).keySet());
		IDeliveryRepositoryPlugin.DeliveryInfo info = repository.getDeliveryInfo("a");
		assertEquals("content a", Files.readString(repository.getDeliveryContent(info).toPath()));

		repository.removeDelivery("a");
		Thread.sleep(1100); // listings are throttled to one a second
		assertNull(repository.getDeliveryInfo("a"));
		IDeliveryRepositoryPlugin.DeliveryInfo nameOnly = new IDeliveryRepositoryPlugin.DeliveryInfo();
		nameOnly.setName("a");
		assertNull(repository.getDeliveryContent(nameOnly));
		assertEquals(0, repository.getDeliveriesInfo(true).size());
	}
}
