/*
 * Checks that FileUtils.copyFile and copyFile2 leave no file of the temporary folder open, on
 * success and when the destination folder is missing. Open files are counted through the
 * /proc/self/fd links, and the test is skipped where that folder cannot be listed.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** the files of the folder that this process holds open (read from /proc/self/fd) */
	private int openFilesIn(File folder) throws IOException
	{
		File[] fds = new File("/proc/self/fd").listFiles();
		// assumeTrue skips the test instead of failing it.
		assumeTrue(fds != null);
		int open = 0;
		for (File fd : fds)
		{
			// The canonical path resolves each descriptor link to its file; the added separator
			// keeps a sibling folder sharing the prefix from counting.
			if (fd.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
				open++;
		}
		return open;
	}

	@Test
	public void copyFileClosesBothFiles() throws Exception
	{
		File src = tmp.newFile("src.bin");
		Files.write(src.toPath(), new byte[] {1, 2, 3});
		File dest = new File(tmp.getRoot(), "dest.bin");

		FileUtils.copyFile(src, dest);

		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
		assertEquals(0, openFilesIn(tmp.getRoot()));
	}

	@Test
	public void copyFile2IntoAMissingFolderClosesTheSource() throws Exception
	{
		File src = tmp.newFile("src.bin");
		try
		{
			// The parent folder "missing" does not exist, so opening the destination throws;
			// fail() runs only if it does not.
			FileUtils.copyFile2(src, new File(tmp.getRoot(), "missing/dest.bin"));
			fail();
		}
		catch (FileNotFoundException e)
		{
		}
		assertEquals(0, openFilesIn(tmp.getRoot()));
	}
}
