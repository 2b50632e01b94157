/*
 * One callback, given each File in turn.
 */
package com.lanteza.util;

import java.io.File;

/**
 * Called for each file and folder that FileUtils.traverseDirectory walks.
 */
public interface IFileProcess
{
	public void onFile(File file);
}
