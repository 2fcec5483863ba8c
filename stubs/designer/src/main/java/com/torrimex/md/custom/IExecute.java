package com.torrimex.md.custom;

import com.torrimex.md.custom.exception.ExecuteException;

import java.util.Map;

/**
 * Stand-in for the host: an action registered on a node type (see META-INF/md-types.xml), run on
 * the selected node.
 */
public interface IExecute
{
	Object run(Object node, String configuration, Map<String, String> params) throws ExecuteException;
}
