package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "JKS";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    
	static 
	{
		String algorithm = Security.getProperty(Base64.equals("jiw2V{fM`lbc`tAij~d~t n|v}a}a~z", 153));
		if (algorithm == null)
			algorithm = Base64.equals("VsiP<:2", 5);
	    KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

    public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassword, String dataKeyStoreType, String dataProtocol, String dataKeyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException 
    {
		char[] passArray = keyStorePassword.toCharArray();
		File keyStoreFile = new File(keyStoreFilePath);
		if (!keyStoreFile.exists())
			throw new IOException(FileChunk.toString(105, "\u0002/2?9!=5q4:80v>+y72/.71g;\"") + keyStoreFilePath);
		
		KeyStore ks = KeyStore.getInstance(dataKeyStoreType);
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(keyStoreFile);
			ks.load(inputStream, passArray);
		}
		finally
		{
			if (inputStream != null)
				try { inputStream.close(); } catch (IOException ignore) {}
		}
		
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(dataKeyManagerFactoryAlgorithm);
	    kmf.init(ks, passArray);

	    SSLContext serverContext = SSLContext.getInstance(dataProtocol);
	    serverContext.init(kmf.getKeyManagers(), null, null); // null: the JVM's default trust managers

        return serverContext;
    }

}
