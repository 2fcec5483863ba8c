package com.torrimex.tech;

/** Stand-in for the host: the kind of an attribute property of a node type. */
public enum PropertyType
{
	STRING, PASSWORD, REFERENCE, KEY_VALUE
}
