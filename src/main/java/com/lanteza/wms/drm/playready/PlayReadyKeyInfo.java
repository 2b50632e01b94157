/*
 * Holds the key material and settings for one protected stream: key ID, seed, content key,
 * checksum, license URL, algorithm and IV length. These fields are filled in through setters, for
 * example by PlayReadyUtils.parseKeyFile. From them it builds a WRM header string, and
 * getProtectionHeaderBytes wraps that string in a binary record with length prefixes. A second
 * binary form comes from serialize, whose layout must match getSerializeSize, and clone makes a
 * deep copy of the key arrays. The custom WRM attributes map is locked on itself by its accessors;
 * the other fields are set and read with no locking.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * getEncryptionType always reports type code 2 for this IDvrEncryptionInfo implementation.
 */
public class PlayReadyKeyInfo implements IDvrEncryptionInfo {
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING			= "";
	public static final String WRMHEADER_XMLNS 							= "";
	public static final String WRMHEADER_VERSION						= "";
	
	/**
	 * ALGORITHMID_NONE makes isComplete false, and algorithmIdToString gives it the same default
	 * name as any unknown ID.
	 */
	public static final int ALGORITHMID_NONE                           	= 0;
	public static final int ALGORITHMID_CTR                             = 1;
	public static final int ALGORITHMID_CBC                            	= 2;

	/**
	 * Defaults to CTR, so a new instance already passes the algorithm check in isComplete.
	 */
	int algorithmId = ALGORITHMID_CTR;
	byte[] keyId = null;
	byte[] seed = null;
	byte[] contentKey = null;
	byte[] checksum = null;
	String licenseURL = null;
	/**
	 * Written as a 4-byte field by serialize and carried over by clone; nothing else here reads
	 * it.
	 */
	private int ivLen = 16;
	
	/**
	 * HashMap iteration order is unspecified, so the order of custom attributes in the header
	 * string is not fixed.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = FileChunk.equals(31 * 53, "");
	private String wrmHeaderVersion = Base64.copyValueOf("", 7 - -59);
	/**
	 * While null, getWRMHeaderStr leaves out the DS ID segment entirely.
	 */
	private String wrmDsId = null;

	
	public PlayReadyKeyInfo()
	{
	}

	@Override
	public String toString()
	{
		// Null key, checksum and seed fields print fixed placeholder text instead of failing; the
		// content key and checksum are each shown both in hex and in Base64.
		StringBuffer out = new StringBuffer();
		
		out.append( Base64.copyValueOf("", 318 / 76) );
		out.append( Base64.copyValueOf("", 25 - -40)+getKeyIdAsString()+FileChunk.equals(5 * 25, "") );
		out.append( FileChunk.equals(3 * 29, "") + (contentKey==null?Base64.copyValueOf("", 875 / 207):BufferUtils.encodeHexString(contentKey)) + Base64.copyValueOf("", -70 + 110) );
		out.append( FileChunk.equals(-5 - 50, "") + (contentKey==null?FileChunk.equals(-27 - 41, ""):Base64.encodeBytes(contentKey)) + Base64.copyValueOf("", 58 + 30) );
		out.append( FileChunk.equals(420 / 108, "") + (checksum==null?Base64.copyValueOf("", 94 + 28):BufferUtils.encodeHexString(checksum)) + FileChunk.equals(11 * 61, "") );
		out.append( FileChunk.equals(85 + 25, "") + (checksum==null?Base64.copyValueOf("", -46 - 14):Base64.encodeBytes(checksum)) + FileChunk.equals(871 / 142, "") );

		out.append( Base64.copyValueOf("", 1371 / 210) + licenseURL+Base64.copyValueOf("", 62 - -24) );
		out.append( FileChunk.equals(376 / 69, "") + algorithmId+FileChunk.equals(571 / 84, "") );
		out.append( Base64.copyValueOf("", -26 - 22) + (seed==null?Base64.copyValueOf("", 27 * 29):BufferUtils.encodeHexString(seed)) + "" );

		out.append( "" );	
		return out.toString();
	}
	
