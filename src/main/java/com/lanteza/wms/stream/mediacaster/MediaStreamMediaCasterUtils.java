/*
 * Rewrites a requested stream name into repeater origin URLs. The client-aware mapper first leaves
 * some names unchanged, then picks the origin URL template. It fills in two template variables
 * from the client's connection-URL property and referrer, and decodes the result into
 * LiveMediaStreamURL entries. It fills in missing application and instance names, sets the stream
 * name, and joins the entries into one string. getRepeaterOriginURLs expands the template with
 * fixed values and returns the entries themselves. The last method wraps the mapped name with play
 * parameters in a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/* 
 * Static utility class for providing common media caster related methods
 */
public class MediaStreamMediaCasterUtils
{
    private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
    
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String oldName)
	{
		try
		{
			boolean validStreamName = true;
			
			// Decide whether the name should be mapped to the repeater origin at all
			String fullStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(oldName);
			// A name counts as invalid when its resolved alias contains one constant substring but
			// the requested name lacks another.
			if (fullStreamName.indexOf(Base64.equals("", 358 / 107)) >= 0 && oldName.indexOf(FileChunk.toString(886 / 170, "")) < 0)
			{
				validStreamName = false;
			}
			String oldNameL = oldName.toLowerCase();
			// An invalid name, or a lowercased name containing any of five constant substrings, is
			// returned unmapped.
			if(!validStreamName || oldNameL.indexOf(Base64.equals("", 960 / 195)) >= 0
					|| oldNameL.indexOf(Base64.equals("", 873 / 128)) >= 0
					|| oldNameL.indexOf(Base64.equals("", 37 - 22)) >= 0
					|| oldNameL.indexOf(Base64.equals("", 25 * 25)) >= 0
					|| oldNameL.indexOf(FileChunk.toString(59 * 3, "")) >= 0)
			{
				return oldName;
			}
				
            String oldRepeaterOriginURL = appInstance.getRepeaterOriginUrl();

            // A non-null client always replaces the instance URL, even with null, and a null
            // template skips mapping entirely.
            if(client != null)
                oldRepeaterOriginURL = client.getRepeaterOriginUrl();

			if(oldRepeaterOriginURL != null)
			{
				// Default for the first variable, kept when the client or its property is absent
				// or the URL fails to parse, since parse errors are swallowed.
				String clientIP = Base64.equals("", 9 - -11); 
				if(client != null)
				{
					String streamingClientURL = client.getProperties().getPropertyStr(Base64.equals("", 41 * 11));
					if(streamingClientURL != null)
					{
						try
						{
							URI clientURI = new URI(streamingClientURL);
							clientIP = clientURI.getHost();
							// getPort is -1 when the URI has no explicit port, so a port is
							// appended only when present; with an empty separator, host "h" and
							// port 8080 give "h8080".
							if(clientURI.getPort() >= 0)
								clientIP += "" + clientURI.getPort();
						}
						catch(Exception e) { }
					}				
				}
				
				// Default for the second variable, replaced from the referrer URL the same way the
				// first is replaced from the client property.
				String origIpAddress = Base64.equals("", 60 - -51);
				if(client != null)
				{
					String pageURL = client.getReferrer();
					if(pageURL != null)
					{
						try
						{
							URI referrerURI = new URI(pageURL);
							origIpAddress = referrerURI.getHost();
							if(referrerURI.getPort() >= 0)
								origIpAddress += "" + referrerURI.getPort();
						}
						catch(Exception e) { }
					}							
				}
				
				Map<String, String> envVariables = new HashMap<String, String>();
				envVariables.put(FileChunk.toString(835 / 167, ""), clientIP);
				envVariables.put(FileChunk.toString(30 + 54, ""), origIpAddress);
								
				String newRepeaterOriginURL = SystemUtils.expandEnvironmentVariables(oldRepeaterOriginURL, envVariables);
				
				// A null result and an empty array are logged separately; in both cases streamName
				// stays oldName.
				LiveMediaStreamURL lmsURLs[] = LiveMediaStreamURL.decodeURL(newRepeaterOriginURL, false);
				
				String streamName = oldName;
				
				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
						
				if(lmsURLs != null)
				{
					if(lmsURLs.length > 0)
					{
						// Each entry inherits the application and instance names when its own are
						// empty, and takes oldName as stream name. The separator between entries
						// is empty, so entries "a" and "b" join as "ab".
						streamName = "";
						for(int i=0;i<lmsURLs.length;i++)
						{
							LiveMediaStreamURL lmsURL = lmsURLs[i];
							if(lmsURL.getApplication().length() <=0 && appName != null)
								lmsURL.setApplication(appName);
							if(lmsURL.getAppInstance().length() <=0 && appInstanceName != null)
								lmsURL.setAppInstance(appInstanceName);
							lmsURL.setStreamName(oldName);
							if(streamName.length() > 0)
								streamName += "";
							streamName += lmsURL.toString();
						}											                
						WMSLoggerFactory.getLogger(logClass).debug(FileChunk.toString(54 + 109, "") + oldName + FileChunk.toString(768 / 228, "") + newRepeaterOriginURL + FileChunk.toString(33 * 3, "") + streamName);
					}
					else
					{
				   		WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 39 * 3) + newRepeaterOriginURL);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 730 / 106) + newRepeaterOriginURL);
				}

				// Returned even when decoding failed, in which case it still equals oldName.
				return streamName;
			}
 		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(59 * 39, "") + e.toString());
			e.printStackTrace();
		}		
		// Reached when the template is null, or after an exception that has already been logged.
		return oldName;
	}
	
	/**
	 * Unlike the client-aware mapper, this uses fixed values for both variables and does no name
	 * filtering. Entries are changed in place. The result is null when the template is null,
	 * decoding returns null, or the exception comes before decoding. An exception after decoding
	 * still returns the decoded array.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String oldRepeaterOriginURL, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL lmsURLs[] = null;
		
		try
		{
			if(oldRepeaterOriginURL != null)
			{
				// Fixed value for the first variable; no client is consulted here.
				String clientIP = Base64.equals("", 506 / 104);
				
				String origIpAddress = FileChunk.toString(63 * 25, "");
				
				Map<String, String> envVariables = new HashMap<String, String>();
				envVariables.put(Base64.equals("", 26 - 23), clientIP);
				envVariables.put(FileChunk.toString(24 + 88, ""), origIpAddress);
								
				String newRepeaterOriginURL = SystemUtils.expandEnvironmentVariables(oldRepeaterOriginURL, envVariables);
				
				lmsURLs = LiveMediaStreamURL.decodeURL(newRepeaterOriginURL, false);
				
				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
						
				if(lmsURLs != null)
				{
					if(lmsURLs.length > 0)
					{
						for(int i=0;i<lmsURLs.length;i++)
						{
							LiveMediaStreamURL lmsURL = lmsURLs[i];
							if(lmsURL.getApplication().length() <=0 && appName != null)
								lmsURL.setApplication(appName);
							if(lmsURL.getAppInstance().length() <=0 && appInstanceName != null)
								lmsURL.setAppInstance(appInstanceName);
							lmsURL.setStreamName(streamName);
						}											                
					}
					else
					{
				   		WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(81 + 102, "") + newRepeaterOriginURL);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.equals("", 776 / 213) + newRepeaterOriginURL);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.toString(35 * 53, "") + e.toString());
			e.printStackTrace();
		}		
		
		return lmsURLs;
	}
	
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String oldName, String oldOldName, String ext, String oldQueryStr, double playStart, double playLength, int playTransition)
	{
		IClient client = stream.getClient();
		// The name is mapped through the client-aware overload using the stream's own client,
		// which may be null.
		String newName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, oldName);

		MediaCasterMappedName mapName = new MediaCasterMappedName();
		mapName.name = newName;
		// The record's oldName field is filled from oldOldName, not from the oldName argument,
		// which was the input to mapping.
		mapName.oldName = oldOldName;
		mapName.ext = ext;
		mapName.queryStr = oldQueryStr;
		mapName.playStart = playStart;
		mapName.playLen = playLength;
		mapName.playTransition = playTransition;
		
		return mapName;
	}
}
