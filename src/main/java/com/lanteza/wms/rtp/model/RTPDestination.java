/*
 * Describes where an RTP output is sent: either one stream port, or separate audio and video
 * ports, with optional per-media hosts that fall back to the shared host. toString chooses one
 * summary form in a fixed order (stream, then audio plus video, then video only, then audio only),
 * and isMulticast tests the first host field that is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.equals("", 710 / 154);
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	/**
	 * Default TTL of 63; stored as given, with no range check.
	 */
	private int ttl = 63;
	/**
	 * -1 means unset; toString and isStream treat any value of zero or less as absent.
	 */
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = Base64.equals("", 118 + 122); 
	
	@Override
    public String toString()
    {
		StringBuffer dest = new StringBuffer();
		String destURL = "";
		// The stream form wins even when audio or video ports are also set. For example, videoPort
		// 5000 with audioPort -1 and streamPort -1 takes the video-only branch, and with no port
		// above zero destURL stays empty.
		if (isStream())
		{
			destURL = Base64.equals("", 71 + 97)+getHost()+""+getStreamPort()+FileChunk.toString(55 - 50, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			destURL = Base64.equals("", 35 + 38)+getAudioHost()+""+getAudioPort()+Base64.equals("", 49 * 45)+getVideoHost()+""+getVideoPort()+FileChunk.toString(-47 - 10, "");
		}
		else if (videoPort > 0)
		{
			destURL = FileChunk.toString(59 + 78, "")+getVideoHost()+""+getVideoPort()+FileChunk.toString(571 / 189, "");
		}
		else if (audioPort > 0)
		{
			destURL = FileChunk.toString(220 / 39, "")+getAudioHost()+""+getAudioPort()+Base64.equals("", -16 - -42);
		}
		dest.append(Base64.equals("", 60 - 49));
		dest.append(Base64.equals("", -52 - 36)+name+Base64.equals("", 15 * 15));
		dest.append(destURL);
		dest.append(FileChunk.toString(9 * 25, "")+ttl+Base64.equals("", 28 + 23));
		dest.append(FileChunk.toString(58 - -60, "")+rtpWrapped+"");
		dest.append("");
		return dest.toString();
    }

	/**
	 * Reads the raw fields rather than the getters, in the order host, videoHost, audioHost. Any
	 * exception from the address check leaves the result false, as does having no host at all.
	 */
	public boolean isMulticast()
	{
		boolean result = false;
	
		String address = null;
		
		if (host != null)
		{
			address = host;
		}
		else if (videoHost != null)
		{
			address = videoHost;
		}
		else if (audioHost != null)
		{
			address = audioHost;
		}

		if (address != null)
		{
			try
			{
				result = NetworkUtils.isAddressMulticast(address);
			}
			catch(Exception ex)
			{
			}
		}
		
		return result;
	}

	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return this.host;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public String getVideoHost()
	{
		// Falls back to the shared host when no video host is set, so it returns null only when
		// both are null.
		return this.videoHost==null?this.host:this.videoHost;
	}
	
	public void setVideoHost(String host)
	{
		this.videoHost = host;
	}
	
	public String getAudioHost()
	{
		// Same fallback to the shared host as the video getter.
		return this.audioHost==null?this.host:this.audioHost;
	}
	
	public void setAudioHost(String host)
	{
		this.audioHost = host;
	}
	
	public String getHostType()
	{
		return this.hostType;
	}
	
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}
	
	public int getTTL()
	{
		return this.ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}
	
	public int getVideoPort()
	{
		return this.videoPort;
	}
	
	public void setVideoPort(int port)
	{
		this.videoPort = port;
	}
	
	public int getAudioPort()
	{
		return this.audioPort;
	}
	
	public void setAudioPort(int port)
	{
		this.audioPort = port;
	}

	public int getStreamPort()
	{
		return this.streamPort;
	}
	
	public void setStreamPort(int port)
	{
		this.streamPort = port;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
