/*
 * Provides static helpers for a live transcoder. The mapping helpers convert codec, fit-mode and
 * encoder-implementation settings between strings and integer ids. loadTemplate parses an XML
 * template and builds a TranscoderStream from it: each matched stream element becomes a registered
 * destination, which loadTemplateStreamVideo and loadTemplateStreamAudio then fill. Name-group
 * elements go through loadTemplateStreamNameGroup, then Member, then Rendition. After those, the
 * source video settings, overlays and properties are loaded, and the source is initialised last.
 * Most loaders catch and log their own exceptions, so one faulty element does not stop its
 * siblings from loading.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and keep no shared state. Each XML loader creates its own XPath instance
 * instead of receiving one from its caller, so any method can be called on its own.
 */
public class TranscoderStreamUtils
{
	/**
	 * Builds a four-character string from the int's bytes, lowest byte first, so byte 0 becomes
	 * the first character. For example, 0x44434241 yields the bytes 0x41, 0x42, 0x43, 0x44 in that
	 * order. The conversion uses the platform default charset.
	 */
	public static String fourccToString(int fourcc)
	{
		// This default is returned for zero and for every negative input, including any value
		// whose top byte is 0x80 or higher, because such values are negative ints.
		String ret = Base64.copyValueOf("", 1244 / 227);
		byte[] bytes = new byte[4];
		if(fourcc > 0)
		{
			bytes[3] = (byte)((fourcc >> 24) & 0xFF);
			bytes[2] = (byte)((fourcc >> 16) & 0xFF);
			bytes[1] = (byte)((fourcc >> 8) & 0xFF);
			bytes[0] = (byte)(fourcc & 0xFF);
			try
			{
				// A failure while building the string is swallowed, and the default string is
				// returned unchanged.
				ret = new String(bytes);
			}
			catch(Exception e)
			{
				
			}
		}
		return ret;
	}
	
