package com.drarara.xdi.component.google.platform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Service-account credentials from a local file and from a string. */
class GooglePlatformCredentialsHelperTest
{
	private static final String JSON = "{\"type\":\"service_account\",\"client_email\":\"robot@example.iam\","
			+ "\"private_key_id\":\"k1\",\"private_key\":\"-----BEGIN PRIVATE KEY-----\\nMIIB\\n-----END PRIVATE KEY-----\\n\"}";

	@Test
	void readsLocalFileAndString(@TempDir Path folder) throws Exception
	{
		Path file = Files.writeString(folder.resolve("key.json"), JSON);
		Map<String, String> fromFile = GooglePlatformCredentialsHelper.getCredentials("LocalFile", file.toString(), null);
		assertEquals(Map.of("client_email", "robot@example.iam", "private_key_id", "k1",
				"private_key", "-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n"), fromFile);
		assertEquals(fromFile, GooglePlatformCredentialsHelper.getCredentials("String", null, JSON));
	}

	@Test
	void unknownModeIsNotFound()
	{
		assertThrows(RuntimeException.class, () -> GooglePlatformCredentialsHelper.getCredentials("Vault", "x", "{}"));
	}
}
