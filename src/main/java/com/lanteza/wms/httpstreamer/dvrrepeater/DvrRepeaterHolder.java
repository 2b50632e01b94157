/*
 * Builds, encodes and decodes the control packets a DVR repeater exchanges for one versioned
 * stream: start, end, reset, text messages, a full manifest, added or removed manifest entries,
 * and store state. A sender fills a holder through a constructor or a static factory. serialize
 * then writes a common body (type, timecode, sequence, stream name) followed by a type-specific
 * payload, optionally passes it through the repeater-key cipher, and prefixes a four-byte header
 * of length, version and flags. deserialize reverses those steps with the same key and fills the
 * matching payload field. addEntriesToRepeaterHolders splits large entry lists across several
 * holders.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;

	/**
	 * Packet type codes, written as the first body byte; deserialize reads a payload only for the
	 * message, initial manifest, add, remove and state types.
	 */
	public static final int					REPEATER_START 								= 0x01;
	public static final int					REPEATER_END									= 0x02;
	public static final int					REPEATER_RESET								= 0x03;
	public static final int					REPEATER_INITIAL_MANIFEST			= 0x04;
	public static final int					REPEATER_ADD_MANIFEST_ENTRIES	= 0x05;
	public static final int					REPEATER_REMOVE_MANIFEST_ENTRIES	= 0x06;
	public static final int					REPEATER_STATE_INFO 					= 0x07;
	public static final int					REPEATER_INITIAL_MANIFEST_END	= 0x08;
	
	public static final int					REPEATER_MSG									= 0x64;

	/**
	 * Upper bound on entries per ADD_MANIFEST_ENTRIES holder built by addEntriesToRepeaterHolders.
	 */
	private static final int				MANIFEST_ENTRY_CHUNK_SIZE 		= 100;

	public static final String			PING_MSG											= "";
	
	/**
	 * Only deserialize assigns timecode, so holders built locally always serialize 0.
	 */
	private long 										timecode							= 0;
	private long 										sequence							= 0;
	/**
	 * Zero until set, which matches none of the type constants.
	 */
	private int 										repeaterType 					= 0;
	private String 									repeaterMessage						= null;
	/**
	 * Each constructor and each deserialize case fills a single one of these payload fields and
	 * leaves the others null.
	 */
	private IDvrManifest 						manifest                  = null;
	private String 									versionedStreamName				= "";
	private DvrManifestEntryRangeGroup 								entryRanges						= null;
	private List<DvrManifestEntry>	manifestEntries = null;
	private DvrStreamStoreState 		state = null;

	/**
	 * Leaves type 0 and every payload null; deserialize and the message factories start from this
	 * state.
	 */
	public DvrRepeaterHolder()
	{
		this.versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	/**
	 * Stores the list reference as given; from addEntriesToRepeaterHolders it is a subList view of
	 * the caller's list.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}

	/**
	 * Reads bit 0 of the byte at offset + 3, where serialize places the flags byte after the
	 * two-byte length and the version byte. A buffer shorter than 4 bytes, or any exception while
	 * reading, yields false.
	 */
	public static boolean sniffForEncryption(byte[] buf, int offset, int len)
	{
		boolean isEncrypted = false;
		try
		{
			if (len >= 4)
			{
				int ver = buf[offset + 3];

				if ((ver & 0x01) == 1)
					isEncrypted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 23 - -61) + e.toString());
			e.printStackTrace();
			isEncrypted = false;
		}
		return isEncrypted;
	}

	/**
	 * Parses the layout serialize writes, with three outcomes. If the buffer is under 4 bytes or
	 * the length field exceeds the rest of the buffer, it returns an empty holder of type 0. If
	 * any exception occurs while parsing, including a short read, it returns null. Otherwise it
	 * returns a filled holder.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len, String repeaterKey)
	{
		DvrRepeaterHolder dcmessage = new DvrRepeaterHolder();
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				// bodyLen counts only the body bytes that follow the four-byte header.
				int bodyLen = BufferUtils.byteArrayToInt(buf, offset + pos, 2); pos += 2;

				if (bodyLen > (len - pos))
				{
					WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(-30 - -37, "") + bodyLen + "" + len);
					return dcmessage;
				}

				int protoVer = BufferUtils.byteArrayToInt(buf, offset + pos, 1); pos += 1;
				int flags = buf[offset + pos]; pos++;
				boolean isEncrypted					= (flags & 0x01) == 1;
				
				// The body is copied out before decryption; whether it is decrypted depends only
				// on repeaterKey (see decryptBytes), so both ends must use the same key.
				byte[] decBuf = new byte[bodyLen];
				System.arraycopy(buf, offset + pos, decBuf, 0, bodyLen);
				decBuf = decryptBytes(decBuf, repeaterKey);

				ByteArrayInputStream bais = new ByteArrayInputStream(decBuf);
				DataInputStream dis = new DataInputStream(bais);

				// Fields must be read in exactly the order serialize writes them: type byte,
				// timecode, sequence, then the length-prefixed modified UTF-8 stream name.
				dcmessage.repeaterType = dis.readByte();
				dcmessage.timecode = dis.readLong();
				dcmessage.sequence = dis.readLong();
				dcmessage.versionedStreamName = dis.readUTF();

				switch (dcmessage.repeaterType)
				{
					case REPEATER_MSG:
						dcmessage.repeaterMessage = dis.readUTF();
						break;
					case REPEATER_INITIAL_MANIFEST:
						// A zero or negative length leaves manifest null, matching what serialize
						// writes for a null manifest.
						int mlen = dis.readInt();
						if (mlen > 0)
						{
							byte[] mBuf = readBlock(dis, mlen);
							dcmessage.manifest = new DvrInternalManifest();
							dcmessage.manifest.deserialize(mBuf);
						}
						break;
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						mlen = dis.readInt();
						if (mlen > 0)
						{
							byte[] mBuf = readBlock(dis, mlen);
							dcmessage.entryRanges = new DvrManifestEntryRangeGroup();
							dcmessage.entryRanges.deserialize(mBuf);
						}
						break;
					case REPEATER_ADD_MANIFEST_ENTRIES:
						// The payload is an entry count followed by a length-prefixed blob per
						// entry. Entries whose length is not positive are skipped, so the list can
						// hold fewer than size items.
						int size = dis.readInt();
						if (size > 0)
						{
							List<DvrManifestEntry> meList = new ArrayList<DvrManifestEntry>();
							for(int i=0; i<size; i++)
							{
								int entryLen = dis.readInt();
								if (entryLen > 0)
								{
									byte[] b = readBlock(dis, entryLen);
									meList.add(DvrManifestEntryFactory.deserialize(b));
								}
							}
							dcmessage.manifestEntries = meList;
						}
						break;
					case REPEATER_STATE_INFO:
						int slen = dis.readInt();
						if (slen > 0)
						{
							byte[] sBuf = readBlock(dis, slen);
							dcmessage.state = DvrStreamStoreState.deserialize(sBuf);
						}
						break;	
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including EOFException from readBlock or readUTF, discards the partial
			// holder.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(92 + 77, "") + e.toString());
			dcmessage = null;
		}

		return dcmessage;
	}

	public static DvrRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		return deserialize(buf, offset, len, "");
	}

	/**
	 * Checks the declared length against the bytes left in the stream before allocating. A corrupt
	 * length then throws EOFException without allocating a large array.
	 */
	private static byte[] readBlock(DataInputStream dis, int blockLen) throws IOException
	{
		if (blockLen > dis.available())
			throw new EOFException();
		byte[] b = new byte[blockLen];
		dis.readFully(b);
		return b;
	}
	
	/**
	 * Builds a REPEATER_MSG holder whose sequence and timecode stay 0.
	 */
	public static DvrRepeaterHolder createRepeaterMessage(String message)
	{
		DvrRepeaterHolder repeatMessage = new DvrRepeaterHolder();
		repeatMessage.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeatMessage.setRepeaterMessage(message);
		return repeatMessage;
	}

	public static DvrRepeaterHolder createRepeaterMessage(long sequence, String message)
	{
		DvrRepeaterHolder repeatMessage = new DvrRepeaterHolder();
		repeatMessage.setRepeaterType(DvrRepeaterHolder.REPEATER_MSG);
		repeatMessage.setRepeaterMessage(message);
		repeatMessage.sequence = sequence;
		return repeatMessage;
	}
	
	/**
	 * Appends one ADD_MANIFEST_ENTRIES holder per block of up to MANIFEST_ENTRY_CHUNK_SIZE
	 * entries, all with the same sequence. For 250 entries, i takes 0, 100 and 200, and the
	 * holders get 100, 100 and 50 entries. Each holder keeps a subList view, so entries must not
	 * be structurally modified until those holders are serialized. A null or empty list adds
	 * nothing.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName, long sequence, List<DvrRepeaterHolder> packets, List<DvrManifestEntry> entries)
	{
		if (entries != null && !entries.isEmpty())
		{
			int size = entries.size();
			for(int i = 0; i<size;i+=MANIFEST_ENTRY_CHUNK_SIZE)
			{
				int end = Math.min(i + MANIFEST_ENTRY_CHUNK_SIZE, size);
				packets.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES, sequence, versionedStreamName, entries.subList(i, end)));
			}
		}
	}

	/**
	 * Writes the common body fields and the payload for the type, encrypts the body when a key is
	 * given, and prefixes the header. serialized.type becomes 9 for every type with a case below;
	 * any other type, such as REPEATER_RESET, keeps its own number and gets no payload. On an
	 * exception the error is logged, and the returned object gets no header from this method.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized serialized = new DvrRepeaterHolderSerialized();
		serialized.timecode = timecode;
		serialized.type = repeaterType;
		try
		{
			byte flags = 0;
			// The flag uses the same key test as encryptStream, so the flag and the body agree.
			boolean isEncrypted = !StringUtils.isEmpty(repeaterKey);
			if (isEncrypted)
				flags |= 0x01;

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeByte(this.repeaterType);
			dos.writeLong(this.timecode);
			dos.writeLong(this.sequence);
			dos.writeUTF(versionedStreamName);
			
			switch (repeaterType)
			{
				case REPEATER_START:
					serialized.type = 9;
					break;
				case REPEATER_END:
					serialized.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					serialized.type = 9;
					break;
				case REPEATER_MSG:
					serialized.type = 9;
					// writeUTF throws NullPointerException on a null message, which lands in the
					// catch below.
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_INITIAL_MANIFEST:
					serialized.type = 9;
					if (manifest == null)
						dos.writeInt(0);
					else
					{
						// The manifest is written as a length-prefixed blob; a null manifest
						// writes length 0.
						byte[] mBuf = manifest.serialize(true);
						dos.writeInt(mBuf.length);
						dos.write(mBuf);
					}
					break;
				case REPEATER_ADD_MANIFEST_ENTRIES:
					serialized.type = 9;
					if (manifestEntries == null || manifestEntries.isEmpty())
						dos.writeInt(0);
					else
					{
						dos.writeInt(manifestEntries.size());
						for(DvrManifestEntry me : manifestEntries)
						{
							byte[] mBuf = me.serialize();
							dos.writeInt(mBuf.length);
							dos.write(mBuf);
						}
					}
					break;
				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					serialized.type = 9;
					if (entryRanges == null)
						dos.writeInt(0);
					else
					{
						byte[] mBuf = entryRanges.serialize();
						dos.writeInt(mBuf.length);
						dos.write(mBuf);
					}
					break;
				case REPEATER_STATE_INFO:
					serialized.type = 9;
					// A null state writes no length field at all, unlike the other payload types.
					if (state != null)
					{
						byte[] sBuf = state.serialize();
						dos.writeInt(sBuf.length);
						dos.write(sBuf);
					}
					break;
			}
			
			byte[] rbuf = encryptStream(baos, repeaterKey);
			
			
			ByteArrayOutputStream headerBaos = new ByteArrayOutputStream();
			DataOutputStream headerDos = new DataOutputStream(headerBaos);
			// writeShort keeps only the low 16 bits of the length, so the encrypted body must stay
			// below 65536 bytes for deserialize to read a matching bodyLen.
			headerDos.writeShort(rbuf.length);
			headerDos.writeByte(1); // version 1
			headerDos.writeByte(flags);
			headerDos.write(rbuf);
			byte[] lbuf = headerBaos.toByteArray();
			 
			int llen = lbuf.length;
			serialized.header = lbuf;
			serialized.hoffset = 0;
			serialized.hlen = llen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(88 + 115, "") + e.toString());
			e.printStackTrace();
		}
		return serialized;
		
	}
	
	/**
	 * When a key is present, passes the body bytes to CupertinoEncInfo.repeaterKeyToEncryptionKey;
	 * otherwise returns the plain bytes. decryptBytes must undo this for deserialize to read the
	 * body.
	 */
	private static byte[] encryptStream(ByteArrayOutputStream baos, String repeaterKey) {
		byte[] rbuf = null;

		if (!StringUtils.isEmpty(repeaterKey)) {
			rbuf = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), repeaterKey);
		} else {
			rbuf = baos.toByteArray();
		}
		return rbuf;
	}
	
	/**
	 * Counterpart of encryptStream: uses CupertinoEncInfo.encryptionKeyToRepeaterKey under the
	 * same key test.
	 */
	private static byte[] decryptBytes(byte[] buf, String repeaterKey) {
		byte[] decBuf = null;
		if (!StringUtils.isEmpty(repeaterKey)) {
			decBuf = CupertinoEncInfo.encryptionKeyToRepeaterKey(buf, repeaterKey);
		} else {
			decBuf = buf;
		}
		return decBuf;
	}

	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int type)
	{
		this.repeaterType = type;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return this.versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Maps each type constant to its label; any other value, including 0, keeps the initial
	 * default label.
	 */
	public static String repeaterTypeToString(int type)
	{
		String repeaterTypeStr = Base64.copyValueOf("", -25 - -43);
		switch (type)
		{
			case REPEATER_START:
				repeaterTypeStr = Base64.copyValueOf("", 119 - 96);
				break;
			case REPEATER_END:
				repeaterTypeStr = FileChunk.equals(9 * 41, "");
				break;
			case REPEATER_RESET:
				repeaterTypeStr = Base64.copyValueOf("", 812 / 238);
				break;
			case REPEATER_INITIAL_MANIFEST:
				repeaterTypeStr = Base64.copyValueOf("", 482 / 98);
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				repeaterTypeStr = Base64.copyValueOf("", 1381 / 225);
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				repeaterTypeStr = Base64.copyValueOf("", 31 * 53);
				break;
			case REPEATER_MSG:
				repeaterTypeStr = FileChunk.equals(-34 - -54, "");
				break;
			case REPEATER_STATE_INFO:
				repeaterTypeStr = Base64.copyValueOf("", 534 / 173);
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				repeaterTypeStr = Base64.copyValueOf("", 5 * 47);
				break;
		}
		return repeaterTypeStr;
	}

	@Override
	public String toString()
	{
		// Formats sequence, timecode, type label, message, stream name and entry count, using 0
		// when there is no entry list.
		return String.format(Base64.copyValueOf("", 55 - 15), sequence, timecode, repeaterTypeToString(repeaterType), repeaterMessage, versionedStreamName, (manifestEntries==null?0:manifestEntries.size()));
	}

}