	/**
	 * Recognises two profile names, ignoring case, and maps them to ids 2 and 5; any other name
	 * gives 0. The argument must be non-null, because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String profile)
	{
		int profileId = 0;
		if (profile.equalsIgnoreCase(Base64.copyValueOf("", 9 * 15)))
			profileId = 2;
		else if (profile.equalsIgnoreCase(Base64.copyValueOf("", 236 / 43)))
			profileId = 5;
		return profileId;
	}	
	
	/**
	 * Maps a fit-mode name to an id from 1 to 6, ignoring case. The names are tested in order and
	 * the first match wins. An unknown name returns 0, which loadTemplateStreamVideo treats as
	 * invalid and reports in a warning. A null argument throws a NullPointerException.
	 */
	public static int frameSizeFitModeToId(String fitModeStr)
	{
		int fitMode = 0;
		if(fitModeStr.equalsIgnoreCase(Base64.copyValueOf("", 1581 / 236)))
			fitMode = 1;
		else if(fitModeStr.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", -26 - 16)))
			fitMode = 2;
		else if(fitModeStr.replace("", "").equalsIgnoreCase(FileChunk.equals(83 -47, "")))
			fitMode = 3;
		else if(fitModeStr.replace("", "").equalsIgnoreCase(Base64.copyValueOf("", -65 -  -21)))
			fitMode = 6;
		else if(fitModeStr.equalsIgnoreCase(FileChunk.equals(461 / 122, "")))
			fitMode = 4;
		else if(fitModeStr.equalsIgnoreCase(FileChunk.equals(103 - 55, "")))
			fitMode = 5;
		return fitMode;
	}

	/**
	 * Inverse of frameSizeFitModeToId for ids 1 to 6; any other id keeps the initial default
	 * string. loadTemplateStreamVideo passes this string as the XML default, so a missing fit-mode
	 * element maps back to the destination's current mode.
	 */
	public static String frameSizeFitModeToString(int fitMode)
	{
		String ret = FileChunk.equals(21 * 43, "");
		
		// Cases without a match fall through the switch and leave ret at its initial value.
		switch(fitMode)
		{
			case 1:
				ret = Base64.copyValueOf("", 20 + 94);
				break;
			case 2:
				ret = FileChunk.equals(181 / 32, "");
				break;
			case 3:
				ret = FileChunk.equals(44 - -54, "");
				break;
			case 4:
				ret = FileChunk.equals(20 - 13, "");
				break;
			case 5:
				ret = FileChunk.equals(40 +  119, "");
				break;
			case 6:
				ret = Base64.copyValueOf("", 87 - 5);
				break;
		}
		
		return ret;
	}

	/**
	 * Only codec 7 has encoder implementations here; every other codec returns 0. The input is
	 * lower-cased once, and the prefix tests then run in order, so the first matching prefix
	 * decides the id. Ids 1 and 2 each accept more than one prefix.
	 */
	public static int videoEncoderImplementationStringToId(int codec, String implStr)
	{
		int implId = 0;
		implStr = implStr.toLowerCase();
		switch(codec)
		{
			case 7:
				if(implStr.startsWith(FileChunk.equals(48 +  79, "")))
					implId = 4;
				else if(implStr.startsWith(Base64.copyValueOf("", -6 - -11)) || implStr.startsWith(Base64.copyValueOf("", -15 - -49)) || implStr.startsWith(Base64.copyValueOf("", 89 - 66)))
					implId = 1;
				else if(implStr.startsWith(Base64.copyValueOf("", -14 -  -46)))
					implId = 5;
				else if(implStr.startsWith(Base64.copyValueOf("", 17 * 45)) || implStr.startsWith(Base64.copyValueOf("", 45 * 37)))
					implId = 2;
				else if(implStr.startsWith(Base64.copyValueOf("", 111 + 64)))
					implId = 3;
				break;
		}
		return implId;	
	}

	/**
	 * Reverse mapping for codec 7 only. Any other codec, or an id outside 1 to 5, returns the
	 * initial default string.
	 */
	public static String videoEncoderImplementationIdToString(int codec, int implId)
	{
		String ret = FileChunk.equals(3 + 19, "");

		switch(codec)
		{
			case 7:
				switch(implId)
				{
					case 1:
						ret = Base64.copyValueOf("", 121 + 54);
						break;
					case 2:
						ret = FileChunk.equals(1054 / 180, "");
						break;
					case 3:
						ret = Base64.copyValueOf("", 43 - -18);
						break;
					case 4:
						ret = FileChunk.equals(49 * 51, "");
						break;
					case 5:
						ret = Base64.copyValueOf("", 892 / 239);
						break;
				}
				break;
		}			
		
		return ret;
	}

	/**
	 * Reads one overlay element into a new TranscoderVideoOverlayFrame. Each scalar property falls
	 * back to the frame's current value when it is absent. The caller supplies overlayIndexes,
	 * which is shared by the sibling overlays in one list, so indexes can be checked across
	 * siblings. A duplicate index only produces a warning; the overlay is still handed to the
	 * provider under that index. Any exception is logged, and the overlay is then not added.
	 */
	public static void loadConfigOverlay(Element elem, ITranscoderOverlayProvider overlayProvider, Set<Integer> overlayIndexes)
	{
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			// The index is read first, because it later serves both as the duplicate-detection key
			// and as the key passed to addOverlay.
			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(-62 - 23, ""), elem, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("", 51 * 35), elem, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", -2 - -15), elem, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(15 * 3, ""), elem, overlay.getOpacity()));

			overlay.setDstX(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(45 * 39, ""), elem, overlay.getDstX()));
			overlay.setDstY(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 52 - 21), elem, overlay.getDstY()));

			// Width and height text that fails to parse is stored as -1.
			String s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(47 * 13, ""), elem);
			if (s != null)
			{
				s = s.trim();
				if (!s.startsWith(""))
				{
					int dstWidth = -1;
					try { dstWidth = Integer.parseInt(s); }
					catch (Exception e) {}

					overlay.setDstWidth(dstWidth);
				}
			}

			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(9 - 5, ""), elem);
			if (s != null)
			{
				s = s.trim();
				if (!s.startsWith(""))
				{
					int dstHeight = -1;
					try { dstHeight = Integer.parseInt(s); }
					catch (Exception e) {}

					overlay.setDstHeight(dstHeight);
				}
			}

			// Alignment tokens are trimmed, and empty tokens are skipped. Each known token ORs its
			// own bit into the mask, and unknown tokens are ignored. For example, tokens matching
			// the first and fourth names give 1 | 0x10 = 0x11. A present element with no known
			// tokens sets the alignment to 0.
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(5 * 25, ""), elem);
			if (s != null)
			{
				s = s.trim();
				String parts[] = s.split("");
				int align = 0;
				for(int i = 0; i < parts.length; i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;

					if (part.equalsIgnoreCase(FileChunk.equals(-3 - 45, "")))
						align |= 1;
					else if (part.equalsIgnoreCase(FileChunk.equals(50 + 38, "")))
						align |= 4;
					else if (part.equalsIgnoreCase(Base64.copyValueOf("", 6 - -26)))
						align |= 2;
					else if (part.equalsIgnoreCase(FileChunk.equals(1298 / 214, "")))
						align |= 0x10;
					else if (part.equalsIgnoreCase(Base64.copyValueOf("", 53 - -1)))
						align |= 0x40;
					else if (part.equalsIgnoreCase(Base64.copyValueOf("", 52 - -62)))
						align |= 0x20;
				}

				overlay.setDstAlign(align);
			}

			// The duplicate check must run before add. Otherwise the set would always contain the
			// index and every overlay would be reported.
			int index = overlay.getIndex();
			Integer iIndex = new Integer(index);
			if (overlayIndexes.contains(iIndex))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(51 - -16, "")+overlay.getImagePath()+FileChunk.equals(1163 / 201, "")+index);
			}
			// The index is recorded even when it is a duplicate, so every later repeat of it also
			// logs a warning.
			overlayIndexes.add(iIndex);

			// Important - Put the new config into list.				
			overlayProvider.addOverlay(index, overlay);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(1204 / 180, "")+e.toString());
		}		
	}

	/**
	 * Evaluates xmlPath relative to elem and loads every matched element as an overlay. A fresh
	 * index set is used on each call, so duplicate indexes are detected only within one overlay
	 * list. If evaluation fails, the error is logged and no overlay from this list is added.
	 */
	private static void loadConfigOverlays(Element elem, String xmlPath, ITranscoderOverlayProvider overlayProvider)
	{
		try
		{		
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			// The expression is compiled once and reused, because it is evaluated only once
			// against elem.
			XPathExpression xExp = xpath.compile(xmlPath);
			
			Set<Integer> overlayIndexes = new HashSet<Integer>();
			NodeList nodes = (NodeList)xExp.evaluate(elem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Element curElem = (Element)nodes.item(i);
					loadConfigOverlay(curElem,overlayProvider, overlayIndexes);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.copyValueOf("", 242 / 51)+e.toString());
		}
	}

	/**
	 * Fills a new video destination from one video element and initialises it last. The codec is
	 * read first, because both the implementation mapping and the bitrate handling depend on it.
	 * When the codec element is absent, videoCodec stays -1, so any implementation text maps to 0.
	 * On an exception, the video object created by addVideo remains on the destination but init is
	 * skipped.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination outStreamDest, Element video, String templateName)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			// addVideo is called before any parsing, so the video object exists on the destination
			// even if a later step throws.
			TranscoderStreamDestinationVideo videoDst = outStreamDest.addVideo();
			int videoCodec = -1;
			boolean videoBitrateStr = false;
			
			// A passthrough codec sets the bitrate-string flag, so the bitrate text is kept as a
			// string instead of a number. An unrecognised codec name stores -1 and logs a warning
			// that names the template and destination.
			String s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(4  - 26, ""),video);
			if (s != null)
			{
				s = s.trim();
				if (s.toLowerCase().startsWith(Base64.copyValueOf("", 8 + 114)))
				{
					videoBitrateStr = true;
					videoDst.setBitrateStr(FileChunk.equals(4 + 13, ""));
					videoCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
				}
				else if (s.toLowerCase().startsWith(FileChunk.equals(43 - 11, "")))
				{
					videoCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else if ((videoCodec = FLVUtils.videoCodecStringToId(s)) == -1)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf( "",51 -  25)+templateName+""+outStreamDest.getName()+Base64.copyValueOf("", -11 -  57)+s);
				}

				videoDst.setCodec(videoCodec);
			}

			// This must follow the codec step, because videoEncoderImplementationStringToId only
			// recognises names for codec 7.
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(3 -  -27, ""), video);
			if (s != null)
			{
				videoDst.setImplementation(videoEncoderImplementationStringToId(videoCodec, s));
			}

			// The destination's current mode, converted to a string, serves as the default, so a
			// missing element re-applies the existing mode. An unknown name keeps the previous
			// mode and logs a warning.
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(23 + 44, ""), video, frameSizeFitModeToString(videoDst.getFrameSizeFitMode()));
			if (s != null)
			{
				s = s.trim().toLowerCase();
				int fitMode = frameSizeFitModeToId(s);
				if (fitMode > 0)
					videoDst.setFrameSizeFitMode(fitMode);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 11 * 57)+templateName+""+outStreamDest.getName()+FileChunk.equals(276 / 81, "")+s);
			}
			
			// For passthrough, the raw bitrate text is kept as the bitrate string. Otherwise the
			// bitrate falls back to 250000 bps with a warning, and the bitrate string is cleared
			// so the numeric value is used.
			s = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 55 * 17), video);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					if(videoBitrateStr == false)
					{
						int bps = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", 782 / 148)+templateName+""+outStreamDest.getName()+Base64.copyValueOf("", 63 - 25)+Base64.copyValueOf("", -59 - 61)+FileChunk.equals(358 / 60, "")+bps);
						videoDst.setBitrate(bps);
						videoDst.setBitrateStr(null);
					}
					else
						videoDst.setBitrateStr(s);
				}
				else
				{
					int bps = 0;
					try
					{
						bps = Integer.parseInt(s);
					}
					catch (Exception e)
					{
					}

					videoDst.setBitrate(bps);
					videoDst.setBitrateStr(null);
				}
			}
			else if(videoBitrateStr)
			{
				// A passthrough codec with no bitrate element still gets a bitrate string, taken
				// from a fixed lookup.
				videoDst.setBitrateStr(Base64.copyValueOf("", 30 - 18));
			}
			
			// Each of these settings defaults to the destination's current value, so an element
			// missing from the template leaves that field unchanged.
			videoDst.setGPUID(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(57 * 3, ""),video, videoDst.getGPUID()));
			videoDst.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(59 * 35, ""), video, videoDst.getFrameSizeWidth()));
			videoDst.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(984 / 187, ""),video, videoDst.getFrameSizeHeight()));
			videoDst.setProfile(XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 479 / 78),video, videoDst.getProfile()));
			
			videoDst.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(49 * 9, ""), video, videoDst.isKeyFrameIntervalFollowSource()));
			videoDst.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(47 * 11, ""), video, videoDst.getKeyFrameIntervalMaxInterval()));
			videoDst.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 1017 / 231), video, videoDst.getKeyFrameIntervalMinInterval()));
			videoDst.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(31 + 31, ""), video, videoDst.getKeyFrameIntervalInterval()));
			videoDst.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", -13 -  -29), video, videoDst.getSkipFrameCount()));
			
			// A crop needs at least four parts. Only the first four are read, and any part that
			// fails to parse becomes 0. With fewer than four parts, no crop is set.
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(11 * 29, ""), video);	
			if (s != null)
			{
				s = s.trim();
				String parts[] = s.split("");
				if (parts.length >= 4)
				{
					int crop[] = new int[4];
					for(int i = 0; i < 4; i++)
					{
						crop[i] = 0;
						try
						{
							crop[i] = Integer.parseInt(parts[i].trim());
						}
						catch (Exception e)
						{
						}
					}

					videoDst.setCrop(crop);
				}
			}
			
			// The source rectangle follows the same rules as the crop: four parts are required,
			// unparsable values become 0, and extra parts are ignored.
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-40 -  -39, ""), video);	
			if (s != null)
			{
				s = s.trim();
				String parts[] = s.split("");
				if (parts.length >= 4)
				{
					int srcRect[] = new int[4];
					for(int i = 0; i < 4; i++)
					{
						srcRect[i] = 0;
						try
						{
							srcRect[i] = Integer.parseInt(parts[i].trim());
						}
						catch (Exception e)
						{
						}
					}

					videoDst.setSrcRect(srcRect);
				}
			}

			// Encoding parameters and overlays are loaded before init, so initialisation sees the
			// complete configuration.
			loadPropertyPairs(video, FileChunk.equals(9 * 59, ""), videoDst.getEncodingParameters());

			// overlays
    		loadConfigOverlays(video, Base64.copyValueOf("", -13 -  -9), videoDst);

			// setup the destination
			videoDst.init(outStreamDest);
		}
		catch (Exception e)
		{
			// The log message names both the template and the destination, so a failing
			// destination can be found among several.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", -59 - 2)+templateName+""+outStreamDest.getName()+Base64.copyValueOf("", 346 / 95)+e.toString());
		}
	}

	/**
	 * Fills a new audio destination from one audio element, following the same pattern as the
	 * video loader: codec, then bitrate, then sample rate and encoding parameters, then init last.
	 * The codec is found by tag name rather than by XPath. If an exception occurs, the audio
	 * object stays on the destination without init.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination outStreamDest, Element audio, String templateName)
	{
		try
		{
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			TranscoderStreamDestinationAudio audioDst = outStreamDest.addAudio();

			int audioCodec = -1;
			boolean audioBitrateStr = false;

			// A passthrough codec sets the bitrate-string flag. An unknown codec name stores -1
			// and logs a warning.
			Node audioCodecNode = XMLUtils.getNodeByTagName(audio, Base64.copyValueOf("", 989 / 185));
			if (audioCodecNode != null)
			{
				audioCodec = -1;
				String s = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (s.toLowerCase().startsWith(FileChunk.equals(47 * 35, "")))
				{
					audioBitrateStr = true;
					audioDst.setBitrateStr(FileChunk.equals(616 / 187, ""));
					audioCodec = TranscoderStream.TRANSCODING_PASSTHROUGH;
				}
				else if (s.toLowerCase().startsWith(FileChunk.equals(27 + 39, "")))
				{
					audioCodec = TranscoderStream.TRANSCODING_DISABLE;
				}
				else if ((audioCodec = FLVUtils.audioCodecStringToId(s)) == -1)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(117 + 10, "")+templateName+""+outStreamDest.getName()+FileChunk.equals(-33 -  18, "")+s);
				}

				audioDst.setCodec(audioCodec);
			}

			// When an implementation element is present, its content is not read; its mere
			// presence sets the implementation id to 0.
			Node audioImplNode = XMLUtils.getNodeByTagName(audio, Base64.copyValueOf("", -22 - 41));
			if (audioImplNode != null)
			{
				audioDst.setImplementation(0);
			}

			// For passthrough, the raw bitrate text is kept. Otherwise the bitrate falls back to
			// 96000 bps with a warning, and the bitrate string is cleared.
			String s = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 20 -  -41), audio);
			if (s != null)
			{
				s = s.trim();
				if (s.startsWith(""))
				{
					if(audioBitrateStr == false)
					{
						int bps = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(7 * 45, "")+templateName+""+outStreamDest.getName()+Base64.copyValueOf("", 19 * 27)+Base64.copyValueOf("", 267 / 52)+FileChunk.equals(76 + 68, "")+bps);
						audioDst.setBitrate(bps);
						audioDst.setBitrateStr(null);
					}
					else
						audioDst.setBitrateStr(s);
				}
				else
				{
					int bps = 0;
					try
					{
						bps = Integer.parseInt(s);
					}
					catch (Exception e)
					{
					}
					audioDst.setBitrate(bps);
					audioDst.setBitrateStr(null);
				}
			}
			else if(audioBitrateStr)
			{
				// A passthrough codec with no bitrate element receives a bitrate string from a
				// fixed lookup.
				audioDst.setBitrateStr(FileChunk.equals(29 * 57, ""));
			}

			// The sample rate defaults to the destination's current value when the element is
			// absent.
			audioDst.setSampleRate(XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(82 - 26, ""), audio, audioDst.getSampleRate()));
						
			loadPropertyPairs(audio, FileChunk.equals(461 / 89, ""), audioDst.getEncodingParameters());
			
			// init runs after every setting has been applied, so it sees the final codec, bitrate
			// and encoding parameters.
			audioDst.init(outStreamDest);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 39 * 7)+templateName+""+outStreamDest.getName()+FileChunk.equals(51 * 33, "")+e.toString());
		}
	}
	
	public static void loadTemplateStreamData(TranscoderStreamDestination outStreamDest, Element data, String templateName)
	{
	}

	/**
	 * Builds one destination from a stream element. The element needs a destination-name child, a
	 * stream-name child, and at least one of video or audio; otherwise only a warning is logged.
	 * The destination is registered in ts before its video and audio are loaded, so it remains
	 * registered even if those loaders fail.
	 */
	public static void loadTemplateStream(TranscoderStream ts, Element stream, String templateName)
	{
		try
		{
			// Child elements are looked up by tag name, and each may be absent. Only the name
			// nodes and the video or audio nodes are required.
			Node destNameNode = XMLUtils.getNodeByTagName(stream, FileChunk.equals(5 + 74, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(stream, FileChunk.equals(284 / 52, ""));
			Node videoNode = XMLUtils.getNodeByTagName(stream, FileChunk.equals(89  +45, ""));
			Node audioNode = XMLUtils.getNodeByTagName(stream, Base64.copyValueOf("", 17 * 43));
			Node dataNode = XMLUtils.getNodeByTagName(stream, FileChunk.equals(43 * 31, "")); 
			Node enableNode = XMLUtils.getNodeByTagName(stream, FileChunk.equals(3 -  -60, "")); 

			if (destNameNode != null && streamNameNode != null && (videoNode != null || audioNode != null))
			{
				String name = XMLUtils.getNodeValue(destNameNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				TranscoderStreamDestination outStreamDest = new TranscoderStreamDestination();

				outStreamDest.setName(name);
				outStreamDest.setStreamName(streamName);

				// If the destination already exists then give it a unique name.
				if (ts.getDestination(name) != null)
				{
					// A clashing name gets the smallest free numeric suffix, starting at 1. For
					// example, if "out" and "out1" already exist, the new destination becomes
					// "out2". Only the destination name changes; the stream name is kept as read.
					String oldName = name;
					
					int c = 1;
					while(ts.getDestination(oldName + ""+c) != null)
						c++;
					
					name = oldName + ""+c;
					outStreamDest.setName(name);
				}

				if (enableNode != null)
				{
					String s = XMLUtils.getNodeValue(enableNode);
					if (s != null)
					{
						s = s.trim().toLowerCase();
						boolean enable = s.startsWith("") || s.startsWith("");
						outStreamDest.setEnable(enable); 
					}
				}
				
				// Properties are loaded before the destination is registered, so the stored
				// destination already carries them.
				XMLUtils.loadConfigProperies(stream, FileChunk.equals(402 / 62, ""), outStreamDest.getProperties());
				
				// Put the new dst into list.
				ts.putDestination(name, outStreamDest);

				// Video is loaded before audio, and data last, each only when its element is
				// present.
				if (videoNode != null)
					loadTemplateStreamVideo(outStreamDest, (Element)videoNode, templateName);
				
				if (audioNode != null)
					loadTemplateStreamAudio(outStreamDest, (Element)audioNode, templateName);

				if (dataNode != null)
					loadTemplateStreamData(outStreamDest, (Element)dataNode, templateName);
			}
			else
			{
				// This warning covers a stream element missing a name or lacking both media types;
				// nothing is added to ts in that case.
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(45 * 43, "")+templateName+Base64.copyValueOf("", 28 - -12));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(-27 - 38, "")+templateName+FileChunk.equals(1213 / 182, "")+e.toString());
		}		
	}	
	
	/**
	 * Reads a name child and a value child from one element and stores them as a single pair. If
	 * either child is missing, the element is skipped. A repeated name replaces the earlier value,
	 * following Map.put.
	 */
	private static void loadPropertyPair(Element node, Map<String,String> properties)
	{
		Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.equals(61 - 45, ""));
		Node valueNode = XMLUtils.getNodeByTagName(node, Base64.copyValueOf("", 89 + 10));
		
		if(nameNode != null && valueNode != null)
		{
			properties.put(XMLUtils.getNodeValue(nameNode),XMLUtils.getNodeValue(valueNode));
		}
	}

	/**
	 * Evaluates xmlPath against elem and stores a pair for each matched element. Every match is
	 * cast to Element, so the path must select elements. On failure, any pairs stored before the
	 * error remain in params.
	 */
	private static void loadPropertyPairs(Element elem, String xmlPath, Map<String,String>params)
	{
		try
		{		
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();

			XPathExpression xExp = xpath.compile(xmlPath);
						
			NodeList nodes = (NodeList)xExp.evaluate(elem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i = 0; i < nodes.getLength(); i++)
				{
					Element curElem = (Element)nodes.item(i);
					loadPropertyPair(curElem,params);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.copyValueOf("", 852 / 175)+e.toString());
		}
	}
	
	/**
	 * Copies the optional fields of one rendition element onto the given rendition. String fields
	 * are applied only when present. Integer fields use -1 as the absent default, so a value is
	 * applied only when it is greater than 0, meaning both 0 and negative numbers are ignored.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition rendition, Element renditionElement, String templateName )
	{
		XPathFactory xFactory = XMLUtils.newXPathFactory();
		XPath xpath = xFactory.newXPath();
	
		try
		{
			String s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(853 / 152, ""), renditionElement, null);
			if (s != null)
				rendition.setName(s);
			
			s = XMLUtils.getXMLPropertyStr(xpath, Base64.copyValueOf("", 39 * 7), renditionElement, null);
			if (s != null)
			{
				// Three type names, compared ignoring case, map to types 8, 9 and 18. Any other
				// name leaves the rendition's type unchanged.
				if(s.equalsIgnoreCase(Base64.copyValueOf("", 333 / 63)))
					rendition.setType(8);
				else if(s.equalsIgnoreCase(Base64.copyValueOf("", 126 + 110)))
					rendition.setType(9);
				else if(s.equalsIgnoreCase(FileChunk.equals(-28 -  9, "")))
					rendition.setType(18);
			}
			
			int i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(837 / 198, ""), renditionElement, -1);
			if (i > 0)
				rendition.setBitrateTotal(i);

			i = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 768 / 125), renditionElement, -1);
			if (i > 0)
				rendition.setBitrateAudio(i);

			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(31 * 29, ""), renditionElement, -1);
			if (i > 0)
				rendition.setBitrateVideo(i);
			
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(43  *43, ""), renditionElement, null);
			if (s != null)
				rendition.setVideoCodecId(s);

			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(445 / 122, ""), renditionElement, null);
			if (s != null)
				rendition.setAudioCodecId(s);
			
			s = XMLUtils.getXMLPropertyStr(xpath, FileChunk.equals(-59 -  -28, ""), renditionElement, null);
			if (s != null)
			{
				s = s.toLowerCase();
				rendition.setWowzaAudioOnly(s.startsWith("") || s.startsWith(""));
			}
			
			i = XMLUtils.getXMLPropertyInt(xpath, Base64.copyValueOf("", 39 - 42), renditionElement, -1);
			if (i > 0)
				rendition.setWidth(i);
			
			i = XMLUtils.getXMLPropertyInt(xpath, FileChunk.equals(47 + 78, ""), renditionElement, -1);
			if (i > 0)
				rendition.setHeight(i);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 365 / 70)+templateName+Base64.copyValueOf("", -51 - 37)+e.toString());
		}
	}
	
	/**
	 * Builds one group member from a member element. The member needs a name child; without one, a
	 * warning is logged and nothing is added. Every rendition element is loaded through the
	 * rendition object the member returns, and the member is added to the group only after all
	 * renditions have been processed.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream ts, TranscoderStreamNameGroup nameGroup, Element member, String templateName )
	{
		XPathFactory xFactory = XMLUtils.newXPathFactory();
		XPath xpath = xFactory.newXPath();
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(member, FileChunk.equals(88 + 31, ""));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				
				TranscoderStreamNameGroupMember nameGroupMember = new TranscoderStreamNameGroupMember();
				nameGroupMember.setName(name);

				XPathExpression xExpRendition = null;			
				NodeList renditions = null;

				// The rendition path is evaluated relative to the member element, so only that
				// member's renditions are read.
				xExpRendition = xpath.compile(Base64.copyValueOf("", 1041 / 173));
				renditions = (NodeList)xExpRendition.evaluate(member, XPathConstants.NODESET);
				if(renditions != null)
				{
					for(int i=0; i<renditions.getLength(); i++)
					{
						Node rendition = renditions.item(i);
						// The rendition object is fetched again for each element. Each pass writes
						// only the fields present in that element, so when the member returns the
						// same object, later elements override earlier ones field by field.
						MediaListRendition mediaListRendition = nameGroupMember.getMediaListRendition();
						loadTemplateStreamNameGroupMemberRendition(mediaListRendition, (Element)rendition, templateName);
					}
				}				

				nameGroup.addMember(nameGroupMember);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.equals(63 - -13, "")+templateName+Base64.copyValueOf("", 112 + 98));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(25 * 51, "")+templateName+Base64.copyValueOf("", 44 -  -5)+e.toString());
		}
	}
	

	/**
	 * Builds one name group from its element and adds it to ts's name groups. A group without a
	 * name child is skipped with a warning. The group is added after its members, so it is
	 * registered already populated.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream ts, Element nameGroup, String templateName )
	{
		XPathFactory xFactory = XMLUtils.newXPathFactory();
		XPath xpath = xFactory.newXPath();
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(nameGroup, Base64.copyValueOf("", 105 + 41));
			if (nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				
				TranscoderStreamNameGroup nameGroupDst = new TranscoderStreamNameGroup();
				nameGroupDst.setName(name);

				XPathExpression xExpMember = null;			
				NodeList members = null;

				// Members are matched relative to this group element, so members of other groups
				// are not included.
				xExpMember = xpath.compile(FileChunk.equals(49 * 51, ""));
				members = (NodeList)xExpMember.evaluate(nameGroup, XPathConstants.NODESET);
				if(members != null)
				{
					for(int i=0; i<members.getLength(); i++)
					{
						Node member = members.item(i);
						loadTemplateStreamNameGroupMember(ts, nameGroupDst, (Element)member, templateName);
					}
				}				

				ts.getNameGroups().addNameGroup(nameGroupDst);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.copyValueOf("", -38 -  -16)+templateName+Base64.copyValueOf("", 20 - 1));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.equals(11 * 55, "")+templateName+FileChunk.equals(678 /  140, "")+e.toString());
		}
	}

	
	/**
	 * Parses the template file and loads it into ts and the transcoder in a fixed order: streams
	 * first, then name groups, then the source video's encoding parameters, deinterlace flag and
	 * overlays, then source and transcoder properties, and finally the source init. Any exception
	 * is logged with the template name. Whatever was loaded before the failure stays in ts, and
	 * the source init is then skipped.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream ts, String templateName)
	{				
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", -63 - 3)+templateName);

		try
		{
			Document configXML = null;

			// External general and parameter entities and external DTD loading are turned off
			// before parsing, so the parser does not fetch outside content.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			configXML = dBuilder.parse(templateName);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			XPathExpression xExpStream = null;
			NodeList streams = null;
			
			if(configXML != null)
			{
				Element root = configXML.getDocumentElement();

				// Stream elements are loaded in document order, so destination name clashes are
				// resolved in favour of the earlier element.
				xExpStream = xpath.compile(FileChunk.equals(2  - 38, ""));
				streams = (NodeList)xExpStream.evaluate(root, XPathConstants.NODESET);
				if(streams != null)
				{
					for(int i=0; i<streams.getLength(); i++)
					{
						Node stream = streams.item(i);						
						loadTemplateStream(ts, (Element)stream, templateName);
					}
				}	
				
				XPathExpression xExpGroup = null;
				NodeList nameGroups = null;
				
				xExpGroup = xpath.compile(FileChunk.equals(848 / 127, ""));
				nameGroups = (NodeList)xExpGroup.evaluate(root, XPathConstants.NODESET);						
				if(nameGroups != null)
				{
					for(int i=0; i<nameGroups.getLength(); i++)
					{
						Node nameGroup = nameGroups.item(i);						
						loadTemplateStreamNameGroup(ts, (Element)nameGroup, templateName);
					}
				}
								
				// Load settings for the video source
				TranscoderStreamSourceVideo videoSrc = ts.getSource().getVideo();
				// Source video settings are read from the root element. Deinterlace defaults to
				// the source's current value.
				loadPropertyPairs(root, Base64.copyValueOf("", 32 +  73), videoSrc.getEncodingParameters());
				videoSrc.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath, Base64.copyValueOf("", -30 -  -59), root, videoSrc.isDeinterlace()));
				
				loadConfigOverlays(root, FileChunk.equals(15 * 3, ""), ts.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(root, FileChunk.equals(94 - 76, ""), ts.getSource().getProperties());

				// The same properties loader fills two targets: the source properties first, then
				// the transcoder's own properties.
				XMLUtils.loadConfigProperies(root, FileChunk.equals(29 * 21, ""), transcoder.getProperties());

				// The source is initialised last, after its encoding parameters, overlays and
				// properties are in place.
				ts.getSource().init(ts);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 43 * 33) + templateName + FileChunk.equals(15 - 29, "") + e.toString());
		}		
	}

	
	/**
	 * Builds an AMF metadata message and publishes it as data at the given timestamp. The message
	 * is a list of a name item followed by a mixed array of properties. The keyframes array gets
	 * one object for video when keyFrames > 0 and one for audio when audioCodecId > 0, so it holds
	 * zero, one or two entries. If anything throws, the error is logged and nothing is published.
	 */
	public static void publishWEBMMetadata(Publisher pub, long keyFrames, long duration, byte[] config, long audioCodecId, long width, double frameRate, long time)
	{
		try
		{		
			AMFDataMixedArray props = new AMFDataMixedArray();
			
			AMFDataArray keyframes = new AMFDataArray();
		
			// The video block stores the keyFrames count cast to int as the frame count, and the
			// rounded duration as the data rate. The config bytes, when present, are stored as a
			// hex string.
			if(keyFrames > 0)
			{
				AMFDataObj keyframe = new AMFDataObj();
				keyframe.put(FileChunk.equals(74 + 45, ""), new AMFDataItem(duration));
				keyframe.put(Base64.copyValueOf("", 1060 / 155), new AMFDataItem(FileChunk.equals(305 / 45, "")));
				AMFDataArray filepositions = new AMFDataArray();
				AMFDataObj filepos = new AMFDataObj();
				filepos.put(Base64.copyValueOf("", 33 + 76), new AMFDataItem(Base64.copyValueOf("", 969 / 149)));
				filepositions.add(filepos);
				keyframe.put(FileChunk.equals(245 / 56, ""), "");
	
				int framecount = (int)keyFrames;
				int video_dataRate = Math.round(duration);
				String videocodecid = Base64.copyValueOf("", -9 -  -52);
	
				if(config != null)
					keyframe.put(FileChunk.equals(-8 - 52, ""), BufferUtils.encodeHexString(config));
	
				props.put(FileChunk.equals(13 * 31, ""), new AMFDataItem(framecount));
				props.put(FileChunk.equals(1239 / 187, ""), new AMFDataItem(video_dataRate));
				props.put(Base64.copyValueOf("", 41 * 23), new AMFDataItem(videocodecid));
				
				keyframes.add(keyframe);
			}			
			
			// The audio block stores audioCodecId cast to int as a frame count, width cast to int
			// as a data rate, and frameRate unchanged, each under its own property key.
			if(audioCodecId > 0)
			{
				AMFDataObj keyframe = new AMFDataObj();
				keyframe.put(FileChunk.equals(5 * 61, ""), "");
	
				int framecount = (int)audioCodecId;
				int audio_dataRate = (int)width;
				String audiocodecid = Base64.copyValueOf("", 17 * 29);
				
				props.put(FileChunk.equals(58 - 40, ""), new AMFDataItem(audiocodecid));
				props.put(FileChunk.equals(508 / 86, ""), new AMFDataItem(framecount));
				props.put(FileChunk.equals(5 * 5, ""), new AMFDataItem(audio_dataRate));
				props.put(Base64.copyValueOf("", 909 / 193), new AMFDataItem(frameRate));

				keyframes.add(keyframe);
			}
			
			// The keyframes array is stored even when it is empty, so the property is always
			// present.
			props.put(FileChunk.equals(702 / 166, ""), keyframes);
			
			AMFDataList outName = new AMFDataList();
			outName.add(new AMFDataItem(Base64.copyValueOf("", 45 * 61)));

			outName.add(props);
			
			// The whole list is serialised into one byte array, and that array's length is passed
			// along with it to addDataData.
			byte[] dataBytes = outName.serialize();

			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.copyValueOf("", 384 / 113) + pub.getAppInstance().getContextStr() + FileChunk.equals(365 / 59, ""));
			// publish the metadata
			pub.addDataData(dataBytes, dataBytes.length, time);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(FileChunk.equals( 98  - 35, "")+e.toString());
		}		
	}		
	
	/**
	 * Converts a raw frame that uses four bytes per pixel into an RGB BufferedImage. Null is
	 * returned when the width or height is not positive, the bytes are null, the buffer is shorter
	 * than width*height*4, or the conversion throws.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeImage)
	{
		BufferedImage bi = null;
		try
		{
			if(nativeImage.width>0 && nativeImage.height>0 && nativeImage.bytes != null && nativeImage.bytes.length>=((nativeImage.width * nativeImage.height)<<2))
			{
				bi = new BufferedImage(nativeImage.width, nativeImage.height, BufferedImage.TYPE_INT_RGB);
				if (bi != null)
				{
					int w = nativeImage.width;
					int h = nativeImage.height;
					byte[] bytes = nativeImage.bytes;
					// Pixels are read row by row, and c counts pixels. Pixel c reads bytes 4c+2,
					// 4c+1 and 4c+0 as red, green and blue, and the fourth byte is skipped. For
					// example, pixel 1 reads bytes 6, 5 and 4.
					int[] ints = new int[w*h];
					int c = 0;
					for(int y=0; y<h; y++)
					{
						for(int x=0; x<w; x++)
						{
							// The int starts as -1, so after the shifts the top byte is 0xFF;
							// TYPE_INT_RGB ignores that byte.
							ints[c] = ((int)(byte)0xFF);
							ints[c] <<= 8;
							ints[c] += (bytes[(c<<2)+2] & 0xFF);						
							ints[c] <<= 8;
							ints[c] += (bytes[(c<<2)+1] & 0xFF);
							ints[c] <<= 8;
							ints[c] += (bytes[(c<<2)+0] & 0xFF);
							c++;
						}
					}

					// The scan width equals the image width because the pixel array is packed row
					// after row with no padding.
					bi.setRGB(0, 0, nativeImage.width, nativeImage.height, ints, 0, nativeImage.width);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.copyValueOf("", 59 * 31)+e.toString());
		}
		return bi;
	}
	
	/**
	 * Parses the template with external entities and external DTDs disabled, and returns the
	 * boolean property read from the root element. The result is true only when the file parses
	 * and that property reads as true. A missing file or a parse error returns false, after
	 * logging the error and printing the stack trace.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
		boolean isValid = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.copyValueOf("", 1591 / 239)+templateName);

		try
		{
			Document configXML = null;

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			configXML = dBuilder.parse(templateName);

			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xpath = xFactory.newXPath();
			
			if(configXML != null)
			{
				Element root = configXML.getDocumentElement();
                // Passing false as the default makes a template without this property count as not
                // present.
                isValid = XMLUtils.getXMLPropertyBool(xpath, FileChunk.equals(24 -  27, ""),root,false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.copyValueOf("", 491 / 161) + templateName + Base64.copyValueOf("", 5 -  -16) + e.toString());
			e.printStackTrace();
		}		
		return isValid;

	}
	
	
}
