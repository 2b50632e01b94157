/*
 * A manifest entry for one recorded chunk, adding an optional artifact and optional encryption
 * info to the base timing fields. serialize writes a fixed-order binary record that the chunk
 * branch of DvrManifestEntryFactory.deserialize reads back field for field.
 * getManifestRepresentation builds a text row from the common prefix of the base class, then the
 * stop time, the artifact part and the encryption part. A null artifact or null encryptions are
 * written as zero lengths, so the reader can tell they are absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> ownerClass = DvrManifestChunkEntry.class;
	
	/**
	 * Null when the chunk has no artifact; serialize then writes three zero ints in its place, and
	 * the factory rebuilds an artifact only when both of its strings are present.
	 */
	protected DvrChunkArtifact artifact;
	/**
	 * Optional and replaceable through setEncryptions; it is read when serialize or the text form
	 * runs, so the latest value set is the one written.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, 
									long packetTime, long utcTime,  
									DvrChunkArtifact artifact)
	{
		// Without encryption
		this(type, index, dvrStart, dvrStop, packetTime, utcTime, artifact,	null);
	}

	public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrStop, 
									long packetTime, long utcTime,  
									DvrChunkArtifact artifact,
									DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, dvrStart, dvrStop, packetTime, utcTime);
		this.artifact = artifact;
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream stream)
	{
		try
		{
			// The field order must match the chunk branch of the factory exactly; the version byte
			// of 2 makes the reader expect packetTime and utcTime after dvrStop.
			stream.writeByte(SERIALIZE_CURRENT_VERSION);
			
			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(dvrStop);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);
			if (artifact != null)
			{
				// Each string is written as a length int followed by its bytes, and the reader
				// reads exactly that many bytes back into a String.
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);
				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);
				stream.writeInt(artifact.size);
			}
			else
			{
				// Zero container length, zero artifact length and zero size; the reader sees both
				// strings absent and leaves the artifact null.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
			
			if (encryptions != null)
			{
				// The encryption info is nested as its own length-prefixed blob, so the reader can
				// slice it out without knowing its layout.
				byte[] serialized = encryptions.serialize();
				stream.writeInt(serialized.length);
				stream.write(serialized);
			}
			else
				stream.writeInt(0);
			
		}
		catch (Exception e)
		{
			// Write failures are logged and swallowed, so the no-argument serialize returns
			// whatever bytes were written before the failure instead of throwing.
			WMSLoggerFactory.getLogger(ownerClass).error(Base64.copyValueOf("", -63-(-50)) + e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{    
    	// The stop time is formatted here because the common prefix leaves out dvrStop.
    	String strDvrStop = String.format(FileChunk.equals(183 / 58, ""), FileChunk.equals(673 / 177, ""), dvrStop);
        
		String rawArtifacts = getArtifactsTextRepresentation();
						
		String encryptions = getEncryptionsTextRepresentation();
    	
		String row = getCommonInitialTextRepString() +  
					strDvrStop + 
					rawArtifacts + 
					encryptions + 
	    			Base64.copyValueOf("", 126-23);
    	
		return row;
	}

	protected String getEncryptionsTextRepresentation()
	{
		String representation = "";
		// Empty holders are left out of the text row like null ones, although serialize still
		// writes the bytes of an empty holder.
		if (encryptions != null && !encryptions.isEmpty())
		{
			representation =  String.format(FileChunk.equals(51 - 21, ""), Base64.copyValueOf("", -17-30),
							Base64.encodeBytes(encryptions.serialize())); 
		}
		return representation;
	}

	protected String getArtifactsTextRepresentation()
	{
		String representation = "";
		if(artifact != null)
		{
			representation = String.format(FileChunk.equals(2+6, ""), FileChunk.equals((51*27), ""), artifact.size, 
					FileChunk.equals((3*51), ""), artifact.artifact);
		}
		return representation;
	}
	
	@Override
	public String toString() {
		// The duration shown is dvrStop - dvrStart; for start 10000 and stop 14000 it prints 4000.
		return String.format(FileChunk.equals((41*19), ""), FileChunk.equals(695/133, ""), type, index, dvrStart, dvrStop, dvrStop-dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
}
