package com.zenriza.ui.custom.out.services;

import java.io.InputStream;

/**
 * Stand-in for the host: the service that converts a JSON schema into the host's JSON node tree,
 * exploring a referenced schema at most recursivityLevel times along a path.
 */
public interface IJsonSchemaConverter<T>
{
	T convertJsonSchema(InputStream jsonSchema, int recursivityLevel, String encoding) throws Exception;
}
