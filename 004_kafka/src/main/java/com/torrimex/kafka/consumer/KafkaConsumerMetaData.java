/*
 * Holds consumer settings read from JSON: the group name, a topic and error-topic description of
 * the producer-side type, connection strings, extra property text, polling limits and tech-header
 * options. Most fields are flagged deserialiazeOnly, while groupName, topic and errorTopic carry
 * no flag.
 */
package com.torrimex.kafka.consumer;

import com.zenriza.engine.core.json.annotation.JsonElement;
import com.torrimex.kafka.producer.KafkaTopicMetaData;

import java.math.BigInteger;

public class KafkaConsumerMetaData {
	@JsonElement(name = "consumerGroupName")
	public String groupName;

	@JsonElement(name = "topic")
	public KafkaTopicMetaData topic;

	@JsonElement(name = "bootstrapServers", deserialiazeOnly = true)
	public String bootstrapServers;

	@JsonElement(name = "schemaRegistryUrl", deserialiazeOnly = true)
	public String schemaRegistryUrl;

	/**
	 * Uses the same KafkaTopicMetaData shape as the main topic, so it has its own key, value and
	 * header field descriptions.
	 */
	@JsonElement(name = "errorTopic")
	public KafkaTopicMetaData errorTopic;

	@JsonElement(name = "serverProperties", deserialiazeOnly = true)
	public String serverProperties;

	@JsonElement(name = "consumerProperties", deserialiazeOnly = true)
	public String consumerProperties;

	/**
	 * These limits are BigInteger, so any size given is kept; no range check is made here.
	 */
	@JsonElement(name = "readMaxPollCalls", deserialiazeOnly = true)
	public BigInteger readMaxPollCalls;

	@JsonElement(name = "readTimeout", deserialiazeOnly = true)
	public BigInteger readTimeout;

	@JsonElement(name = "pollTimeout", deserialiazeOnly = true)
	public BigInteger pollTimeout;

	@JsonElement(name = "techHeaderAsString", deserialiazeOnly = true)
	public Boolean techHeaderAsString;

	@JsonElement(name = "techHeaderPrefix", deserialiazeOnly = true)
	public String techHeaderPrefix;

}
