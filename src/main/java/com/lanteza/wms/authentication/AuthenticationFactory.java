/*
 * Builds an authenticator for an ID by looking up its AuthenticationItem in the vhost's
 * authentication list, loading the item's base class by name and calling the matching init. Both
 * methods return null when the vhost or the item is missing or the class name is empty. They also
 * return null after logging when loading, instantiating or casting fails.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authID)
	{
        IAuthenticate authClass = null;
        
        try
        {
        	IVHost vhost = appInstance.getVHost();
        	// Without a vhost there is no authentication list, so null is returned.
        	if (vhost == null)
        		return authClass;
        	
        	AuthenticationList authList = vhost.getAuthenticationList();
        	
        	AuthenticationItem auth = authList.getAuthenticationItem(authID);
        	if(auth==null)
        	{
        		WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.equals("", -65 - 31) + authID);
        		return authClass;
        	}
    		
        	String baseClassName = auth.getBaseClass();

        	// An empty class name leaves the result null without logging anything.
        	if(baseClassName != null && baseClassName.length() != 0 )
        	{
				// The cast is unchecked; a class that does not implement IAuthenticate fails when
				// its instance is assigned, and the catch below logs it and returns null.
				Class<? extends IAuthenticate> authProviderc = (Class<? extends IAuthenticate>) Class.forName(baseClassName);
				// Requires a public no-argument constructor; otherwise the exception is caught
				// below.
				authClass =  authProviderc.newInstance();

   				if (authClass != null) 
   				{
   					authClass.init(appInstance, auth);
   				}
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.equals("", 1349 / 193)+e.toString());
            e.printStackTrace();
        }
		
        return authClass;
	}

	public static IAuthenticate createInstance(IVHost vhost, String authID)
	{
        IAuthenticate authClass = null;
        
        try
        {
        	AuthenticationList authList;
        	// A null vhost makes this method return null without logging.
        	if (vhost != null)
        	{
        		authList = vhost.getAuthenticationList();
        		
            	AuthenticationItem auth = authList.getAuthenticationItem(authID);
            	if(auth==null)
            	{
            		WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.toString(1218 / 210, "") + authID);
            		return authClass;
            	}
        		
            	String baseClassName = auth.getBaseClass();

            	if(baseClassName != null && baseClassName.length() != 0 )
            	{
					Class<? extends IAuthenticate> authProviderc = (Class<? extends IAuthenticate>) Class.forName(baseClassName);
					authClass =  authProviderc.newInstance();

       				if (authClass != null) 
       				{
       					authClass.init(vhost, auth);
       				}
            	}


        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.toString(31 * 11, "")+e.toString());
            e.printStackTrace();
        }
		
        return authClass;
	}

}
