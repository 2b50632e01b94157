/*
 * Holds the encryption infos for a DVR packet and converts them to and from a byte block. The
 * block is a version byte of 1, an int entry count, then for each entry an int length and that
 * entry's own serialized bytes. getSerializeSize has to agree with serialize, because
 * DvrChunkCreator sizes the fragment buffer with it and then writes serialize's output into that
 * buffer. Deserializing hands each entry's bytes to DvrEncryptionInfoFactory and appends the
 * result, so it adds to the entries already held.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}

	public IDvrEncryptionInfo getEncryption(int encryptionType)
	{
		// Returns the first entry whose type matches, or null when none does.
		if (encryptions != null && this.size() > 0)
		{
			for (IDvrEncryptionInfo encryption : encryptions)
			{
				if (encryption.getEncryptionType() == encryptionType)
					return encryption;
			}
		}
		
		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encryptions)
	{
		// The argument's references are copied into a fresh list, so later changes to the argument
		// list do not reach this holder.
		this.encryptions = new ArrayList<IDvrEncryptionInfo>();
		this.encryptions.addAll(encryptions);
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		this.encryptions.add(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		this.encryptions.addAll(encryptions);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		// This is the live list, so changes made through it change what gets serialized.
		return encryptions;
	}
	
	public int getSerializeSize()
	{
		int dataSize = 0;
		// An empty list counts as 0 bytes, not the 5 that serialize writes; DvrChunkCreator
		// serializes only non-empty holders, so the two agree in use. Two entries of 20 and 30
		// bytes give 1 + 4 + 24 + 34 = 63.
		if (CollectionUtils.size(encryptions) > 0)
		{
			dataSize = 1 + 4;
			for(IDvrEncryptionInfo encryption : encryptions)
			{
				dataSize += 4 + encryption.getSerializeSize();
			}
		}

		return dataSize;
	}

	public void serialize(DataOutputStream outData)
	{
		byte[] encData = null;

		try
		{
			outData.writeByte(1);	// version
			
			int size = CollectionUtils.size(encryptions);
			outData.writeInt(size);
			
			if (size > 0)
			{
				for(IDvrEncryptionInfo encryption : encryptions)
				{
					encData = encryption.serialize();
					if(encData != null)
					{
						outData.writeInt(encData.length);
						outData.write(encData);
					}
					else
					{					
						// An entry with no bytes still takes a 4-byte zero length, which
						// deserialize skips without adding anything.
						outData.writeInt(0);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On failure the error is logged, and the stream keeps whatever was written before it.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(3 + 99, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
		DataOutputStream outData = new DataOutputStream(outBuffer);

		serialize(outData);

		return outBuffer.toByteArray();
	}

	
	public void deserializeBase64(String drmInfoBase64)
	{
		try
		{
			// Empty text or an empty decode result returns without changing the list; decoding
			// errors are logged rather than thrown.
			if (StringUtils.isEmpty(drmInfoBase64))
				return;

			byte[] drmInfo = Base64.decode(drmInfoBase64);
			if (ArrayUtils.isEmpty(drmInfo))
				return;

			deserialize(drmInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", -58 - 55) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer inBuffer)
	{
		try
		{
			inBuffer.get();	// version
			
			int count = inBuffer.getInt();
			
			// Entries with a length of 0 or less add nothing. A read past the buffer end ends the
			// loop, keeps the entries already added, and logs the buffer's capacity and position.
			if (count > 0)
			{
				for(int i = 0; i<count; i++)
				{
					int dataPacketLen = inBuffer.getInt();
					if(dataPacketLen > 0)
					{
						byte[] dataPacket = new byte[dataPacketLen];
						inBuffer.get(dataPacket, 0, dataPacketLen);
						
						addEncryption(DvrEncryptionInfoFactory.deserialize(dataPacket));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 109 + 99) + inBuffer.capacity() + "" + inBuffer.position() + FileChunk.equals(51 - -20, "") + e.toString());
			e.printStackTrace();							
		}
	}
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.equals(113 + 110, ""), FileChunk.equals(98 + 21, ""), CollectionUtils.size(encryptions), encryptions);
	}
}
