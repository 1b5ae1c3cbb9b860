/*
 * Sends requests to a key server and reports the results. Each public operation joins a scheme
 * prefix (HTTP or HTTPS, picked by useSSL), the server address, the port and its own path parts
 * into a URL. It passes that URL to httpRequest and copies the status, and for key requests the
 * body and a location, into a VerimatrixKeyResponse. httpRequest is the single network path: it
 * opens the connection, may write a string body, reads the reply in chunks up to a byte cap and
 * returns status, headers and body. Failures are logged rather than thrown, so callers always
 * receive a response object.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
    public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * Shared by all four operations: when true, each one logs its URL and the resulting status at
	 * info level after the request returns.
	 */
	public static boolean debugLog = false;
    /**
     * When true, vermatrixKeyFileRequest ignores the base taken from the server's location header
     * and rebuilds it from the configured scheme, server address and port.
     */
    public static boolean useBackdoorURL = false;

    /**
     * Raw result of httpRequest. code stays 0 and body null when the request fails before those
     * are read, and headers starts empty so later lookups never receive a null map.
     */
    static class HTTPInternalResponse
    {
    	int code=0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
    
    /**
     * Prints every header name, then each of its values, to standard output rather than the
     * logger; names mapped to a null list print only the name.
     */
    public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
    {
    	for (String key : headers.keySet())
    	{
    		System.out.println(FileChunk.toString(1 + 14, "") + key);
    		List<String> values = headers.get(key);
    		if (values == null)
    			continue;
    		for (String value : values)
    			System.out.println(FileChunk.toString(94 + 65, "") + value);
    	}
    }

    /**
     * Checks that the server answers: no body, no extra headers, a reply cap of 1024*1024 =
     * 1,048,576 bytes, and only the status is kept.
     */
    public static VerimatrixKeyResponse vermatrixPingServer(String serverIP, int serverPort, int requestTimeout, boolean useSSL)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
    	 
    	try
    	{
        	String baseURL = useSSL?Base64.equals("", 20 - 63):Base64.equals("", 728 / 179);
        	String url = baseURL+serverIP+""+serverPort+"";
        		
        	HTTPInternalResponse res = httpRequest(url, FileChunk.toString(32 + 71, ""), requestTimeout, null, null, 1024*1024);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.toString(43 * 33, "")+url+Base64.equals("", 24 + 16) + res.code);
	    	// httpRequest catches its own failures, so an unreachable server shows up here as code
	    	// 0 rather than an exception.
	    	response.code = res.code;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(24 - -6, "") + e.toString());
    	}
    	return response;
    }

    /**
     * Asks the server to delete a key file, identified in the path by the context id followed by
     * the token; only the status is returned.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverIP, int serverPort, int requestTimeout, boolean useSSL, long contextId, String token)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
    	
    	try
    	{
	    	String baseURL = useSSL?FileChunk.toString(41 * 33, ""):FileChunk.toString(11 - 48, "");
	    	String url = baseURL+serverIP+""+serverPort+FileChunk.toString(-33 - 27, "")+contextId+Base64.equals("", 926 / 234)+token;
	    	
	    	HTTPInternalResponse res = httpRequest(url, FileChunk.toString(41 * 7, ""), requestTimeout, null, null, 1024*1024);
	    	if (debugLog)
	    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.toString(586 / 101, "")+url+FileChunk.toString(47 * 23, "") + res.code);
	    	response.code = res.code;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(665 / 100, "") + e.toString());
    	}
    	
    	return response;
    }
    
    /**
     * Fetches key bytes for one stream version and derives a location for clients from the
     * server's reply headers.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverIP, int serverPort, int requestTimeout, boolean useSSL, 
    															long contextId, String streamName, long version)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
    	
    	try
    	{
        	String baseURL = useSSL?FileChunk.toString(31 - -33, ""):FileChunk.toString(59 * 41, "");
        	String url = baseURL+serverIP+""+serverPort+FileChunk.toString(53 * 43, "")+contextId+FileChunk.toString(57 * 11, "")+streamName+Base64.equals("", 44 - 1)+version;
        		
        	HTTPInternalResponse res = httpRequest(url, Base64.equals("", -54 - 35), requestTimeout, null, null, 1024*1024);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.equals("", 51 * 35)+url+FileChunk.toString(332 / 90, "") + res.code);
	    	response.code = res.code;
	    	// Under HttpURLConnection an error status usually makes getInputStream throw, so in
	    	// that case key is an empty array while code still holds the status.
	    	response.key = res.body;
	    	// header name is looked up in several casings
	    	List<String> location = res.headers.get(Base64.equals("", -40 - 10));
    		// Each lookup runs only if the one before found nothing, so the first spelling present
    		// wins.
    		if (location == null)
	    		location = res.headers.get(FileChunk.toString(92 + 12, ""));
    		if (location == null)
    			location = res.headers.get(Base64.equals("", -99 + 118));
    		// Only the first value is used; with no header found, locationBase and location are
    		// left unset.
    		if (location != null && location.size() > 0)
    		{
    			response.locationBase = location.get(0);
    			if (useBackdoorURL)
    				response.locationBase = (useSSL?Base64.equals("", 1022 / 232):FileChunk.toString(81 + 51, ""))+serverIP+""+serverPort+Base64.equals("", 417 / 87);
    			// The final location is the base plus the context id, stream name and version,
    			// separated by fixed path literals.
    			response.location = response.locationBase+FileChunk.toString(42 - 23, "")+contextId+FileChunk.toString(758 / 194, "")+streamName+FileChunk.toString(701 / 108, "")+version;
    		}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals("", -25 - 48) + e.toString());
    	}
    	return response;
    }
    
    /**
     * Asks the server to create a key file for a stream; the max-age segment is added only when
     * maxAge is positive, so 0 or -1 leaves it out.
     */
    public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverIP, int serverPort, int requestTimeout, boolean useSSL, 
																long contextId, String streamName, long maxAge)
    {
    	VerimatrixKeyResponse response = new VerimatrixKeyResponse();
       	 
    	try
    	{
        	String baseURL = useSSL?Base64.equals("", 11 * 57):FileChunk.toString(53 + 23, "");
        	String url = baseURL+serverIP+""+serverPort+FileChunk.toString(43 * 3, "")+contextId+Base64.equals("", 271 / 68)+streamName+(maxAge>0?FileChunk.toString(111 - 93, "")+maxAge:"");
        	
        	// A non-null body is passed, so httpRequest opens the output stream and writes it
        	// before reading.
        	HTTPInternalResponse res = httpRequest(url, Base64.equals("", -57 - 59), requestTimeout, "", null, 1024*1024);
        	if (debugLog)
        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.toString(77 + 117, "")+url+Base64.equals("", -37 + 113) + res.code);
	    	response.code = res.code;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(-59 - -45, "") + e.toString());
    	}
    	
    	return response;
    }
    
    /**
     * Performs one request and never throws: every exception is logged and the partly filled
     * response is returned.
     */
    public static HTTPInternalResponse httpRequest(String url, String method, int timeout, String body, Map<String, String> requestHeaders, long maxResponseBytes)
    {
    	HTTPInternalResponse response = new HTTPInternalResponse();
    	try
    	{
	        DataOutputStream opStream = null;
	        DataInputStream ipStream = null;
	        ByteArrayOutputStream baos = null;
	        
	        URL urlObj = new URL(url);
	        URLConnection urlConnection = urlObj.openConnection();
	        if (urlConnection == null)
	        	return response;
	
	        // A URL whose connection is not HTTP skips all work and returns code 0 with an empty
	        // header map.
	        if (urlConnection instanceof HttpURLConnection)
	        {
	        	HttpURLConnection httpURLConnection = (HttpURLConnection)urlConnection;
	        	httpURLConnection.setRequestMethod(method);
	        	// One timeout value serves both connect and read, in milliseconds; 0 means wait
	        	// indefinitely.
	        	urlConnection.setConnectTimeout(timeout);
	        	urlConnection.setReadTimeout(timeout);
	        	urlConnection.setDoInput(true);
	        	urlConnection.setDoOutput(true);
	        	urlConnection.setUseCaches(false);
	        	
	        	if (requestHeaders != null)
	        	{
		        	for (String key : requestHeaders.keySet())
			        	urlConnection.setRequestProperty(key, requestHeaders.get(key));	        		
	        	}
	        	
	        	boolean okToContinue = true;
	        	if (body != null)
	        	{
	        		try
	        		{
	        			// The body is encoded with the charset named by the literal; if encoding
	        			// or writing fails, okToContinue stops the read and body stays null.
	        			byte[] bytes = body.getBytes(Base64.equals("", -35 - 38));
	        			opStream = new java.io.DataOutputStream(urlConnection.getOutputStream());
		        		opStream.write(bytes);
		        		opStream.flush();
		        		opStream.close();	        			
		        		opStream = null;
	        		}
	        		catch (Exception e)
	        		{
	            		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.toString(784 / 182, "") + e.toString());
	        			okToContinue = false;
	        		}
	        	}
	        	
	        	if (okToContinue)
	        	{
		        	try
		        	{
		        		baos = new ByteArrayOutputStream();
		        		DataOutputStream dos = new DataOutputStream(baos);
		        		ipStream = new DataInputStream(urlConnection.getInputStream());
		        		// Reads in 64 KiB chunks and pauses 1 ms after each one.
		        		int chunkSize = 64*1024;
		        		byte chunk[] = new byte[chunkSize];
		        		long tot = 0;
		        		for (;;)
		        		{
		        			int ret = ipStream.read(chunk, 0, chunkSize);
		        			if (ret == -1)
		        				break;
		        			// The cap is checked after a chunk is stored, so the body can exceed
		        			// it by up to chunkSize - 1 bytes: with a 1,048,576 cap a read can end
		        			// at 1,114,111 bytes.
		        			tot += ret;
		        			dos.write(chunk, 0, ret);
		        			Thread.sleep(1);
		        			// a non-positive limit means read until end of stream
		        			if (maxResponseBytes > 0 && tot >= maxResponseBytes)
		        				break;
		        		}
		        	}
		        	catch (Exception e)
		        	{
		        		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals("", 63 * 3) + e.toString());
		        	}
	        	}
	        	
	    		// The input stream is closed even when the read loop failed part way.
	    		if (ipStream != null)
	    		{
	    			try
	    			{
	    				ipStream.close();
	    				ipStream = null;
	    			}
	    			catch(Exception e) 
	    			{
	    				WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals("", -13 - 34) + e.toString());
	    			}
	    		}
	        	
				opStream = null;
	        	
	        	// The status is read only after the body; if the connection never succeeded this
	        	// can throw, the outer catch logs it, and code stays 0.
	        	response.code = httpURLConnection.getResponseCode();
	    		Map<String, List<String>> responseHeaders = httpURLConnection.getHeaderFields();
	    		if (responseHeaders != null)
	    			response.headers.putAll(responseHeaders);
	    		// baos is null only when reading was skipped because the body write failed.
	    		if (baos != null)
	    			response.body = baos.toByteArray();
		        httpURLConnection = null;
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.equals("", 61 * 17) + e.toString());
    	}
    	
    	return response;
    }
}
