/*
 * Adds nothing to RandomAccessFile: both constructors pass their arguments straight on, so mode
 * takes the same values and a failed open throws FileNotFoundException just as it does there.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The server's random-access file: a plain RandomAccessFile opened on a file or a path.
 */
public class LantezaRandomAccessFile extends RandomAccessFile
{
	public LantezaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public LantezaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
