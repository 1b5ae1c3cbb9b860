package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The storage of one DVR stream store: a base path, the stream's container below it and the containers
 * (chunk groups) and artifacts (chunks, manifests) inside.
 */
public interface IDvrFileSystem
{
	/**
	 * Joins container and artifact names, as in container + separator + manifest name.
	 */
	public static final String separator = "/";

	/**
	 * Must run before any other call; the factory does this for every instance it makes.
	 */
	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newContainer);
	public boolean delete(String fileName);
	public boolean delete(String containerName, String fileName);
	public String[] listContainerArtifacts(String container);
	public String[] listContainers();
	public boolean createContainer(String container);
	public boolean rename(String oldName, String newName);
	public boolean exists(String path);
	public boolean exists(String container, String fileName);
	public boolean doesStreamContainerExist(String container);
	public String getAbsolutePath(String path);
	public String getBasePath();
	public long getSize(String path);
}
