/*
 * The char and String writes may throw IOException, while the byte write declares no checked
 * exception, so its failures cannot reach the caller as IOException.
 */
package com.lanteza.io;

import java.io.IOException;

/**
 * Writes text to a file (DirectTextFileWriter).
 */
public interface ITextWriter
{
	public void write(byte[] b, int off, int len);

	public void write(char[] cbuf) throws IOException;

	public void write(char[] cbuf, int off, int len) throws IOException;

	public void write(String str) throws IOException;

	public void write(String str, int off, int len) throws IOException;
}
