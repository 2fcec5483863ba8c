/*
 * Carries consumed records out as JSON. The topics field holds an iterator of Message records.
 * Each record has its key and value, position, timestamp, headers and group, plus separate error
 * text for key and value. Every element here carries the serialiazeOnly flag, and setTopics only
 * stores the iterator it is given.
 */
package com.torrimex.kafka.consumer;

import com.zenriza.engine.core.json.annotation.JsonElement;

import java.util.Iterator;
import java.util.Map;

@JsonElement(name = "e", serialiazeOnly = true)
public class KafkaConsumerExchange {

	/**
	 * An Iterator can be walked only once, so whatever reads this field uses up its elements; a
	 * second pass sees none.
	 */
	@JsonElement(name = "consumer", serialiazeOnly = true)
	public Iterator<Message> topics;

	public static class Message {
		@JsonElement(name = "keyField", serialiazeOnly = true)
		public Object key;
		@JsonElement(name = "valueField", serialiazeOnly = true)
		public Object value;
		@JsonElement(name = "offset", serialiazeOnly = true)
		public Long offset;
		@JsonElement(name = "valueErrorMessage", serialiazeOnly = true)
		public String valueErrorMessage;
		@JsonElement(name = "keyErrorMessage", serialiazeOnly = true)
		public String keyErrorMessage;
		@JsonElement(name = "partition", serialiazeOnly = true)
		public Integer partition;
		@JsonElement(name = "topic", serialiazeOnly = true)
		public String topic;
		@JsonElement(name = "timestamp", serialiazeOnly = true)
		public Long timestamp;
		@JsonElement(name = "headers", serialiazeOnly = true)
		public Map<String, Object> headers;
		@JsonElement(name = "group", serialiazeOnly = true)
		public String group;
	}

	public void setTopics(Iterator<Message> iterator) {
		this.topics = iterator;
	}

}
