/*
 * Checks that a cloned MediaStreamIndex keeps the entries already set: its last entry and a lookup
 * far past the end both give 250.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaStreamIndexTest
{
	@Test
	public void cloneKeepsTheEntriesSetNotTheCapacity()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		index.indexFileSet(0, 100);
		index.indexFileSet(1, 250);

		MediaStreamIndex copy = index.clone();
		assertEquals(250, copy.indexFileLast());
		assertEquals(250, copy.indexFileGet(5000));
	}
}
