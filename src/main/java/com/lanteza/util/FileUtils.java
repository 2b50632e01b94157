/*
 * Static helpers for reading, copying, renaming, deleting and walking files, and for cleaning
 * stream names into file names. None of them holds state. Most log failures through the server
 * logger instead of throwing. copyFile2 is the only one that lets IOException reach the caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{

	/**
	 * Returns null when the file is null, missing or longer than Integer.MAX_VALUE bytes, or when
	 * opening it fails.
	 */
	public static byte[] fileToByteArray(File file) 
	{
		byte[] byteArray = null;
		RandomAccessFile rfile = null;
		
		try 
		{
			if(file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				rfile = new RandomAccessFile(file, "");
				byteArray = new byte[(int)file.length()];
				rfile.read(byteArray);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(9 * 55, "") + file + Base64.copyValueOf("", 49 * 5) + e.toString());
		}
		
		// Closing has its own try, so a close failure is logged without losing the bytes already
		// read.
		try
		{
			if(rfile != null)
				rfile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(861 / 137, "") + file + Base64.copyValueOf("", 17 * 47) + e.toString());			
		}
		
		return byteArray;
	}
	
	/**
	 * Splits at the last match of the separator string and keeps everything up to and including
	 * the character at that position unchanged. Only the part after it is cleaned, and with no
	 * match the whole name is cleaned.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String streamNamePrefix = "";
		String streamNameBase = streamName;
	
		int pos = streamName.lastIndexOf("");
		if(pos >= 0)
		{
			streamNamePrefix = streamName.substring(0,pos+1);
			streamNameBase = streamName.substring(pos+1);
		}
	
		streamName = toValidFilename(streamNameBase);
	
		return streamNamePrefix + streamName;
	}
	
	public static String toValidFilename(String fileName)
	{
		String cleanfileName = "";
		
		cleanfileName = fileName;
		// Each replace works on the result of the one before, so order matters when one
		// replacement's output holds a later target.
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		cleanfileName = cleanfileName.replace("","");
		
		return cleanfileName;
	}
	
	public static void copyFile(File srcFile, File destFile)
	{
		FileChannel source = null;
		FileChannel destination = null;
		try 
		{
			source = new FileInputStream(srcFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
		
			long position = 0;
			long size = source.size();              
			
			// transferTo may move fewer bytes than asked, so position advances and size shrinks
			// until all is copied. A zero transfer ends the loop.
			do 
			{
				long transferred = source.transferTo(position, size, destination);
				if(transferred == 0)
					break;
				position += transferred;
				size -= transferred;
				
			} while (size > 0);
			// force(true) pushes both content and metadata to the storage device before returning.
			destination.force(true);
			return;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(-40 - 19, "") + e.toString());			
		}
		finally
		{
			try
			{
				if(source != null)
					source.close();
				if(destination != null)
					destination.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(-40 - 19, "") + e.toString());
			}
		}
	}
	
	public static void copyFile2(File srcFile, File destFile) throws IOException
	{
		// Opened outside the try, so a failure here throws before anything needs closing. The size
		// is read once, before copying starts.
		FileChannel srcChannel = new FileInputStream(srcFile).getChannel();
		FileChannel dstChannel = null;

		try
		{
			dstChannel = new FileOutputStream(destFile).getChannel();
			long size = srcChannel.size();
			long pos = 0;
			while (pos < size)
			{
				pos += dstChannel.transferFrom(srcChannel, pos, size-pos);
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (srcChannel != null)
				srcChannel.close();
			if (dstChannel != null)
				dstChannel.close();
		}
	}
	
	/**
	 * Deletes depth first, because a directory must be empty before its own delete succeeds. The
	 * result reflects only the final delete of dir, which is false when dir does not exist.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if(dir.exists())
		{
			File[] files = dir.listFiles();
			
			for(int i=0;i<files.length;i++)
			{
				if(files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
			
		}
		
		return dir.delete();
	}

	public static File versionFile(File file) 
	{
		File newFile = null;
		try
		{			
			String fileDir = file.getParent();
			String baseName = file.getName();
			String ext = "";
			
			// Splits off the extension at the last separator. It then tries the numbers 0, 1, 2
			// and up between base name and extension until a name is free, renames the file to it
			// and returns that File. After an exception it logs and returns null.
			int pos = baseName.lastIndexOf("");
			if(pos>=0)
			{
				ext = baseName.substring(pos);
				baseName = baseName.substring(0, pos);
			}	
			
			int cnt = 0;
			while(true)
			{
				File candidate = new File(fileDir + "" + baseName
						+ "" + cnt + ext);
				if(!candidate.exists())
				{
					newFile = candidate;
					file.renameTo(candidate);
					return newFile;
				}
				cnt++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(81 + 38, "")+e.toString());
		}
		
		return newFile;
	}

	/**
	 * Walks the tree in pre-order, so the callback sees parentdir before its children, files as
	 * well as directories. An exception from the callback or from one child's subtree is logged,
	 * and the walk moves on to the next entry.
	 */
	public static void traverseDirectory(File parentdir,IFileProcess onFile)
	{
		try
		{
			onFile.onFile(parentdir);
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(1133 / 235, "") + e.toString());			
		}
		
		if (parentdir.isDirectory()) 
		{
			String[] children = parentdir.list();
			for (int i=0; i < children.length; i++) 
			{
			    try
			    {
			    	traverseDirectory(new File(parentdir, children[i]),onFile);
			    }
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.equals(215 / 40, "") + e.toString());			
				}
			}
		}
	}		
		
}
