package com.torrimex.md;

/** Stand-in for the host: the top node of a metadata file (its container is the DocumentRoot). */
public interface MdRootNode extends MdNode
{
}
