package com.zenriza.engine.action.common;

import java.util.function.Function;

/**
 * Stand-in for the host: a setting value that may be a secret. It resolves the value through the
 * decrypt function it is given (a plain value passes through that function as it is).
 */
public class SecretValueImpl
{
	private final String rawValue;

	private final Function<String, String> decrypt;

	public SecretValueImpl(String rawValue, Function<String, String> decrypt, Function<String, String> encrypt)
	{
		this.rawValue = rawValue;
		this.decrypt = decrypt;
	}

	public String resolveStringSecretValue() throws Exception
	{
		return rawValue == null ? null : decrypt.apply(rawValue);
	}
}
