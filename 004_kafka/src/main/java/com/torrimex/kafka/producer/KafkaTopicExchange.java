/*
 * Shapes one outgoing record and its outcome. Key, value and headers are flagged deserialiazeOnly
 * as input, while offset, partition, topic and timestamp are flagged serialiazeOnly.
 */
package com.torrimex.kafka.producer;

import com.zenriza.engine.core.json.annotation.JsonElement;

import java.util.Map;

public class KafkaTopicExchange {
	@JsonElement(name = "keyField", deserialiazeOnly = true)
	public Object key;
	@JsonElement(name = "valueField", deserialiazeOnly = true)
	public Object value;
	@JsonElement(name = "headers", deserialiazeOnly = true)
	public Map<String, Object> headers;

	/**
	 * Boxed types allow null where no value is set.
	 */
	@JsonElement(name = "offset", serialiazeOnly = true)
	public Long offset;
	@JsonElement(name = "partition", serialiazeOnly = true)
	public Integer partition;
	@JsonElement(name = "topic", serialiazeOnly = true)
	public String topic;
	@JsonElement(name = "timestamp", serialiazeOnly = true)
	public Long timestamp;

}
