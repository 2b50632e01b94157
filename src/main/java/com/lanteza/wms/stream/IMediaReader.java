/*
 * Contract of a media reader. It takes properties and a reader item and is initialized with the
 * application instance, stream, stream name and paths. It is opened and closed, and positioned by
 * rewind, seek or a stream position it reports and accepts. Its writing methods put media packets
 * onto a stream output or a packet list under a playlist cursor and write control, each returning
 * an int.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import java.io.OutputStream;
import java.util.List;

public interface IMediaReader
{
	public void setProperties(WMSProperties props);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamName, String basePath, String mediaName);
	public void open(String streamName, String typeStr);
	public boolean isOpen();
	public void close();
	public long getDuration();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPos);
	public long getLength();
	public String getMediaExtension();
	public List getMetadata();
	public String getPath();
	public void rewind();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void startPlayback();
	/**
	 * chunkHeaderCount is passed as a long array, so an implementation can update its elements and
	 * the caller can read them back afterwards.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings, boolean boolOffsetTimecode);
	public int sendZeroLengthPacket(int pckType, int timecode, boolean isAbsolute, IMediaStream stream, OutputStream streamOut, AMFObj amfObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults,long chunkHeaderCount[], boolean boolSeekOffset);
	public int writePackets(IMediaStream stream, OutputStream streamOut, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings, boolean boolOffsetTimecode);
	/**
	 * Takes a ready AMFPacket list in place of the stream, output stream and audio, video and data
	 * AMF objects.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long chunkHeaderCount[], FastPlaySettings fastPlaySettings);
}
