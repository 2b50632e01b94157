/*
 * Common view returned by the per-codec configuration parsers, so a caller reads sizes, profile
 * and rate without knowing which codec was parsed.
 */
package com.lanteza.wms.media.model;

/**
 * What a parsed video codec configuration tells: codec, profile, level, frame and display size, frame rate.
 */
public interface ICodecConfigInfoVideo
{
	public int getCodec();

	public int getProfile();

	public int getLevel();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public double getFrameRate();
}
