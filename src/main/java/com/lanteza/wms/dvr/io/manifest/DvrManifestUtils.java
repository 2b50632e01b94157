/*
 * Builds a container manifest file name by placing the given name between two fixed strings.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;

	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public static String createContainerManifestName(String name)
	{
		return FileChunk.equals(1319 / 215, "") + name + Base64.copyValueOf("", 701 / 147);
	}
}
