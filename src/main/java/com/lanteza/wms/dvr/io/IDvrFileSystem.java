/*
 * Treats DVR storage as a base path holding containers, each of which holds named artifacts. init
 * fixes the base path and the stream's own container. The file system as a whole can be checked,
 * created, deleted or moved. Artifacts are found, listed, deleted, renamed and sized either by a
 * full name or by container and name.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/** Separates a container from the artifact within it in a DVR path. */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getStreamContainer();
	public String getBasePath();
	public String getAbsolutePath(String name);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String toPath);
	public boolean doesStreamContainerExist(String name);
	public boolean createContainer(String name);
	public String[] listContainers();
	public String[] listContainerArtifacts(String name);
	public boolean exists(String name);
	public boolean exists(String container, String name);
	public boolean delete(String name);
	public boolean delete(String container, String name);
	public boolean rename(String fromName, String toName);
	public long getSize(String name);
}
