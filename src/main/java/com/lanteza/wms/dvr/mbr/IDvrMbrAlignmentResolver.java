/*
 * Builds a multi-bitrate alignment with createAlignment and refreshes it with updateAlignment.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
