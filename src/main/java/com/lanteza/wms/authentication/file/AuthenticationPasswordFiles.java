/*
 * A process-wide cache keyed by absolute path, so two File objects naming one file through
 * different relative paths share one entry. The first request for a path creates the entry, and
 * later requests return it. The method is synchronized, so two concurrent first requests still
 * create only one entry.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares one loaded password file per path among all authentication methods.
 */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String key = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
