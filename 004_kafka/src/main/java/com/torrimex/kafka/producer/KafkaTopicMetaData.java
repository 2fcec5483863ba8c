/*
 * Describes a topic: its physical name and a Field description for the key, the value and each
 * header name. Each Field gives type, serializer, deserializer, content type and schema text.
 */
package com.torrimex.kafka.producer;

import com.zenriza.engine.core.json.annotation.JsonElement;

import java.util.Map;

public class KafkaTopicMetaData {
	public enum ContentType {
		/**
		 * Only two content types exist here, json and avro, both in lowercase.
		 */
		json, avro;
	}

	public static final class Field {
		@JsonElement(name = "type")
		public String type;

		@JsonElement(name = "serializer")
		public String serializer;

		@JsonElement(name = "deserializer")
		public String deserializer;

		@JsonElement(name = "contentType")
		public ContentType contentType;

		@JsonElement(name = "schema")
		public String schema;
	}

	@JsonElement(name = "physicalName")
	public String topicName;

	@JsonElement(name = "keyField")
	public Field key;
	@JsonElement(name = "valueField")
	public Field value;

	@JsonElement(name = "headers")
	public Map<String, Field> headers;

}
