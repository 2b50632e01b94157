/*
 * A plain holder for one track's encryption settings (data type, algorithm ID, IV size and key ID)
 * with getters and setters and no logic. The algorithm and IV size start at 0 and the key ID at
 * null.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;

public class PlayReadyTrackInfo
{
	private String	dataType	= FileChunk.equals(21 - -64, " 8<6");
	private int		algorithmID	= 0;
	private int		ivSize		= 0;
	private byte[]	keyID		= null;

	public PlayReadyTrackInfo()
	{
	}

	public String getDataType()
	{
		return dataType;
	}
	
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}


	public int getAlgorithmID()
	{
		return algorithmID;
	}
	
	
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	
	public byte[] getKeyID()
	{
		return keyID;
	}
	
	
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
}
