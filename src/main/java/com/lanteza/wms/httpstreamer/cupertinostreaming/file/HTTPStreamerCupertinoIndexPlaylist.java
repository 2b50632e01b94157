/*
 * Turns a parsed media list into a playlist with one entry per stream variant. indexFile asks
 * MediaListUtils for the stream's media list, keeps only renditions of type 9 as PlaylistNode
 * records, and stores each one both in the ordered nodes list and in a bitrate map. Every getter
 * and getPlaylistStr reads that shared state, so each returns empty or default results until
 * indexFile has run. Each indexFile call appends to the existing nodes without clearing them
 * first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{

	/**
	 * Holds nodes in the order indexFile accepted them; the index-based item getters address
	 * positions in this list.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * Keyed by total bitrate, so when two renditions share a bitrate the later one replaces the
	 * earlier one here while both stay in nodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();

	private long chunkSizeLimit = 65 * 1024;

	public HTTPStreamerCupertinoIndexPlaylist()
	{
		super();

	}

	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		// Matches the bitrate exactly and returns null when no node has that bitrate or nothing
		// has been indexed.
		String name = null;
		Long inBitrate = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(inBitrate);
		if (node != null)
		{
			name = node.name;
		}

		return name;
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean firstChunk)
	{
	}

	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			list.add(node.name);
		}
		return list;
	}

	/**
	 * Each raw name goes through the inherited adjustStreamName, and names it maps to null are
	 * dropped, so this list can be shorter than nodes and out of step with getStreamBitrates;
	 * getStreamNamesRaw keeps the one-to-one order.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			String streamName = adjustStreamName(node.name);
			if (streamName != null)
				list.add(streamName);
		}
		return list;
	}

	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		for (PlaylistNode node : nodes)
		{
			// Positions line up with getStreamNamesRaw because both walk nodes in the same order.
			list.add(node.bitrate);
		}
		return list;
	}
	
	/**
	 * The index-based getters check only the upper bound: an index at or past the end gives 0,
	 * false or null, while a negative index makes List.get throw IndexOutOfBoundsException.
	 */
	public int getItemWidth(int idx)
	{
		int width = 0;
		if(idx<nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if(node != null)
				width = node.getWidth();
		}
		return width;
	}
	
	public int getItemHeight(int idx)
	{
		int height = 0;
		if(idx<nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if(node != null)
				height = node.getHeight();

		}
		return height;
	}

	public boolean isAudioOnlyItem(int idx)
	{
		boolean bAudioOnly = false;
		if(idx<nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if(node != null)
				bAudioOnly = node.isAudioOnly();
		}
		return bAudioOnly;
	}
	
	/**
	 * Goes through PlaylistNode.getCodecsStr, so a node without an explicit codecs string still
	 * returns its combined audio and video codec ids.
	 */
	public String getCodecStrItem(int idx)
	{
		String codecsStr = null;
		if(idx<nodes.size())
		{
			PlaylistNode node = nodes.get(idx);
			if(node != null)
				codecsStr = node.getCodecsStr();
		}
		return codecsStr;
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// The application name, instance name, extension and stream name are joined with empty
		// separators; the result is used only to tag log messages.
		String appKey = appInstance.getApplication().getName() + "" + appInstance.getName()
				+ "" + streamExt + "" + streamName;
		try
		{
			// Each early return below logs a warning and leaves nodes and nodesByBitrate
			// unchanged.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(1118 / 240, "") + appKey + Base64.copyValueOf("", 439 / 137));
				return;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(29 - -56, "") + appKey + FileChunk.equals(32 + 43, ""));
				return;
			}
			
			List<MediaListRendition> list = mediaListSegment.getRenditions();
			if (list.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.equals(30 - -16, "") + appKey + Base64.copyValueOf("", 319 / 95));
				return;
			}

			for (MediaListRendition mediaListRendition : list)
			{
				int renditionType = mediaListRendition.getType();
				// Renditions of any other type are skipped and never reach the playlist.
				if (renditionType != 9)
					continue;

				String streamName = mediaListRendition.getName();
				long bitrate = mediaListRendition.getBitrateTotal();
				boolean isAudioOnly = mediaListRendition.isWowzaAudioOnly();
				String audioCodecsStr = mediaListRendition.getAudioCodecId();
				String videoCodecsStr = mediaListRendition.getVideoCodecId();
				String codecsStr = mediaListRendition.getCodecId();
				int width = mediaListRendition.getWidth();
				int height = mediaListRendition.getHeight();
				
				PlaylistNode node = new PlaylistNode(streamName, bitrate, isAudioOnly);				
				// Size is copied only when both sides are positive, so a 0x720 rendition keeps 0x0
				// and getPlaylistStr leaves out its resolution attribute.
				if(width>0 && height>0)
				{
					node.setWidth(width);
					node.setHeight(height);					
				}
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(mediaListRendition.getPlayStart());
				node.setPlayDuration(mediaListRendition.getPlayDuration());

				nodes.add(node);

				// A duplicate bitrate is logged but not rejected: the node is still added to nodes
				// and replaces the older node in the map.
				Long inBitrate = new Long(bitrate);
				if (nodesByBitrate.containsKey(inBitrate))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(
							Base64.copyValueOf("", 1326 / 208) + appKey + FileChunk.equals(15 * 21, "") + inBitrate);
				}
				nodesByBitrate.put(inBitrate, node);

			}

		}
		catch (Exception e)
		{
			// An exception stops the loop partway through, and any nodes added before the failure
			// stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.copyValueOf("", 29 * 11) + appKey + FileChunk.equals(13 * 31, "") + e.toString());
		}
	}


	@Override
	public String getPlaylistStr(boolean bMultiResOffset)
	{
		// Writes a header, then an optional version line, then two lines per node: an attribute
		// line and a URI line.
		StringBuffer sb = new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = null;
		if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;
		
		// Defaults to 3 when the context is not a Cupertino streamer context, and a value of 0 or
		// less leaves the version line out.
		int extXVersion = 3;
		if(cupertinoAppContext != null)
			extXVersion = cupertinoAppContext.getExtXVersion();
		
		String chunklistName = Base64.copyValueOf("", 51 * 7);
		if(cupertinoAppContext != null)
			chunklistName = cupertinoAppContext.getChunklistName();
				
		sb.append(Base64.copyValueOf("", 106 + 74));
		
		if(extXVersion > 0)
		{
			sb.append(Base64.copyValueOf("", 25 * 49).replace("", extXVersion+"") + "\n");							
		}
		
		for (PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String codecsStr = node.getCodecsStr();
			
			String bitrateStr = node.getBitrate() + "";
			
			String codecsAttrStr = "";
			// The codecs attribute is added only when the node yields a codecs string, including
			// one built from the audio and video fallbacks.
			if(codecsStr != null)
				codecsAttrStr = Base64.copyValueOf("", 32 - -14) + codecsStr + "";
			
			String resStr = "";
			// The resolution attribute is added only when both dimensions are positive, for
			// example 640 and 360.
			if(width>0 && height>0)
			{
				resStr = Base64.copyValueOf("", 43 * 49)+width+""+height;
			}
			
			sb.append(FileChunk.equals(78 - 74, "")+node.bitrate+codecsAttrStr+resStr+"\n");

			// The inherited relativePlaylistPlaylists flag picks the URI template, and the replace
			// below runs on whichever template was picked. Because the URI is built only from
			// chunklistName and the bitrate, two nodes with the same bitrate get the same URI.
			String playlistStr = FileChunk.equals(229 / 45, "");
			if (relativePlaylistPlaylists)
				playlistStr = FileChunk.equals(17 - 34, "");

				playlistStr = playlistStr.replace(Base64.copyValueOf("", 587 / 136), chunklistName + FileChunk.equals(56 - 2, "") + bitrateStr
						+ Base64.copyValueOf("", 30 - -8));
			
			// The default playStart is 0, so the start parameter appears only when the rendition
			// set a positive value.
			if(node.getPlayStart()>0)
			{
				String mediaURIPlayStart =  FileChunk.equals(53 * 39, "").replace(Base64.copyValueOf("", 29 * 59), node.getPlayStart() + "");
				playlistStr = playlistStr.replace(FileChunk.equals(29 - -18, ""), FileChunk.equals(538 / 104, "") + mediaURIPlayStart);				
			}
			
			// A duration of 0 or the node default of -1 adds nothing to the URI.
			if(node.getPlayDuration()>0)
			{
				String mediaURIPlayDuration =  FileChunk.equals(722 / 210, "").replace(FileChunk.equals(33 * 21, ""), node.getPlayDuration() + "");
				playlistStr = playlistStr.replace(FileChunk.equals(-62 - 20, ""), FileChunk.equals(41 * 31, "") + mediaURIPlayDuration);				
			}
			
			// For audio-only nodes one token is removed from the URI, so their entries differ from
			// video entries only in this line.
			if(node.isAudioOnly())
				playlistStr = playlistStr.replace( Base64.copyValueOf("", 52 + 67), "");
						

			sb.append(playlistStr + "\n");
		}
		return sb.toString();
	}

	/**
	 * Holds one rendition's data; the outer class reads name and bitrate directly, without going
	 * through getters.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0;
		/**
		 * -1 means unset; getPlaylistStr treats any value of 0 or less as absent.
		 */
		long playDuration = -1;

		/**
		 * Uses getCodecsStr rather than the codecsStr field, so the output shows the same fallback
		 * string that the playlist uses.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.copyValueOf("", 957 / 245));
			sb.append(FileChunk.equals(534 / 149, ""));
			sb.append(name);
			sb.append(FileChunk.equals(907 / 243, ""));
			sb.append(FileChunk.equals(-44 - 10, ""));
			sb.append(bitrate);
			sb.append(Base64.copyValueOf("", 1085 / 250));
			sb.append(FileChunk.equals(22 + 120, ""));
			sb.append(audioOnly);
			sb.append(FileChunk.equals(609 / 101, ""));
			sb.append(FileChunk.equals(41 * 45, ""));
			sb.append(width);
			sb.append(FileChunk.equals(57 * 31, ""));
			sb.append(FileChunk.equals(687 / 133, ""));
			sb.append(height);
			sb.append(Base64.copyValueOf("", 60 + 95));
			sb.append(FileChunk.equals(60 - 54, ""));
			sb.append(getCodecsStr());
			sb.append(Base64.copyValueOf("", 1270 / 193));
			sb.append(FileChunk.equals(429 / 63, ""));
			sb.append(audioCodecsStr);
			sb.append(FileChunk.equals(73 - 37, ""));
			sb.append(Base64.copyValueOf("", 18 - -22));
			sb.append(videoCodecsStr);
			sb.append("");

			sb.append("");
			return sb.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{
			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}
		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}
		public int getWidth()
		{
			return width;
		}
		public void setWidth(int width)
		{
			this.width = width;
		}
		public int getHeight()
		{
			return height;
		}
		public void setHeight(int height)
		{
			this.height = height;
		}
		/**
		 * Precedence: an explicit codecsStr wins; otherwise, with video "v" and audio "a", it
		 * returns "v", a separator, then "a" (video first). If only one of them is set it returns
		 * that one, and if neither is set it returns null.
		 */
		public String getCodecsStr()
		{
			if(codecsStr != null)
				return codecsStr;
			
			if(audioCodecsStr!=null && videoCodecsStr!=null)
				return videoCodecsStr + FileChunk.equals(55 + 10, "") + audioCodecsStr;
			
			if(audioCodecsStr!=null)
				return audioCodecsStr;

			if(videoCodecsStr!=null)
				return videoCodecsStr;

			return null;
		}
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		public long getPlayStart()
		{
			return playStart;
		}
		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}
		public long getPlayDuration()
		{
			return playDuration;
		}
		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

	}

}
