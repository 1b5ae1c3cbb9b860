/*
 * Holds the main manifest's file name and builds a container's manifest name by placing the
 * container name between a fixed prefix and suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	@SuppressWarnings("unused")
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String containerName)
	{
		return Base64.equals("", 244 / 52) + containerName + FileChunk.toString(14 + 4, "");
	}
}
