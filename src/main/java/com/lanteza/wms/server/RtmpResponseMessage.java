/*
 * Builds an HTTP-style response: status code, header map, body bytes in a growable stream, and
 * flags that tell the encoder what to send. The header map is created lazily by one of three init
 * methods. Each does nothing once the map exists, so whichever runs first fixes the default set.
 * setHeader, getHeaders and setContentType all start from the FCS set. The body stream is also
 * lazy: it comes from the named vhost's output stream, or is a local 10 KB stream when no vhost
 * has that name. Listener callbacks run on a snapshot of the list.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage {
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
		
	/**
	 * Null until initFcsHeaders, initHeadersHTTP or initHeadersMinimal first runs.
	 */
	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid accept a response that has a status code but no body.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";

	/**
	 * Guarded by its own monitor for add, remove and snapshot copies.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	private boolean sendBody = true;
	private String protocolStr = (Base64.equals("",14-24));
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length; the encoder treats any value of 0 or more as forced.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	/**
	 * Estimates header bytes following outputHeader's layout: protocol plus space, code digits
	 * plus space, status text plus CRLF, key plus 2 and value plus 2 per header, and a length line
	 * when a body exists, then 4 more. Null headers add nothing. For code 200 the code part counts
	 * 3+1.
	 */
	public int getHeaderSize()
	{
		int len = 0;
		len += protocolStr.length()+1;			//protocol length+space
		len += String.valueOf(responseCode).length()+1;		//response code length+space
		len += HTTPUtils.statusCodeToStr(responseCode).length()+2; //response code string length+crlf
		
		if(headers != null) {
			Iterator headerKeys = headers.keySet().iterator();
			while(headerKeys.hasNext()) {
				String headerKey = (String)headerKeys.next();
				if(headerKey == null) continue;
				len += headerKey.length() + 2;		//header key+separator
				String headerValue = headers.get(headerKey);
				if(headerValue == null) continue;
				len += headerValue.length() + 2;	//header value+crlf
			}
		}
		
		if(sendBody && bodyStream != null) {
			len += (FileChunk.toString(29*27, "")).length() + String.valueOf(bodyStream.size()).length() + 2; //header line for the body size+crlf
		}
		len += 4;				//end crlfs
		return len;
	}
	
	public void addResponseListener(IResponseListener listener) {
		synchronized(responseListeners) {
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener) {
		synchronized(responseListeners) {
			responseListeners.remove(listener);
		}
	}

	/**
	 * The copy is taken under the lock, so callbacks run without holding it and may add or remove
	 * listeners without disturbing this loop.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listenerList = null;
		synchronized(responseListeners) {
			listenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener listener : listenerList) {
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listenerList = null;
		synchronized(responseListeners) {
			listenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener listener : listenerList) {
			listener.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Fills the map only when it is null, so headers set earlier or another init's defaults are
	 * never overwritten.
	 */
	private final void initFcsHeaders() {
		if(headers == null) {
			headers = new HashMap<String, String>();
			headers.put((FileChunk.toString(652/167, "")), "no-cache");
			headers.put((Base64.equals("",-34-(-36))), "Keep-Alive");
			headers.put((FileChunk.toString(13+90, "")), "FlashCom/3.5.7");
			headers.put((FileChunk.toString(-10 - -49, "")), "application/x-fcs");
		}
	}
	
	public void initHeadersHTTP() {
		if(headers == null) {
			headers = new HashMap<String, String>();
			headers.put((FileChunk.toString(84-30, "")), "no-cache");
			headers.put((Base64.equals("",364/107)), "Keep-Alive");
			headers.put((Base64.equals("",21*19)), "FlashCom/3.5.7");
			headers.put((FileChunk.toString(325/58, "")), "text/html");
		}
	}
	
	public void initHeadersMinimal() {
		if(headers == null) {
			headers = new HashMap<String, String>();
			headers.put((FileChunk.toString(1229/237, "")), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Looks up the vhost by vhostName on first use; later calls reuse the same stream until
	 * clearBody drops it.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream() {
		if(bodyStream == null) {
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			if(vhost == null)
				bodyStream = new FasterByteArrayOutputStream(10*1024);
			else
				bodyStream = vhost.getOutputStream();
		}
		return bodyStream;
	}
	
	/**
	 * Forces the FCS defaults in first, so the new header joins those four unless another init ran
	 * earlier.
	 */
	public void setHeader(String key, String value) {
		initFcsHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders() {
		initFcsHeaders();
		return headers;
	}

	public void setContentType(String contentType) {
		initFcsHeaders();
		headers.put((FileChunk.toString(35*33, "")), contentType);
	}
	
	public void setResponseCode(int code) {
		this.responseCode = code;
		responseCodeSet = true;
	}

	public int getResponseCode() {
		return responseCode;
	}
	
	/**
	 * Write errors, including a null array, are printed and ignored, leaving the body as it was.
	 */
	public void appendBody(byte[] data) {
		try {
			IFasterByteArrayOutputStream baos = ensureBodyStream();
			baos.write(data, 0, data.length);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public OutputStream getOutputStream() {
		return ensureBodyStream();
	}
	
	public void appendBody(String bodyStr) {
		try {
			IFasterByteArrayOutputStream baos = ensureBodyStream();
			// Encoded with the platform default charset.
			byte[] data = bodyStr.getBytes();
			baos.write(data, 0, data.length);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return the body as a single ByteBuffer.
	 *
	 * Use this only if you really need the response to be defined as a single
	 *   buffer.  If you just need to send the data to the client, call the
	 *   getBodyList() member to get the set of buffers.
	 */
	public ByteBuffer getBody()
	{
		// Null when nothing was written yet or after clearBody.
		return bodyStream == null ? null : bodyStream.toByteBuffer();
	}

	public List<ByteBuffer> getBodyList()
	{
		// With no stream, a fresh empty list is returned, so changes to it do not affect this
		// response.
		return bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers();
	}

	/**
	 * Null unless the stream implements the dynamic-streaming interface; getAfterBlocks follows
	 * the same rule.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
		return ((IFasterByteArrayDynamicStreaming) bodyStream).getBeforeBlocks();
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		if (bodyStream == null || !(bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return null;
		return ((IFasterByteArrayDynamicStreaming) bodyStream).getAfterBlocks();
	}

	/**
	 * Resets the old stream and drops it; the next append builds a new one through
	 * ensureBodyStream.
	 */
	public void clearBody()
	{
		if(bodyStream != null) {
			bodyStream.reset();
		}
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return bodyStream == null ? 0 : bodyStream.size();
	}

	/**
	 * True once any body stream exists, even an empty one, or once a response code was set
	 * explicitly.
	 */
	public boolean isResponseValid()
	{
		return bodyStream != null || responseCodeSet;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		if(getContentLength() != getBodyLength()) {
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error((Base64.equals("",247/81))+getContentLength()+""+getBodyLength());
			if(bodyStream != null) {
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info((Base64.equals("",-8-(-18)))+DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	public boolean isHTTP10()
	{
		// A null protocolStr gives false; otherwise the check is an exact match against one fixed
		// literal.
		return protocolStr == null ? false : protocolStr.equals((Base64.equals("",31*59)));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	/**
	 * Read by outputHeader; a value of 0 or more replaces the body length in the header.
	 */
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
