/*
 * Models a tag frame carrying a picture: a text-encoding byte, a MIME type string, a picture-type
 * byte, a description string and the raw image bytes, in that order. serializeBody and getBodySize
 * follow that same layout, and deserializeBody reads it back field by field, stopping at the first
 * field that does not fit. loadFile fills the frame from an image file, choosing the MIME type
 * from signature bytes inside the file.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.LantezaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;	
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	/**
	 * Defaults to encoding 3. It is written as the body's first byte and replaced by whatever byte
	 * deserializeBody reads there.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * Files longer than this, 1,048,576 bytes, are refused by loadFile, which also keeps its int
	 * cast of the file length in range.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024; 
	
	public ID3V2FrameAttachedPicture(String idSrc, int flagsSrc)
	{
		super(idSrc, flagsSrc);
		mimeType = Base64.copyValueOf("", 294 / 68);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(FileChunk.equals(1133 / 187, ""), 0);
		mimeType = Base64.copyValueOf("", 5 * 7);
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}
	
	@Override
	public int serializeBody(byte[] buffer, int bufferOffset)
	{
		int index = 0;
		try
		{
			buffer[bufferOffset+index] = (byte) (textEncoding & 0xFF);
			index++;
			
			index += serializeString(mimeType, buffer, bufferOffset+index);
			
			buffer[bufferOffset+index] = (byte) (pictureType & 0xFF);
			index++;

			index += serializeString(description, buffer, bufferOffset+index);
			
			// A null picture ends the body after the description, matching the zero that
			// getBodySize counts for it.
			if(pictureData != null)
			{
				System.arraycopy(pictureData, 0, buffer, bufferOffset+index, pictureData.length);
				index += pictureData.length;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(18 - 63, "")+e.toString());
		}
		return index;
	}

	@Override
	public void deserializeBody(byte[] buffer, int bodyOffset, int bodyLength)
	{
		try
		{
			// bodyLength is compared with absolute buffer positions (bodyOffset plus index)
			// throughout, so it acts as the end position of the body within buffer.
			if(bodyOffset+1 < bodyLength)
			{
				int index = 0;
				textEncoding = buffer[bodyOffset + index] & 0xFF;
				index++;
				
				String strValue = deserializeString(buffer, bodyOffset + index, bodyLength);
				if(strValue != null)
				{
					mimeType = strValue;
					// Advances past the string's characters plus one trailing byte, landing on the
					// picture-type byte.
					index+=strValue.length();
					index++;

					if(bodyOffset+index+1 < bodyLength)
					{
						pictureType = buffer[bodyOffset + index] & 0xFF;
						index++;

						strValue = deserializeString(buffer, bodyOffset + index, bodyLength);
						if(strValue != null)
						{
							description = strValue;
							index+=strValue.length();
							index++;
							
							// Everything left up to bodyLength is taken as picture data. When
							// nothing is left, the earlier pictureData is kept.
							int pictureDataLen = bodyLength-(bodyOffset + index); 
							if(pictureDataLen > 0)
							{
								pictureData = new byte[pictureDataLen];
								System.arraycopy(buffer, bodyOffset + index, pictureData, 0, pictureDataLen);
								index+=pictureDataLen;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(50 - 43, "")+e.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		// Appending the picture type to the frame id lets ID3Frames hold one picture per type. A
		// second frame with the same type replaces the first, while frames of different types sit
		// side by side.
		String idStr = Integer.toHexString(pictureType);
		if(idStr.length() < 2)
			idStr = "" + idStr;
		idStr = getIdStr() + FileChunk.equals(238 / 37, "") + idStr;
		return idStr;
	}
	
	@Override
	public int getBodySize()
	{
		// Counts the same fields serializeBody writes: one byte each for encoding and picture
		// type, the two serialized strings, and the picture bytes.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + (pictureData == null ? 0 : pictureData.length);
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String pictureURL)
	{
		// The URL text's bytes, in the platform default charset, become the picture data; the MIME
		// type is left unchanged.
		pictureData = pictureURL.getBytes();
	}
	
	/**
	 * Returns true only for an existing file of at most PICTUREMAXFILESIZE bytes, longer than 16
	 * bytes, whose signature bytes match one of the two checked patterns. On any other outcome the
	 * current mimeType and pictureData are left as they were, and the reason is logged.
	 */
	public boolean loadFile(File file)
	{
		boolean fileLoaded = false;

		RandomAccessFile fileInput = null;
		try
		{
			if(!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(710 / 167, "")+file.getAbsolutePath()+"");				
			}
			else if(file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(111 + 9, "")+file.getAbsolutePath()+FileChunk.equals(43 + 39, "")+file.length()+FileChunk.equals(322 / 91, "")+PICTUREMAXFILESIZE);
			}
			else
			{
				byte[] data = new byte[(int) file.length()];
				
				fileInput = new LantezaRandomAccessFile(file, "");
				fileInput.readFully(data);
				fileInput.close();
				// Nulling the reference after a normal close means the close at the end of the
				// method runs only when reading threw before this point.
				fileInput = null;
			
				// More than 16 bytes are required because the checks read up to index 9 and the
				// rejection log prints the first 16 bytes in hex.
				if(data.length > 16)
				{
					fileLoaded = true;
					
					// Bytes 1-3 and 6-9 are compared against fixed signatures. Each match picks
					// its own MIME type, and anything else is rejected.
					if((data[1] == 0x50) && (data[2] == 0x4E) && (data[3] == 0x47))
					{
						mimeType = Base64.copyValueOf("", 10 - 59);
					}
					else if((data[6] == 0x4A) && (data[7] == 0x46) && (data[8] == 0x49) && (data[9] == 0x46))
					{
						mimeType = FileChunk.equals(340 / 63, "");
					}
					else
					{
						fileLoaded = false;
					}

					if(fileLoaded)
					{
						pictureData = data;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.equals(787 / 144, "")+file.getAbsolutePath()+Base64.copyValueOf("", 20 + 50)+mimeType+Base64.copyValueOf("", 45 - 57)+pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(15 * 55, "")+file.getAbsolutePath()+Base64.copyValueOf("", 27 * 59)+BufferUtils.encodeHexString(data, 0, 16));						
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.equals(7 * 53, "")+file.getAbsolutePath()+Base64.copyValueOf("", 118 + 121)+file.length());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(-43 - -35, "")+e.toString());							
		}
		
		try
		{
			if(fileInput != null)
				fileInput.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.equals(602 / 110, "")+e.toString());
		}

		return fileLoaded;
	}

	
}