	public boolean isComplete()
	{
		// keyId and seed are not required, so a key file without them can still count as complete.
		return contentKey!=null && algorithmId!=ALGORITHMID_NONE && checksum!=null && licenseURL!=null;
	}


	
	/**
	 * Hex-encodes in upper case; a 32-character result (a 16-byte ID) is cut into groups of 8, 4,
	 * 4, 4 and 12 characters and rejoined with the inserted text. Any other length is returned
	 * unsplit, and null gives an empty result.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String tmp = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if (tmp.length()==32)
		{
			tmp = tmp.substring(0, 8) + "" + tmp.substring(8, 8+4) + "" + tmp.substring(12, 12+4) + "" + tmp.substring(16, 16+4) + "" + tmp.substring(20);
		}
		
		return tmp;
	}

	/**
	 * Same formatting as the static overload, applied to this instance's keyId; toString uses it.
	 */
	public String getKeyIdAsString()
	{
		String tmp = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if (tmp.length()==32)
		{
			tmp = tmp.substring(0, 8) + "" + tmp.substring(8, 8+4) + "" + tmp.substring(12, 12+4) + "" + tmp.substring(16, 16+4) + "" + tmp.substring(20);
		}
		
		return tmp;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}
	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}
	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	/**
	 * Builds the header by plain concatenation, so attribute values, the URL and the DS ID go in
	 * as-is with no escaping. A null checksum or license URL becomes empty text.
	 */
	public String getWRMHeaderStr()
	{
		String checksumB64 = checksum==null?"":Base64.encodeBytes(checksum);
		
		String lic_url = licenseURL==null?"":licenseURL;
		
		int	keyLenBytes = keyId==null ? 0x10 : keyId.length;

		// Rearrange the KID by DWORDs
		String kid_base64 = "";
		if (keyId!=null)
		{
			// Works on a copy so the byte reordering below never changes the stored keyId.
			byte[] key_bytes = new byte[keyId.length];
			
			System.arraycopy(keyId, 0, key_bytes, 0, keyId.length);
			
			// Rearrange the KID by DWORDs
			if (keyId.length==16)
			{
				// For 16-byte IDs the first 4 bytes are reversed and bytes 4-5 and 6-7 are
				// swapped; bytes 8-15 keep their order. For example, 00 01 02 03 04 05 06 07
				// becomes 03 02 01 00 05 04 07 06. IDs of any other length are encoded unchanged.
				key_bytes[0] = keyId[3];
				key_bytes[1] = keyId[2];
				key_bytes[2] = keyId[1];
				key_bytes[3] = keyId[0];
				key_bytes[4] = keyId[5];
				key_bytes[5] = keyId[4];
				key_bytes[6] = keyId[7];
				key_bytes[7] = keyId[6];
			}
			
			kid_base64 = Base64.encodeBytes(key_bytes);
		}
		

		String custom_attribs = "";
		// The custom-attribute block is emitted only when at least one attribute was added. Each
		// entry writes its key, its value, then the key again.
		if (wrmCustomAttributes.size()>0)
		{
			custom_attribs = FileChunk.equals(695 / 105, "") + wrmCustomAttributeXMLNS + Base64.copyValueOf("", 4 + 23);
			for(String key : wrmCustomAttributes.keySet())
			{
				String value = wrmCustomAttributes.get(key);
				
				custom_attribs += ""+key+""+value+Base64.copyValueOf("", 123 + 11)+key+"";
			}
			custom_attribs += Base64.copyValueOf("", 536 / 77);
		}
		
		String ds_id = "";
		if (wrmDsId!=null)
		{
			ds_id = FileChunk.equals(44 + 112, "")+wrmDsId+Base64.copyValueOf("", 54 - -34);
		}
		
		// Segment order is header namespace, version, custom attribute namespace, algorithm name,
		// Base64 KID, license URL, DS ID, custom attributes and Base64 checksum.
		return FileChunk.equals(9 + 91, "") + 
		wrmHeaderXMLNS +
		FileChunk.equals(20 - -48, "") +
		wrmHeaderVersion +
		FileChunk.equals(126 + 9, "") +
		wrmCustomAttributeXMLNS +
		Base64.copyValueOf("", 19 * 35) +
		PlayReadyUtils.algorithmIdToString(algorithmId) +
		FileChunk.equals(-4 - 16, "") + kid_base64 +
		FileChunk.equals(49 * 19, "") + lic_url +
		FileChunk.equals(47 + 90, "") +
			 ds_id+
				custom_attribs +
		Base64.copyValueOf("", 11 * 47) + checksumB64 +
		Base64.copyValueOf("", 53 + 57);
	}

	/**
	 * Encodes the header string with the charset named by the constant and drops its first two
	 * encoded bytes. It then lays out a 4-byte total length, the bytes 2 0 1 0, a 2-byte payload
	 * length, the byte-swapped payload and the bytes 3 0 0 40.
	 */
	public byte[] getProtectionHeaderBytes()
	{
		byte[] headerBytes = null;
		
		try
		{
			byte[] wrmHeaderBytes = getWRMHeaderStr().getBytes( Base64.copyValueOf("", 313 / 48) );
			
			int wrmHeaderByteLen = wrmHeaderBytes.length - 2;
			
			// With a 200-byte payload, totalLen is 10454; the written fields take 214 bytes, and
			// the bytes after them stay zero.
			int totalLen = 10254+wrmHeaderByteLen;
			
			headerBytes = new byte[totalLen];
			
			int byteOff = 0;

			// Write the total length (dword)
			BufferUtils.intToByteArray(totalLen, headerBytes, byteOff, 4, true);
			byteOff += 4;

			headerBytes[byteOff] = 2; byteOff++;
			headerBytes[byteOff] = 0; byteOff++;
			headerBytes[byteOff] = 1; byteOff++;
			headerBytes[byteOff] = 0; byteOff++;
			
			// Write the header byte length
			BufferUtils.intToByteArray(wrmHeaderByteLen, headerBytes, byteOff, 2, true);
			byteOff += 2;
		
			// Copy the header bytes, swapping each byte pair
			for(int i=0; i<wrmHeaderByteLen/2; i++)
			{
				// Each output pair takes the two input bytes in reverse order. With an odd payload
				// length, the loop copies wrmHeaderByteLen/2 pairs, so the final byte is not
				// copied.
				headerBytes[byteOff+(i*2)+0] = wrmHeaderBytes[2+(i*2)+1];					
				headerBytes[byteOff+(i*2)+1] = wrmHeaderBytes[2+(i*2)+0];					
			}
			byteOff += wrmHeaderByteLen; 

			headerBytes[byteOff] = 3; byteOff++;
			headerBytes[byteOff] = 0; byteOff++;
			headerBytes[byteOff] = 0; byteOff++;
			headerBytes[byteOff] = 40; byteOff++;
			
		}
		catch (Exception e)
		{
			// If getBytes throws, headerBytes is still unassigned and the method returns null.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.copyValueOf("", 55 - -39) + e.toString());
		}
		
		return headerBytes;
	}
	
	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
	
	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}


	public int getEncryptionType()
	{
		return 2;
	}

	
	/**
	 * The fixed part is 2 version bytes, 4 for the algorithm, 4 for the IV length and five 2-byte
	 * length prefixes, 22 bytes in all. Example: a 16-byte key ID, a 16-byte content key, an
	 * 8-byte checksum, no seed and a 20-character URL give 22+16+16+8+20 = 82.
	 */
	public int getSerializeSize()
	{
		return 2+4+4+2+2+2+2+2+
				ArrayUtils.length(keyId)+
				ArrayUtils.length(seed)+
				ArrayUtils.length(contentKey)+
				ArrayUtils.length(checksum)+
				StringUtils.length(licenseURL);
	}
	
	
	public byte[] serialize()
	{		
		// The buffer is sized by getSerializeSize, so any field added to serialize must also be
		// counted there.
		byte buffer[] = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	
	/**
	 * Writes at offset and returns the offset just past the last byte written; the caller must
	 * provide at least getSerializeSize bytes from there. Each null field writes only its 2-byte
	 * length prefix.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		// Serialize the version
		buffer[offset++] = 1;
		buffer[offset++] = 2;

		// Serialize the algorithmid
		BufferUtils.intToByteArray(algorithmId, buffer, offset, 4); offset += 4;

		// Serialize the iv len
		BufferUtils.intToByteArray(ivLen, buffer, offset, 4); offset += 4;
		
		// Serialize the key id
		int keyIdLenBytes = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyIdLenBytes, buffer, offset, 2); offset += 2;
		if (keyId!=null) 
		{
			System.arraycopy(keyId, 0, buffer, offset, keyIdLenBytes);
			offset += keyIdLenBytes;
		}

		// Serialize the seed
		int seedLenBytes = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLenBytes, buffer, offset, 2); offset += 2;
		if (seed!=null) 
		{
			System.arraycopy(seed, 0, buffer, offset, seedLenBytes);
			offset += seedLenBytes;
		}

		// Serialize the content key
		int contentKeyLenBytes = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLenBytes, buffer, offset, 2); offset += 2;
		if (contentKey!=null) 
		{
			System.arraycopy(contentKey, 0, buffer, offset, contentKeyLenBytes);
			offset += contentKeyLenBytes;
		}

		// Serialize the checksum key
		int checksumLenBytes = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLenBytes, buffer, offset, 2); offset += 2;
		if (checksum!=null) 
		{
			System.arraycopy(checksum, 0, buffer, offset, checksumLenBytes);
			offset += checksumLenBytes;
		}

		// Serialize the lic url
		int licenseURLLenBytes = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLenBytes, buffer, offset, 2); offset += 2;
		if (licenseURL!=null) 
		{
			// Copies exactly licenseURLLenBytes bytes from the default-charset encoding, which is
			// the URL's character count as used in getSerializeSize.
			System.arraycopy(licenseURL.getBytes(), 0, buffer, offset, licenseURLLenBytes);
			offset += licenseURLLenBytes;
		}
		
		
		return offset;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Only algorithmId, ivLen, licenseURL and the four byte arrays are carried over. The WRM
		// namespaces, version, DS ID and custom attributes keep their defaults in the copy.
		PlayReadyKeyInfo drmClone = new PlayReadyKeyInfo();
		
		drmClone.algorithmId = algorithmId;
		drmClone.ivLen = ivLen;
		
		drmClone.licenseURL = licenseURL;
		
		// Each array gets a new buffer, so changing the clone's key bytes never touches this
		// instance.
		if (keyId!=null)
		{
			drmClone.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, drmClone.keyId, 0, drmClone.keyId.length);
		}
		if (seed!=null)
		{
			drmClone.seed = new byte[seed.length];
			System.arraycopy(seed, 0, drmClone.seed, 0, drmClone.seed.length);
		}
		if (contentKey!=null)
		{
			drmClone.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, drmClone.contentKey, 0, drmClone.contentKey.length);
		}
		if (checksum!=null)
		{
			drmClone.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, drmClone.checksum, 0, drmClone.checksum.length);
		}

		return drmClone;
	}

	

	public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	
	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}

	public void addWRMCustomAttribute(String key, String value)
	{
		// Writes lock on the map itself; readers in this class take the same lock.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attributes);
		}
	}

	public Map<String, String> getWRMCustomAttributes()
	{
		// Returns a snapshot copy, so later changes to either map do not affect the other.
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			attributes.putAll(wrmCustomAttributes);
		}
		
		return attributes;
	}
	
	
	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			// Returns null when the key was never added.
			return wrmCustomAttributes.get(key);
		}
	}
	
	
	public String getWRMDSID()
	{
		return wrmDsId;
	}
	
	/**
	 * Setting null removes the DS ID segment from the header string.
	 */
	public void setWRMDSID(String wrmDsId)
	{
		this.wrmDsId = wrmDsId;
	}

	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}
	
	
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	
	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	
	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
	
	
}
