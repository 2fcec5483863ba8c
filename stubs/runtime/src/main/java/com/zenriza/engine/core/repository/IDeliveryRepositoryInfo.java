package com.zenriza.engine.core.repository;

/**
 * Stand-in for the host: describes a delivery repository.
 */
public interface IDeliveryRepositoryInfo
{
	String getType();
}
