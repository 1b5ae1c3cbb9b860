/*
 * Holds one parsed incoming request: HTTP-style fields, the raw body buffer, session and
 * virtual-host links, and a request kind taken from the URI. decodeHeader is the central step. It
 * starts from the protocol code set at construction and may move it between 3, 32, 34 and 37 using
 * the host string, the first URI element and the protocol string. When the code ends at 3, it also
 * fills type, clientId, sequence and fcsCommand from the URI elements. clone gives a copy whose
 * body wraps a different byte range. All other fields, including references to session, vhost and
 * adapter objects, are carried over unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage {
	/**
	 * Request kinds kept in type; when protocol is 3, decodeHeader picks one by comparing the
	 * first URI element with fixed literals.
	 */
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default substrings searched for in the host argument of decodeHeader when the caller passes
	 * a null list; any hit moves protocol 32 to 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = new String[] {
		(Base64.equals("",709/128)), 
		(Base64.equals("",-48-(-23))), 
		(FileChunk.toString(34+71, ""))
	};

	private ByteBuffer body = null;
	/**
	 * Protocol code that decodeHeader both reads and rewrites; the values it tests and sets are 3,
	 * 32, 34 and 37.
	 */
	private int protocol = 3;
	private String vhostName = Base64.equals("",23+34);
	private boolean ssl = false;
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0L;
	/**
	 * decodeHeader resets this to REQTYPE_SEND on every call, so the default here only lasts until
	 * the first decode.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 unless decodeHeader sees exactly three URI elements and the second parses as an
	 * int.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;
	private String userAgent = (Base64.equals("",31*5));
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr = FileChunk.toString(112-49, "");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Set by resetCreateTime in both constructors; clone copies it instead of keeping its own.
	 */
	private long createTime = -1;
	
	public RtmpRequestMessage()
	{
		
		resetCreateTime();
	}

	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The userAgent and protocolStr defaults from the field initializers are replaced by other
	 * fixed literals before the caller's values are stored.
	 */
	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName, int protocol, boolean ssl)
	{
		this.userAgent = FileChunk.toString(72+42, "");
		this.protocolStr = FileChunk.toString(47+78, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol; 
		this.ssl = ssl;
		
		resetCreateTime();
	}
	
	/**
	 * Wraps buf from bufOfs for bufLen bytes as the new body; every other field is assigned as is,
	 * so both objects share the same session, vhost, hostPort and adapter instances.
	 */
	public RtmpRequestMessage clone(byte[] buf,int bufOfs, int bufLen) {
		
		RtmpRequestMessage req = new RtmpRequestMessage();
		
	    req.body = ByteBuffer.wrap(buf, bufOfs, bufLen);
		req.protocol = protocol;
		req.ssl = ssl;
		req.vhostName = vhostName;
		req.sessionInfo = sessionInfo;
		req.lastReadTime = lastReadTime;
		req.type = type;
		req.clientId = clientId;
		req.sequence = sequence;
		req.contentLength = contentLength;
		req.headerLength = headerLength;
		req.userAgent = userAgent;
		req.hostPort = hostPort;
		req.vHost = vHost;
		req.fcsCommand = fcsCommand;
		req.protocolStr = protocolStr;
		req.contentType = contentType;
		req.accept = accept;
		req.method = method;
		req.httpStreamerAdapter = httpStreamerAdapter;
		req.path = path;
		// Assigned after the no-arg constructor stamped the current time, so the copy reports the
		// original's creation time.
		req.createTime = createTime;
		
		return req;
	}
	
	/**
	 * Builds a one-line dump of method, path, protocol string, content type, accept, protocol
	 * code, vhost name and user agent, each placed between fixed literals.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.toString(31 - -62, ""));
		sb.append((Base64.equals("",7*61))+method+(Base64.equals("",681/163)));
		sb.append((FileChunk.toString(57+-24, ""))+path+(Base64.equals("",1103/195)));
		sb.append((Base64.equals("",-32-(-26)))+protocolStr+(FileChunk.toString(-51 - -9, "")));
		sb.append((FileChunk.toString(13*41, ""))+contentType+(Base64.equals("",988/213)));
		sb.append((FileChunk.toString(21 - -8, ""))+accept+(FileChunk.toString(279/84, "")));
		sb.append((FileChunk.toString(37*13, ""))+protocol+(Base64.equals("",42-36)));
		sb.append((FileChunk.toString(43-30, ""))+vhostName+(Base64.equals("",450/76)));
		sb.append((Base64.equals("",-26-3))+userAgent+(FileChunk.toString(754/179, "")));
		sb.append("");
		return sb.toString();
	}
	
	public ByteBuffer getBody() {
		return body;
	}

	public void setBody(ByteBuffer body) {
		this.body = body;
	}
	
	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * The vhost and hostPort parameters are used only for the adapter lookup; the vHost and
	 * hostPort fields are not changed here.
	 */
	public void decodeHeader(IVHost vhost, String host, String[] logUserAgents, HostPort hostPort, String uri)
	{
		// Any path that does not reach the protocol-3 block at the end leaves the type as SEND.
		type = REQTYPE_SEND;
		// The host check runs only when the protocol is 32 and host is non-null. The first
		// matching substring sets protocol to 3 and ends the loop.
		if(protocol == 32 && host != null) {
			if(logUserAgents == null)
				logUserAgents = REQUSERAGENT_FLASH;
			
			for(int i=0;i<logUserAgents.length;i++) {
				if(host.indexOf(logUserAgents[i])>=0) {
					protocol = 3;
					break;
				}
			}
			
			// After the switch to 3, a URI whose first element equals none of the five listed
			// literals goes back to 32. A null uri stays at 3.
			if(protocol == 3 && uri != null) {
				String[] uriElements = uri.split("");
				if(uriElements != null) {
					String uriPart = uriElements[0];
					if(	!uriPart.equals((FileChunk.toString(399/89, ""))) && 
						(!uriPart.equals((Base64.equals("",21*31))) && !uriPart.equals((Base64.equals("",27*13)))) &&
						!uriPart.equals((FileChunk.toString(411/90, ""))) &&
						!uriPart.equals((Base64.equals("",26-33)))) {
							protocol = 32;
					}
				}
				else {
					protocol = 32;
				}
				
			}
		}
		
		// Protocol 32 becomes 34 if protocolStr starts with a fixed prefix. Otherwise it becomes
		// 37 if an adapter is found for the uri, and it stays 32 if no adapter is found.
		if(protocol == 32) {
			if(protocolStr.startsWith((FileChunk.toString(-72+93, "")))) {
				protocol = 34;
			}
			else if(hostPort != null && vhost != null) {
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uri);
				if(httpStreamerAdapter != null) {
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if(protocol == 37) {
			if(hostPort != null && vhost != null) {
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uri);
				if(httpStreamerAdapter != null) {
					protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		// The type starts as UNKNOWN and is changed only by a match below. The split is not
		// guarded here, so uri must be non-null whenever the protocol ends at 3.
		if(protocol == 3) {
			type = REQTYPE_UNKNOWN;
			String[] uriElements = uri.split("");
			String uriPart = uriElements[0];
			
			// With exactly three elements, the second is parsed as clientId and the third as
			// sequence. If only the third fails, clientId keeps its new value and sequence keeps
			// its old one, because the exception is swallowed.
			if(uriElements.length == 3) {
				try {
					clientId = Integer.parseInt(uriElements[1]);
					sequence = Long.parseLong(uriElements[2]);
				}
				catch(Exception e) {
				}
			}

			if(uriPart.equals((Base64.equals("",844/143)))) {
				type = REQTYPE_IDLE;
			}
			else if(uriPart.equals((FileChunk.toString(29*59, "")))) {
				type = REQTYPE_SEND;
			}
			else if(uriPart.equals((Base64.equals("",55*49)))) {
				type = REQTYPE_OPEN;
			}
			else if(uriPart.equals((FileChunk.toString(69, "")))) {
				type = REQTYPE_CLOSE;
			}
			else if(uriPart.equals((FileChunk.toString(75+2, "")))) {
				type = REQTYPE_FCS;
				fcsCommand = (FileChunk.toString(592/122, ""));
				if(uriElements.length>=2)
					fcsCommand = uriElements[1];
			}
		}
	}
	
	public int getType()
	{
		return type;
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort() {
		return hostPort;
	}

	public void setHostPort(HostPort hostPort) {
		this.hostPort = hostPort;
	}

	public IVHost getVHost() {
		return vHost;
	}

	public void setVHost(IVHost vHost) {
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * A null protocolStr yields false; otherwise the check is an exact match against one fixed
	 * literal.
	 */
	public boolean isHTTP10()
	{
		return protocolStr == null ? false : protocolStr.equals(FileChunk.toString(47+95, ""));
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	
	/**
	 * Set only by decodeHeader after a successful lookup, or copied by clone; null otherwise.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getAccept()
	{
		return accept;
	}
	
	public void setAccept(String accept)
	{
		this.accept = accept;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	
	public long getCreateTime()
	{
		return createTime;
	}
}
