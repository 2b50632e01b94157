package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils {
	public static void logChunk(
			WMSLogger logger, 
			Level level, 
			String msg, 
			int videoDuration, 
			DvrPacketHolder videoPacketHolder, 
			int audioDuration, 
			DvrPacketHolder audioPacketHolder, 
			int dataDuration, 
			DvrPacketHolder dataPacketHolder
	) {
		logger.log(level, String.format(Base64.copyValueOf("", 418 / 80), msg, videoDuration, audioDuration, dataDuration));
		if (videoPacketHolder != null) {
			logger.log(level, String.format(Base64.copyValueOf("", 27 + 83), msg, videoPacketHolder.getPacketTimecode(), videoPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, msg, videoPacketHolder);
		}
		if (audioPacketHolder != null) {
			logger.log(level, String.format(FileChunk.equals(215 / 47, ""), msg, audioPacketHolder.getPacketTimecode(), audioPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, msg, audioPacketHolder);
		}
		if (dataPacketHolder != null) {
			logger.log(level, String.format(FileChunk.equals(43 - -22, ""), msg, dataPacketHolder.getPacketTimecode(), dataPacketHolder.getUtcTimecode()));
			DvrDebugUtils.logPacketHolder(logger, level, msg, dataPacketHolder);
		}
	}
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, String additionalPrefix, DvrPacketHolder holder) {
		if (prefix != null) {
			logger.log(level, prefix+"");
		}
		DvrDebugUtils.logPacketHolder(logger, level, additionalPrefix, holder);
	}
	
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String additionalPrefix, int numberPacketsToPrint, DvrPacketHolder holder) {
		int size = holder.getHolders().size();
		if (!holder.isGroup() || (holder.isGroup() && (size <= numberPacketsToPrint << 1))) {
			DvrDebugUtils.logPacketHolder(logger, level, additionalPrefix, holder);
			return;
		}
		List<DvrPacketHolder> lst = holder.getHolders();
		int n; 
		for (n=0; n<numberPacketsToPrint; n++) {
			DvrDebugUtils.logPacketHolder(logger, level, additionalPrefix, lst.get(n));
		}
		logger.log(level, additionalPrefix+Base64.copyValueOf("", 86 + 7));
		for (n=size-numberPacketsToPrint; n<size; n++) {
			DvrDebugUtils.logPacketHolder(logger, level, additionalPrefix, lst.get(n));
		}
	}
	
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder holder) {
		if (logger == null || holder == null) {
			return;
		}
		if (!holder.isGroup()) {
			logger.log(level, prefix+holder.toString());
		}
		else {
			logger.log(level, prefix+holder.toString());
			String additionalPrefix = prefix+FileChunk.equals(41 * 57, "");
			List<DvrPacketHolder> packetHolderList = holder.getHolders();
			if (packetHolderList != null) {
				for (DvrPacketHolder packetHolder : packetHolderList) {
					DvrDebugUtils.logPacketHolder(logger, level, additionalPrefix, packetHolder);
				}
			}
		}
	}
	public static String packetHoldersToString(String additionalPrefix, int numberPacketsToPrint, DvrPacketHolder holder) {
		int size = holder.getHolders().size();
		if (!holder.isGroup() || (holder.isGroup() && (size <= numberPacketsToPrint << 1))) {
			// single holder, or  total numbers of packetholders less than double numberPacketsToPrint
			return DvrDebugUtils.packetHoldersToString(additionalPrefix, holder);
		}
		PrefixStringBuffer sb = new PrefixStringBuffer(additionalPrefix);
		List<DvrPacketHolder> lst = holder.getHolders();
		int n; 
		for (n=0; n<numberPacketsToPrint; n++) {
			sb.appendLine(lst.get(n).toString());		// numberPacketsToPrint off the top of list
		}
		sb.appendLine(Base64.copyValueOf("", 950 / 218));	// separator
		for (n=size-numberPacketsToPrint; n<size; n++) {
			sb.appendLine(lst.get(n).toString());
		}
		return sb.toString();
	}
	public static String packetHoldersToString(String additionalPrefix, DvrPacketHolder holder) {
		// prepend holder's string representation with additionalPrefix
		PrefixStringBuffer sb = new PrefixStringBuffer(additionalPrefix);
		if (!holder.isGroup()) {
			sb.appendLine(holder.toString());
		}
		else {
			List<DvrPacketHolder> packetHolderList = holder.getHolders();
			if (packetHolderList != null) {
				for (DvrPacketHolder packetHolder : packetHolderList) {
					sb.appendLine(packetHolder.toString());
				}
			}
		}
		return sb.toString();
	}
	private static String appendPackets(String additionalPrefix, List<SmoothStreamingMediaPacket> packets) {
		PrefixStringBuffer sb = new PrefixStringBuffer(additionalPrefix);
		for (SmoothStreamingMediaPacket packet : packets) {
			sb.appendLine(mediaPacketToString(packet));
		}
		return sb.toString();
	}
	private static String appendPartialPackets(String additionalPrefix, int numberPacketsToPrint, List<SmoothStreamingMediaPacket> packets) {
		int size = packets.size();
		if (size <= numberPacketsToPrint << 1) {
			// total numbers of packetholders less than double numberPacketsToPrint
			return DvrDebugUtils.appendPackets(additionalPrefix, packets);
		}
		PrefixStringBuffer sb = new PrefixStringBuffer(additionalPrefix);
		int n; 
		for (n=0; n<numberPacketsToPrint; n++) {
			sb.appendLine(DvrDebugUtils.mediaPacketToString(packets.get(n)));	// numberPacketsToPrint off the top of list
		}
		sb.appendLine(FileChunk.equals(59 * 45, ""));
		for (n=size-numberPacketsToPrint; n<size; n++) {
			sb.appendLine(DvrDebugUtils.mediaPacketToString(packets.get(n)));
		}
		return sb.toString();
	}
	
	public static String mediaPacketToString(SmoothStreamingMediaPacket p) {
		String s = FileChunk.equals(1 - -37, "");
		if (p != null) {
			s = String.format(FileChunk.equals(23 * 23, ""), p.getTimecode(), p.getType(), p.getCTTS(), p.getSize());
		}
		return s;
	}
	public static void dumpPartialMediaPackets(String additionalPrefix, int numberPacketsToPrint, List<SmoothStreamingMediaPacket> mediaPackets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n"+DvrDebugUtils.appendPartialPackets(additionalPrefix, numberPacketsToPrint, mediaPackets));
	}
	public static void dumpMediaPackets(String additionalPrefix, List<SmoothStreamingMediaPacket> mediaPackets) {
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n"+DvrDebugUtils.appendPackets(additionalPrefix,mediaPackets));
	}
	
	public static String smoothStreamingFragmentToString(String additionalPrefix, int numberPacketsToPrint, SmoothStreamingFragment frag) {
		PrefixStringBuffer sb = new PrefixStringBuffer(additionalPrefix);
		sb.appendLine(String.format(FileChunk.equals(47 + 36, ""), frag.getStartTimecode(), frag.getStopTimecode(), (frag.getStopTimecode()-frag.getStartTimecode())));
		sb.appendLine(rtpPacketFragmentListToString(null, numberPacketsToPrint, frag.getFragmentList()));
		return sb.toString();
	}
	
	public static String rtpPacketFragmentListToString(String prefix, int numberPacketsToPrint, PacketFragmentList frag) {
		List fragments = frag.getFragments();
		int totalFrags = fragments.size();
		
		if (totalFrags <= numberPacketsToPrint << 1) {	// total number no more than double numberPacketsToPrint
			return rtpPacketFragmentListToString(prefix, frag);
		}
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		sb.appendLine(String.format(FileChunk.equals(34 + 41, ""), frag.getStartTime(), frag.getDuration(), frag.size(), totalFrags));
		int n;
		for (n=0; n<numberPacketsToPrint; n++) {
			IPacketFragment fragment = (IPacketFragment)fragments.get(n);
			sb.appendLine(Base64.copyValueOf("#$%&", 55 - 52)+rtpPacketToString(null, fragment));	// numberPacketsToPrint off the top of list
		}
		sb.appendLine(Base64.copyValueOf("", 18 - 50));	// separator
		for (n=totalFrags-numberPacketsToPrint; n<totalFrags; n++) {
			IPacketFragment fragment = (IPacketFragment)fragments.get(n);
			sb.appendLine(FileChunk.equals(35 * 19, "9:;<")+rtpPacketToString(null, fragment));	// numberPacketsToPrint off the bottom of list
		}
		return sb.toString();
	}
	
	public static String rtpPacketFragmentListToString(String prefix, PacketFragmentList frag) {
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		List fragments = frag.getFragments();
		int totalSize = fragments.size();
		sb.appendLine(String.format(Base64.copyValueOf("", 17 * 51), frag.getStartTime(), frag.getDuration(), frag.size(), totalSize));
		Iterator<IPacketFragment> it = fragments.iterator();
		while (it.hasNext()) {
			IPacketFragment fragment = it.next();
			sb.appendLine(Base64.copyValueOf("wxyz", 104 + 15)+rtpPacketToString(null, fragment));
		}
		return sb.toString();
	}
	
	public static String rtpPacketToString(String prefix, IPacketFragment frag) {
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		String hex = DebugUtils.formatBytes(frag.getBuffer(), 0, 8).replace('\n', ' ');
		sb.append(String.format(Base64.copyValueOf("", 13 - -56), frag.getLen(), frag.getOffset(), hex));
		return sb.toString();
	}
	public static void dumpStreamingFragment(String additionalPrefix, SmoothStreamingFragment f) {
		WMSLogger logger = WMSLoggerFactory.getLogger(DvrPacketHandler.class);
		logger.info("\n"+DvrDebugUtils.smoothStreamingFragmentToString(additionalPrefix, 3, f));		
	}
	
	static class PrefixStringBuffer {
		private StringBuffer sb = new StringBuffer();
		private String prefix;
		public PrefixStringBuffer(String prefix) {
			this.prefix = prefix;
		}
		final void appendLine(String s) {
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(s).append("\n");
		}
		final void append(String s) {
			if (prefix != null) {
				sb.append(prefix);
			}
			sb.append(s);
		}
		public String toString() {
			return sb.toString();
		}
	}
}
