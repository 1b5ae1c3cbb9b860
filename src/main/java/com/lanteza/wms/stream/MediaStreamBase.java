package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Server-wide stream information: the product name the server reports and the licence information
 * map. Nothing fills the licence map with a key; a look-up of a missing entry gives null.
 */
public class MediaStreamBase
{
	public static final String productName = "Lanteza Media Server";
	public static final String versionPrefix = productName;
	public static final String p = productName;

	/**
	 * The map is synchronized for single reads and writes; iterating over it still needs a lock on
	 * the map itself.
	 */
	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}
