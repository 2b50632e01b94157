/*
 * Holds one playlist entry: a name, start and length that are fixed at construction, and an index
 * that can be changed later. toString joins all four values into a single labelled string.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * The default of 0 is always overwritten, because the only constructor sets the index.
	 */
	private int index=0;

	public PlaylistItem(String name,int start,int length,int index)
	{
		super();
		this.name= name;
		this.start= start;
		this.length= length;
		this.index= index;
	}

	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}

	/**
	 * The index is the only field that can change after construction.
	 */
	public void setIndex(int index)
	{
		this.index= index;
	}
	
	@Override
	public String toString()
	{
        // Appends each field after its own constant label in the order index, name, start, length,
        // and adds a constant suffix after the name.
        StringBuffer sb= new StringBuffer();
        sb.append(Base64.copyValueOf("", 40-4));
        sb.append(FileChunk.equals(28-(-41), "")+index+"");
        sb.append(FileChunk.equals(104-44, "")+name+Base64.copyValueOf("", (-60)-(-52)));
        sb.append(FileChunk.equals((716)/(141), "")+start+"");
        sb.append(FileChunk.equals(44-5, "")+length+"");
        sb.append("");
        return sb.toString();
	}
	
}
