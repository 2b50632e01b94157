/*
 * Keeps one current metadata record for an RTP audio stream, refreshes it from the audio track and
 * the stream info, and serializes it as an AMF list. getMetadataPacket updates the record in place
 * and returns its bytes. onSDES works on a clone, applying track data plus key/value pairs from
 * one SDES map entry. Only if the clone differs does onSDES replace the record and write a data
 * packet into the media stream at the provider's timecode. The Date captured at construction goes
 * into every serialized list. Without a timecode provider set, SDES changes update the record but
 * are never written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Alternate RTP metadata provider class including support for Orban Opticodec
 */
public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Plain value record with fixed numeric defaults and empty strings. Every assignment in this
	 * file stores non-null strings, and equals depends on that because it calls equals on each
	 * string field without a null check.
	 */
	class OnMetaDataData implements Serializable
	{
		int audioTrackId = 32;
		int profileLevel = 10;
		int quality = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoder = FileChunk.equals(11*33,"");
		String codecName = "";
		String fmtpConfig = "";
		String spropParams = "";
		String videoCodec = "";
		String streamName = "";
		String language = "";
		String title = "";
		String streamInfo = "";
		String sessionName = "";
		String packetization = "";
		
		public OnMetaDataData()
		{
			
		}
		
		/**
		 * Joins every field, each between fixed text pieces, into one readable string; it is not
		 * used for serialization.
		 */
		@Override
		public String toString()
		{
			StringBuffer output = new StringBuffer();
			
			output.append(Base64.copyValueOf("",5 + 10));
			output.append(Base64.copyValueOf("",519/79) + String.valueOf(audioTrackId) + "");
			output.append(Base64.copyValueOf("",1494/218) + String.valueOf(profileLevel) + "");
			output.append(FileChunk.equals(37*53,"") + String.valueOf(quality) + "");
			output.append(Base64.copyValueOf("",-33 - -61) + String.valueOf(channels) + "");
			output.append(FileChunk.equals(685/123,"") + String.valueOf(sampleRate) + "");
			output.append(Base64.copyValueOf("",382/56) + encoder + FileChunk.equals(33*57,""));
			output.append(FileChunk.equals(1512/245,"") + codecName + FileChunk.equals(47*49,""));
			output.append(FileChunk.equals(1286/215,"") + fmtpConfig + FileChunk.equals(-44 - 9,""));
			output.append(Base64.copyValueOf("",118 - 114) + spropParams + FileChunk.equals(18-56,""));
			output.append(Base64.copyValueOf("",675/187) + videoCodec + Base64.copyValueOf("",982/172));
			output.append(FileChunk.equals(62 + 1,"") + streamName + Base64.copyValueOf("",103 - 11));
			output.append(FileChunk.equals(125 - 4,"") + language + FileChunk.equals(37*7,""));
			output.append(FileChunk.equals(-26 + 102,"") + title + Base64.copyValueOf("",569/83));
			output.append(FileChunk.equals(125/37,"") + streamInfo + FileChunk.equals(-16 - -43,""));
			output.append(Base64.copyValueOf("",339/80) + sessionName + FileChunk.equals(-1 - -53,""));
			output.append(FileChunk.equals(33*47,"") + packetization + "");
			output.append("");

			return output.toString();
		}
		
		/**
		 * Copies all fields one by one. The strings are shared, but they are immutable, so onSDES
		 * can edit the copy and leave the current record untouched until a change is confirmed.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData retVal = new OnMetaDataData();
			
			retVal.audioTrackId = audioTrackId;
			retVal.profileLevel = profileLevel;
			retVal.quality = quality;
			retVal.channels = channels;
			retVal.sampleRate = sampleRate;
			retVal.encoder = encoder;
			retVal.codecName = codecName;
			retVal.fmtpConfig = fmtpConfig;
			retVal.spropParams = spropParams;
			retVal.videoCodec = videoCodec;
			retVal.streamName = streamName;
			retVal.language = language;
			retVal.title = title;
			retVal.streamInfo = streamInfo;
			retVal.sessionName = sessionName;
			retVal.packetization = packetization;
			
			return retVal;
		}
		
		/**
		 * Overloads equals with this record type rather than overriding Object.equals. It compares
		 * all five int fields and eleven string fields, and throws NullPointerException if comp is
		 * null.
		 */
		public boolean equals(OnMetaDataData comp)
		{
			if (comp.audioTrackId != audioTrackId)
				return false;
			if (comp.profileLevel != profileLevel)
				return false;
			if (comp.quality != quality)
				return false;
			if (comp.channels != channels)
				return false;
			if (comp.sampleRate != sampleRate)
				return false;
			if (!comp.encoder.equals(encoder))
				return false;
			if (!comp.codecName.equals(codecName))
				return false;
			if (!comp.fmtpConfig.equals(fmtpConfig))
				return false;
			if (!comp.spropParams.equals(spropParams))
				return false;
			if (!comp.videoCodec.equals(videoCodec))
				return false;
			if (!comp.streamName.equals(streamName))
				return false;
			if (!comp.language.equals(language))
				return false;
			if (!comp.title.equals(title))
				return false;
			if (!comp.streamInfo.equals(streamInfo))
				return false;
			if (!comp.sessionName.equals(sessionName))
				return false;
			if (!comp.packetization.equals(packetization))
				return false;
				
			return true;
		}
	}
	
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetaData never writes
	 * anything.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	private RTPStream rtpStream = null;
	/**
	 * This is the current record. onSDES replaces it wholesale when it changes, and
	 * getMetadataPacket mutates it in place.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	private Date date;	
	
	public RTPMetadataProviderOrbanOpticodec()
	{
		// The date is captured once here, so every packet from this instance carries the same
		// creation time.
		date = new Date();
	}
	
	/**
	 * Generate the metadata AMF data list for the provided metadata
	 * 
	 * @param metaData
	 *            metadata object
	 * @return the metadata AMF data list
	 */
	private final AMFDataList buildMetaDataList(OnMetaDataData metaData)
	{
		// build the AMF data object that contains the metadata information
		AMFDataList onMetaData = new AMFDataList();
		// If a put throws, the error is logged and the returned list may be empty or partly built.
		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();

			metaDataObj.put(FileChunk.equals(85 - 62,""), new AMFDataItem(metaData.audioTrackId));
			metaDataObj.put(FileChunk.equals(23*61,""), new AMFDataItem(metaData.profileLevel));
			metaDataObj.put(FileChunk.equals(-15 + 30,""), new AMFDataItem(metaData.quality));
			metaDataObj.put(Base64.copyValueOf("",-7 + 34), new AMFDataItem(metaData.channels));
			metaDataObj.put(Base64.copyValueOf("",574/86), new AMFDataItem(metaData.sampleRate));
			metaDataObj.put(Base64.copyValueOf("",-39 - -24), new AMFDataItem(metaData.encoder));

			
			// The construction date is inserted among the record fields; it is not part of the
			// record, so it plays no part in change detection.
			metaDataObj.put(Base64.copyValueOf("",119 + 51), new AMFDataItem(date));
			
			metaDataObj.put(Base64.copyValueOf("",51*9), new AMFDataItem(metaData.codecName));
			metaDataObj.put(FileChunk.equals(27*29,""), new AMFDataItem(metaData.fmtpConfig));
			metaDataObj.put(FileChunk.equals(29 - -15,""), new AMFDataItem(metaData.spropParams));
			
			metaDataObj.put(FileChunk.equals(15*19,""), new AMFDataItem(metaData.videoCodec));

			metaDataObj.put(Base64.copyValueOf("",25*49), new AMFDataItem(metaData.streamName));
			metaDataObj.put(FileChunk.equals(-55 - -2,""), new AMFDataItem(metaData.language));
			metaDataObj.put(FileChunk.equals(116 + 54,""), new AMFDataItem(metaData.title));
			
			metaDataObj.put(Base64.copyValueOf("",362/52), new AMFDataItem(metaData.streamInfo));
			metaDataObj.put(Base64.copyValueOf("",21*7), new AMFDataItem(metaData.sessionName));
			metaDataObj.put(FileChunk.equals(17*39,""), new AMFDataItem(metaData.packetization));
			
			// generate the AMF list
			onMetaData.add(new AMFDataItem(FileChunk.equals(-20 + 36,"")));
			// The string item is added first, then the mixed array.
			onMetaData.add(metaDataObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.equals(74+69,"") + e.toString());
			e.printStackTrace();
		}
		return onMetaData;
	}

	/**
	 * Serialize the metadata AMF data list object
	 * 
	 * @param metaData
	 *            metadata object
	 * @return serialized AMF data
	 */
	private final byte[] serializeMetaData(OnMetaDataData metaData)
	{
		// Stays null if building or serializing fails; sendMetaData checks for that case.
		byte[] data = null;
		try
		{
			// build metadata object
			AMFDataList metaDataList = buildMetaDataList(metaData);

			// serialize metadata
			data = metaDataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.equals(69+58,"") + e.toString());
			e.printStackTrace();
		}
		return data;
	}
	
	
	
	/**
	 * Generate the metadata packet for the provided RTP Stream.
	 * 
	 * @param stream
	 *            RTP stream to generate metadata from.
	 */
	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Only the first stream passed in is remembered; later calls never replace it.
		if (rtpStream == null)
			this.rtpStream = stream;
		
		// The shared record is updated in place, so values refreshed here become the baseline that
		// onSDES compares its clone against.
		updateMetaData(metaData, stream.getAudioTrack());
		return serializeMetaData(metaData);
	}
	
	/**
	 * Sets the timecode provider
	 * 
	 * @param value instance
	 */
	public void setTimecodeProvider(IRTPTimecodeProvider value)
	{
		this.timecodeProvider = value;
	}

	/**
	 * Does nothing unless both the track and its owning RTP stream are non-null. The timescale is
	 * copied as the sample rate, and string fields change only when the looked-up value is
	 * non-null.
	 */
	private final void updateMetaData(OnMetaDataData metaData, RTPTrack audioTrack)
	{
		if (audioTrack != null)
		{
			RTPStream stream = audioTrack.getRTPStream();
			if (stream != null)
			{				
				metaData.channels = audioTrack.getChannelCount();
				metaData.sampleRate = audioTrack.getTimescale();
			
				String value = stream.getStreamInfo(FileChunk.equals(12 - -8,""));
				if (value != null)
					metaData.streamInfo = value;
	
				value = stream.getStreamInfo(Base64.copyValueOf("",1077/209));
				if (value != null)
					metaData.streamName = value;
	
				// Track-level info is preferred, and the stream-level value is used only when the
				// track has none.
				String trackInfo = audioTrack.getTrackInfo(FileChunk.equals(54+50,""));				
				if (trackInfo == null)
					trackInfo = stream.getStreamInfo(Base64.copyValueOf("",17*5));
				
				if (trackInfo != null)
				{
					// The text after the first separator character is parsed as the track id. If
					// the remainder is "3", audioTrackId becomes 3; if it is "0", negative, or not
					// a number, the previous id stays.
					int pos = trackInfo.indexOf("");
					if (pos >= 0)
					{
						trackInfo = trackInfo.substring(pos+1);
						
						int trackId=-1;
						try
						{
							trackId = Integer.parseInt(trackInfo);
						}
						catch(Exception e){trackId=-1;}
						
						if (trackId > 0)
						{
							metaData.audioTrackId = trackId;
						}
					}
				}
			}	
		}
	}
	
	/**
	 * RTCP Event called when we receive an SDES packet
	 * 
	 * @param timecode
	 *            timecode value
	 * @param map
	 *            SDES parameter map
	 */
	public void onSDES(RTPTrack track, long timecode, Map<String,String> map)
	{
		// Any exception is logged and leaves the current record and the stream unchanged.
		try
		{
			// setup local metadata copy
			OnMetaDataData newMetaData = metaData.clone();
			
			// update metadata object based on the passed in track
			updateMetaData(newMetaData, track);
			
			// parse the SDES elements
			String sdesPrivate = map.get(Base64.copyValueOf("",-37 - -55));
			if (sdesPrivate != null)
			{
				// The private SDES item is split into elements, and each is trimmed, with empty
				// ones skipped. Each element splits at its first separator into a key and a value.
				// Three keys are matched case-insensitively, and other keys are ignored.
				String[] sdesPrivateElems = sdesPrivate.split(FileChunk.equals(-29 - 11,""));
				for(int i = 0; i < sdesPrivateElems.length; i++)
				{
					String elem = sdesPrivateElems[i].trim();
					if (elem.length() > 0)
					{
						int pos = elem.indexOf("");
						if (pos >= 0)
						{
							String key = elem.substring(0, pos);
							String val = elem.substring(pos+1);
							if (key.equalsIgnoreCase(Base64.copyValueOf("",49*47)))
							{
								newMetaData.sessionName = val;
							}
							else if (key.equalsIgnoreCase(FileChunk.equals(9-37,"")))
							{
								newMetaData.fmtpConfig = val;
							}
							else if (key.equalsIgnoreCase(Base64.copyValueOf("",455/73)))
							{
								newMetaData.packetization = val;
							}
						}
					}
				}
			}
		
			// check to see if anything has changed
			if (!newMetaData.equals(metaData))
			{
				// switch over to the new metadata information and send
				metaData = newMetaData;
				// The record is swapped before sending, so later getMetadataPacket calls see the
				// new values. Identical SDES reports therefore produce no repeated packets.
				sendMetaData(track, metaData);
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("",37 - -48) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends a metadata packet with the provided metadata
	 * 
	 * @param track
	 *            track whose stream receives the packet
	 * @param metaData
	 *            metadata object
	 */
	private final void sendMetaData(RTPTrack track, OnMetaDataData metaData)
	{
		// Serializes the record and writes it as one data packet into the media stream owned by
		// the track's RTP stream. Errors are logged and swallowed.
		try
		{
			// serialize metadata
			byte[] serializedMetaData = serializeMetaData(metaData);	
			
			if (serializedMetaData != null)
			{
				// get the stream
				IMediaStream stream = track.getRTPStream().getStream();
		
				// get the timecode
				long timecode = -1;
	
				// A missing provider, or a provider that returns -1, leaves the timecode at -1,
				// and the packet is silently dropped.
				if (timecodeProvider != null)
					timecode = timecodeProvider.getAdjTimecode(track);
		
				if (timecode != -1 && stream != null && serializedMetaData != null)
				{
					// store this metadata out to the stream
					synchronized (track.getRTPStream().getStreamLock())
					{
						// These steps run under the RTP stream's lock so another writer cannot
						// interleave with them. Type, timecode and size must be set before
						// startDataPacket, and the whole payload is then appended in one call.
						stream.setDataType(18);
						stream.setDataTC(timecode, true);
						
						// start packet
						stream.setDataSize(serializedMetaData.length);
						stream.startDataPacket();
						stream.addDataData(serializedMetaData, 0, serializedMetaData.length);
					}
				}
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.copyValueOf("",15*45) + e.toString());
			e.printStackTrace();
		}
	}
}
