/*
 * Rebuilds manifest entries from the binary records that the entry classes write. It reads a
 * version byte and a type int, then switches on the type and reads that subclass's fields in the
 * order they were written: 0 for onMetaData, 8, 9 and 18 for chunks, 998 for a time map and 999
 * for codec info. Version 1 records lack packetTime and utcTime, and the time map's chunk index,
 * so these stay zero. Unknown types and any read failure give null, and failures are logged rather
 * than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> ownerClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			// These defaults remain when the record's version predates these fields.
			long packetTime = 0;
			long utcTime = 0;

			int chunkIndex = 0;
			int bytesToRead = 0;
			
			// The version comes first and then the type, as every writer emits them; the rest of
			// the layout depends on both.
			byte version = buffer.get();
			int type = buffer.getInt();
			
			switch (type)
			{
			case 0:
				{
					// onMetaData entry
					int index = buffer.getInt();
					long dvrStart = buffer.getLong();
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}

					// Each variable-length field is a length int followed by that many bytes; a
					// zero or negative length means the field is absent and no bytes are read for
					// it.
					bytesToRead = buffer.getInt();
					String container = null;
					if (bytesToRead > 0)
					{
						byte[] bContainer = new byte[bytesToRead];
						buffer.get(bContainer, 0, bytesToRead);
						container = new String(bContainer);
					}

					bytesToRead = buffer.getInt();
					String artifact = null;
					if (bytesToRead > 0)
					{
						byte[] bArtifact = new byte[bytesToRead];
						buffer.get(bArtifact, 0, bytesToRead);
						artifact = new String(bArtifact);
					}

					// The size int is always present, even when both strings are absent, so it
					// must be read to stay aligned with the following fields.
					int artifactSize = buffer.getInt();
					DvrChunkArtifact dvrChunkArtifact = null;
					// An artifact is rebuilt only when both the container and the artifact name
					// were present; otherwise it stays null.
					if (container != null && artifact != null)
					{
						dvrChunkArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
					}

					// The metadata bytes are required for this type: when their length is zero the
					// switch breaks and the method returns null.
					bytesToRead = buffer.getInt();
					if (bytesToRead > 0)
					{
						byte[] b = new byte[bytesToRead];
						buffer.get(b, 0, bytesToRead);
						return new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, dvrChunkArtifact, b);
					}
					break;
				}
			case 8:
			case 9:
			case 18:
				{
					// chunk entries
					int index = buffer.getInt();
					long dvrStart = buffer.getLong();
					// Chunk records carry dvrStop right after dvrStart, which the other types do
					// not.
					long dvrStop = buffer.getLong();
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}

					bytesToRead = buffer.getInt();
					String container = null;
					if (bytesToRead > 0)
					{
						byte[] bContainer = new byte[bytesToRead];
						buffer.get(bContainer, 0, bytesToRead);
						container = new String(bContainer);
					}

					bytesToRead = buffer.getInt();
					String artifact = null;
					if (bytesToRead > 0)
					{
						byte[] bArtifact = new byte[bytesToRead];
						buffer.get(bArtifact, 0, bytesToRead);
						artifact = new String(bArtifact);
					}

					int artifactSize = buffer.getInt();
					DvrChunkArtifact dvrChunkArtifact = null;
					if (container != null && artifact != null)
					{
						dvrChunkArtifact = new DvrChunkArtifact(container, artifact, artifactSize);
					}

					// The encryption blob is passed whole to DvrEncryptionInfoHolder.deserialize;
					// a zero length leaves the entry without encryptions.
					DvrEncryptionInfoHolder encryptionHolder = null;
					bytesToRead = buffer.getInt();
					if (bytesToRead > 0)
					{
						byte[] bEnc = new byte[bytesToRead];
						buffer.get(bEnc, 0, bytesToRead);
						encryptionHolder = new DvrEncryptionInfoHolder();
						encryptionHolder.deserialize(bEnc);
					}
					
					// The type read from the record is passed through, so types 8, 9 and 18 share
					// one class but keep their own type code.
					return new DvrManifestChunkEntry(type, index, dvrStart, dvrStop, packetTime, utcTime, dvrChunkArtifact, encryptionHolder);
				}
			case 998:
				{
					// time map entry
					int index = buffer.getInt();
					long dvrStart = buffer.getLong();
					if(version > 1)
					{
						// In version 2 time map records, the chunk index sits between dvrStart and
						// packetTime.
						chunkIndex = buffer.getInt();
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}

					TimeMapRecord tm = null;
					bytesToRead = buffer.getInt();
					if (bytesToRead > 0)
					{
						byte[] b = new byte[bytesToRead];
						buffer.get(b, 0, bytesToRead);
						tm = new TimeMapRecord();
						// TimeMapRecord parses its own copy of the bytes from offset 0 with the
						// declared length.
						tm.deserialize(b, 0, bytesToRead);
					}
					return new DvrManifestTimeMapEntry(index, chunkIndex, dvrStart, packetTime, utcTime, tm);
				}
			case 999:
				{
					// codec info entry
					int index = buffer.getInt();
					long dvrStart = buffer.getLong();
					if(version > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}

					// Video is read before audio, the order in which DvrManifestCodecEntry writes
					// them.
					MediaCodecInfoVideo videoCodec = null;
					bytesToRead = buffer.getInt();
					if (bytesToRead > 0)
					{
						byte[] b = new byte[bytesToRead];
						buffer.get(b, 0, bytesToRead);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(b, 0, bytesToRead);
					}

					MediaCodecInfoAudio audioCodec = null;
					bytesToRead = buffer.getInt();
					if (bytesToRead > 0)
					{
						byte[] b = new byte[bytesToRead];
						buffer.get(b, 0, bytesToRead);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(b, 0, bytesToRead);
					}

					// No stop time is read for codec entries; the constructor sets it from
					// dvrStart.
					return new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, audioCodec, videoCodec);
				}
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any exception, such as a BufferUnderflowException from a truncated record, is logged
			// and turns into a null result.
			WMSLoggerFactory.getLogger(ownerClass).error(FileChunk.equals(2+68, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

}
