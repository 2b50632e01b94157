/*
 * Writes DVR manifests to the log for debugging, one entry per line. dumpManifest dumps channels
 * 0, 999, 998, 9 and 8, in that order, through dumpChannelManifest. dumpChannelManifest walks a
 * channel's index map in its iteration order and sends each kept value to dumpManifestEntry. Every
 * line starts with the caller's header.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils {
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;
	public static void dumpManifest(String dumpHeader, IDvrManifest manifest, boolean bVerbose) {
		dumpChannelManifest(dumpHeader, manifest.getManifestChannel(0), bVerbose);
		dumpChannelManifest(dumpHeader, manifest.getManifestChannel(999), bVerbose);
		dumpChannelManifest(dumpHeader, manifest.getManifestChannel(998), bVerbose);
		dumpChannelManifest(dumpHeader, manifest.getManifestChannel(9), bVerbose);
		dumpChannelManifest(dumpHeader, manifest.getManifestChannel(8), bVerbose);
	}
	
	/**
	 * The overloads without a flag pass true, which turns on shortening.
	 */
	public static void dumpManifest(String dumpHeader, IDvrManifest manifest) {
		DvrManifestDebugUtils.dumpManifest(dumpHeader, manifest, true);
	}

	public static void dumpChannelManifest(String dumpHeader, IDvrChannelManifest manifest) {
		DvrManifestDebugUtils.dumpChannelManifest(dumpHeader, manifest, true);
	}

	public static void dumpChannelManifest(String dumpHeader, IDvrChannelManifest manifest, boolean bVerbose) {

		// i starts at -1 so the first increment gives index 0 to the first entry.
		int i = -1;
		boolean bShorten = false;

		Set<? extends Map.Entry<?, ?>> exportEntries = manifest.getIndexMap().entrySet();
		
		int totalEntries = exportEntries.size();
		
		// when shortened, only the first and the last entry are logged, with a marker line in between
		bShorten = bVerbose && totalEntries > 2;
		
		for (Map.Entry<?, ?> entry : exportEntries) {
			
			i++;
			
			if (bShorten) {
				// With 5 entries, index 0 is logged, index 1 is replaced by the marker line, 2 and
				// 3 are skipped, and index 4 is logged. With 2 or fewer entries every entry is
				// logged.
				if (i == 1) {
					String logMsg = new StringBuilder()
						.append(dumpHeader)
						.append(FileChunk.equals(46 + 55, ""))
						.toString();
							
					WMSLoggerFactory.getLogger(logClass).info(logMsg);
					continue;
				}
				else if (i >= 1 && i < totalEntries-1) {
					continue;
				}
			}
			// Each map value is cast, so a value that is not a DvrManifestEntry throws
			// ClassCastException.
			dumpManifestEntry(dumpHeader, (DvrManifestEntry) entry.getValue());
		}
	}	
	
	public static void dumpManifestEntry(String dumpHeader, DvrManifestEntry entry) {
		String logMsg = String.format(
			FileChunk.equals(97 + 26, ""),
			dumpHeader, entry);
		
		WMSLoggerFactory.getLogger(logClass).info(logMsg);
		
	}
	

}
