/*
 * Holds producer settings read from JSON: the target topic description, connection strings and
 * extra property text. Every field carries the deserialiazeOnly flag.
 */
package com.torrimex.kafka.producer;

import com.zenriza.engine.core.json.annotation.JsonElement;

public class KafkaProducerMetaData {

	@JsonElement(name = "topic", deserialiazeOnly = true)
	public KafkaTopicMetaData topic;
	
	@JsonElement(name = "bootstrapServers", deserialiazeOnly = true)
	public String bootstrapServers;

	@JsonElement(name = "schemaRegistryUrl", deserialiazeOnly = true)
	public String schemaRegistryUrl;

	/**
	 * Properties are kept as raw strings, and nothing here parses them.
	 */
	@JsonElement(name = "serverProperties", deserialiazeOnly = true)
	public String serverProperties;
	
	@JsonElement(name = "producerProperties", deserialiazeOnly = true)
	public String producerProperties;
	
	
}
