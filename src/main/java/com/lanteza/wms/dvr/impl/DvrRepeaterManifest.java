/*
 * Adds only a reference to its store; it overrides nothing, so it behaves exactly like
 * DvrInternalManifest, with an empty refreshManifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * The manifest of a repeater store: it is filled from the origin's manifest messages and kept in memory only.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
	}
}
