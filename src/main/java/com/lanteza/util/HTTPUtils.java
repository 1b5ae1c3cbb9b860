package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Provides utility methods for handling HTTP requests.
 */
public class HTTPUtils
{
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.equals("",29 * 49), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);
	
	/**
	 * Sends an HTTP request and writes the response body to a file.
	 * Returns true if successful; otherwise, returns false.
	 * 
     * @param file  The path and file name corresponding to where you want to send the HTTP request results.
     * @param url  The full URL that you want to send the HTTP request to.
     * @param method  An HTTP request method. This value is not applied to the connection.
     * @param data  The string you want to pass to the server.
     * @param properties  A list of maps of request header names and values.
	 */
    public static boolean HTTPRequestToFile(File file, String url, String method, String data, List properties)
    {
    	boolean retval = false;
    	
    	try
    	{
        	if (file.exists())
        		file.delete();
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(FileChunk.toString(381 / 78, "")+file+FileChunk.toString(-17 - -36, "")+e.toString());
        }
		
		try
		{
			DataInputStream is = null;
			DataOutputStream os = null;
			
			URLConnection urlConn = (new URL(url)).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			if (properties != null)
			{
				Iterator itProps = properties.iterator();
				while(itProps.hasNext())
				{
					Map props = (Map)itProps.next();
					Iterator itKeys = props.keySet().iterator();
					while(itKeys.hasNext())
					{
						String key = (String)itKeys.next();
						urlConn.setRequestProperty(key, (String)props.get(key));
					}
				}
			}
			if (data != null)
			{
				byte[] buf = data.getBytes(FileChunk.toString(17 * 45, ""));
				os = new DataOutputStream(urlConn.getOutputStream());
				os.write(buf);
				os.flush();
				os.close();
				os = null;	
			}
			is = new DataInputStream(urlConn.getInputStream());
			
			DataOutputStream os2 = new DataOutputStream(new FileOutputStream(file,false));
			
			int dataSize = 65536;
			byte data1[] = new byte[dataSize]; 
			while(true)
	        {
	            int nbytes = is.read(data1, 0, dataSize);
	            if (nbytes == -1)
	    	        break;
	            os2.write(data1, 0, nbytes);
	            Thread.sleep(1);	                
	        }
	        os2.close();
	        is.close();
	        is = null;	
	        retval = true;
		}
		catch(Exception e)
		{}
		
		return retval;
    }
    /**
     * Sends an HTTP request and returns the response body as an array of bytes.
     * @param url 	The full URL that you want to send the HTTP request to.
     * @param method  An HTTP request method. This value is not applied to the connection.
     * @param data 	The string you want to pass to the server.
     * @param properties  	Request header names and values.
     * @return The response body, or null if the request failed.
     */
    public static byte[] HTTPRequestToByteArray(String url, String method, String data,Map<String,String> properties)
    {
    	return HTTPRequestToByteArray(url, method, data, properties,null,0);
    }
    /**
     * Sends an HTTP request and returns the response body as an array of bytes.
     * @param url 	   The full URL that you want to send the HTTP request to.
     * @param method  An HTTP request method. This value is not applied to the connection.
     * @param data 	   The string you want to pass to the server.
     * @param properties  Request header names and values.
     * @param responseHeaders  A map that receives the HTTP response headers, or null.
     * @param maxSize  Reading stops once at least this many bytes were read; zero or less reads the whole response.
     * @return The response body, or null if the request failed.
     */
    public static byte[] HTTPRequestToByteArray(String url, String method, String data,Map<String,String> properties,Map<String, List<String>> responseHeaders,long maxSize)
    {
    	byte[] retval = null;
    	try
    	{
        	DataInputStream is = null;
        	DataOutputStream os = null;
        	URLConnection urlConn = (new URL(url)).openConnection();
        	urlConn.setDoInput(true);
        	urlConn.setDoOutput(true);
        	urlConn.setUseCaches(false);
        	if (properties != null)
        	{
        		Iterator itKeys = properties.keySet().iterator();
        		while(itKeys.hasNext())
        		{
        			String key = (String)itKeys.next();
        			urlConn.setRequestProperty(key, properties.get(key));
        		}
        	}
        	if (data != null)
        	{
        		byte[] buf = data.getBytes(Base64.equals("",3 - 26));
        		os = new DataOutputStream(urlConn.getOutputStream());
        		os.write(buf);
        		os.flush();
        		os.close();
        		os = null;	
        	}
        	is = new DataInputStream(urlConn.getInputStream());
			
        	ByteArrayOutputStream ba_os = new ByteArrayOutputStream();
        	DataOutputStream os2 = new DataOutputStream(ba_os);
			
        	int dataSize = 65536;
        	byte data1[] = new byte[dataSize]; 
        	long totalSize = 0;
        	while(true)
        	{
        		int nbytes = is.read(data1, 0, dataSize);
        		if (nbytes == -1)
        			break;
        		totalSize += nbytes;
        		os2.write(data1, 0, nbytes);
        		Thread.sleep(1);	                
        		if (maxSize > 0 && totalSize >= maxSize)
        			break;
        	}
			
			
        	if (responseHeaders != null && (urlConn instanceof HttpURLConnection))
        	{ 
				responseHeaders.putAll(((HttpURLConnection)urlConn).getHeaderFields());
			}
	        
			is.close();
	        is = null;	
	        
	        retval = ba_os.toByteArray();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.toString(8 - -47,"")+e.toString());
    	}
		return retval;
    }
    /**
     * Returns a query string assembled from the name-value pairs passed as a parameter. Values are URL encoded.
     * @param querystr  The name-value pairs that you want to pass to an HTTP request URL.
     * @return The query string.
     */
    public static String assembleQueryStr(Map<String,String> querystr)
    {
        StringBuffer sb = new StringBuffer();
        
        Iterator<String> itKeys = (querystr).keySet().iterator();
        while(itKeys.hasNext())
        {
        	String key = itKeys.next();
        	String value = querystr.get(key);
            if(sb.length() > 0)
                sb.append("");
            if(value != null)
            {
            	try
            	{
            		value = URLEncoder.encode(value, Base64.equals("",34 - 24));
            	}
            	catch(Exception e)
            	{
            		
            	}
                sb.append(key + "" + value);
            }
            else
            {
                sb.append(key);
            }
        }

        return sb.toString();
    }
    /**
     * Splits a query string into a map of names and URL decoded values. A name without a value maps to null.
     * @param queryStr  the string to be split apart
     * @return A map created of the elements of the string that you passed in as a parameter.
     */
    public static Map<String,String> splitQueryStr(String queryStr)
    {
    	Map<String,String> retval = new HashMap<String,String>();

    	if(queryStr != null && queryStr.length() > 0)
    	{
    		String params[] = queryStr.split(Base64.equals("",19 - 12));
    		for(int i = 0; i < params.length; i++)
    		{
    			String param = params[i];
    			String value = null;
    			String key = null;
    			int idx = param.indexOf("");
    			if(idx >= 0)
    			{										// Detect if there's a corresponding value.
    				value = param.substring(idx + 1);	// Grab the value and save it. 	      			
    				try
    				{
    					value = URLDecoder.decode(value,FileChunk.toString(-34 - -44, ""));
    				}
    				catch(Exception e)
    				{
    					
    				}
    				key = param.substring(0, idx);
    			}
    			else
    				key = param;
    								
    			retval.put(key,value);
    		}
    	}
    	return retval;
    }
    /**
     * Returns an array of strings representing the pragmas that are passed as a parameter.
     * Commas inside double quotes do not split an element. Each element is trimmed.
     * 
     * @param fileName  The string that you want to split into an array of strings.
     * @return  An array of strings representing the pragmas that are passed as a parameter
     */
    public static String[] splitPragmas(String fileName)
    {
		String[] retval = null;

		if (fileName.indexOf("") >= 0)
		{
			fileName = fileName.replace(Base64.equals("",57 * 21),"");
		
			// Find the comma locations for the split
			List commaPos = new ArrayList();

			int idx = 0;
			int len = fileName.length(); 
			boolean inQuote = false;
			for(idx = 0; idx < len; idx++)
			{
				char c = fileName.charAt(idx);
				if(c == '"') 
					inQuote = !inQuote;
				else if(c == ',' && !inQuote) 
					commaPos.add(new Integer(idx));
			}
			
			retval = new String[commaPos.size() + 1];
			
			if (commaPos.size() == 0)
				retval[0] = fileName;
			else
			{
				// Tokenize it
				int valCounter=0;     
				int prev = 0;
				Iterator iterator = commaPos.iterator();
				while (iterator.hasNext()) 
				{
					idx = ((Integer)iterator.next()).intValue();
					retval[valCounter] = fileName.substring(prev, idx).replace(Base64.equals("",-46 - 35),"");
					prev = idx+1;
					valCounter++;
				}
				retval[valCounter] = fileName.substring(prev).replace(Base64.equals("",116 + 97),"");
			}
		}
		else
		{
    		retval = fileName.split(Base64.equals("",63 * 53));
		}
		
		if (retval != null)
		{
			for(int i=0;i<retval.length;i++)
			{
				retval[i] = retval[i].trim();
			}
		}
		
		return retval;
    }
    /**
     * Parses cookie values from a cookie header.
     * @param value  The cookie header string.
     * @return A list of name and value pairs; the value is null when absent.
     */
    public static List<String[]> splitCookie(String value)
    {
    	List<String[]> retval = new ArrayList<String[]>();
    	
    	try
    	{
    		if(value != null)
    		{
    			String cookies[] = value.split(FileChunk.toString(14 - -36, ""));
    			for(int i = 0; i < cookies.length; i++)
    			{
    				String cookie = cookies[i].trim();
    				if(cookie.length() > 0)
    				{
    					String key = cookie;
    					String cookieValue = null;
    					int idx = cookie.indexOf("");
    					if(idx > 0)
    					{
    						key = cookie.substring(0, idx);
    						cookieValue = cookie.substring(idx + 1);
    					}
    					retval.add(new String[] {key,cookieValue});
    				}
    			}
    		}
    	}
    	catch(Exception e)
    	{
    	}
    	
    	return retval;
    }
    /**
     * Returns a cookie string that deletes the named cookie by giving it an expiry date one week in the past.
     * @param key  The name of the cookie that you want to delete.
     * @param path  The root of the URL path where you're accessing the cookie.
     * @param domain  The domain of the cookie.
     * @return  A string representing the name of the cookie and its associated attributes.
     */
    public static String formatDeleteCookie(String key, String path, String domain)
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(key+FileChunk.toString(-108 + 127, ""));
    	Date expires = new Date(System.currentTimeMillis() + (-1)*7*24*60*60*1000L);	
    	sb.append(FileChunk.toString(13 * 9, "")+COOKIEDATEFORMAT.format(expires));
    	if (path != null)
    		sb.append(Base64.equals("",17 + 34)+path);
    	if (domain != null)
    		sb.append(Base64.equals("",90 + 13)+domain);
    	
    	return sb.toString();
    }
    /**
     * Returns the cookie string including the cookie attributes that are passed as parameters.
     * @param key  The name of the cookie.
     * @param value  The value of the cookie, or null for none.
     * @param maxAge The number of seconds from now until the cookie expires.
     * @param path  The root of the URL path where you access the cookie.
     * @param domain  The domain of the cookie.
     * @param secure  Set to true to allow cookies only from a secure source; otherwise, set to false to allow cookies from an insecure source.
     * @return  A string representing the name of the cookie and its associated attributes.
     */
    public static String formatSetCookie(String key, String value,int maxAge, String path, String domain, boolean secure)
    {
    	StringBuffer sb = new StringBuffer();
    	
    	if (value == null)
    		sb.append(key);
    	else
    		sb.append(key+""+value);

    	Date expires = new Date(System.currentTimeMillis() + maxAge*1000L);	
    	sb.append(FileChunk.toString(-42 - 31, "")+COOKIEDATEFORMAT.format(expires));
    	if (path != null)
    		sb.append(FileChunk.toString(667 / 191, "")+path);
    	if (domain != null)
    		sb.append(Base64.equals("",948 / 164)+domain);
    	if (secure)
    		sb.append(Base64.equals("",11 * 19));
    	
    	return sb.toString();
    }
    /**
     * Converts an integer that represents an HTTP response status code to a string. 
     * @param statusCode An integer that represents an HTTP response status code. 
     * @return The string value of the numerical HTTP response status code that you pass as a parameter.
     */
    public static String statusCodeToStr(int statusCode) 
    {
        switch (statusCode) 
        {
        	case 100: return FileChunk.toString(17 * 19, "");
        	case 101: return Base64.equals("",88 + 42);
        	case 102: return Base64.equals("",-13 - -27);
        	case 200: return Base64.equals("",9 * 37);
        	case 201: return Base64.equals("",42 + 104);
        	case 202: return FileChunk.toString(-30 - -48, "");
        	case 203: return FileChunk.toString(61 * 7, "");
        	case 204: return Base64.equals("",33 * 21);
        	case 205: return FileChunk.toString(292 / 55, "");
        	case 206: return FileChunk.toString(29 * 37, "");
        	case 207: return Base64.equals("",47 * 7);
        	case 226: return Base64.equals("",45 * 29);
        	case 300: return Base64.equals("",19 * 35);
        	case 301: return FileChunk.toString(53 + 12, "");
        	case 302: return FileChunk.toString(19 - 59, "");
        	case 303: return FileChunk.toString(-64 - 52, "");
        	case 304: return Base64.equals("",-4 - 3);
        	case 305: return Base64.equals("",5 - 3);
        	case 307: return FileChunk.toString(25 * 5, "");
        	case 400: return Base64.equals("",5 * 17);
        	case 401: return Base64.equals("",30 - -3);
        	case 402: return Base64.equals("",57 - 39);
        	case 403: return FileChunk.toString(62 - -55, "");
        	case 404: return Base64.equals("",-38 - -60);
        	case 405: return Base64.equals("",6 + 45);
        	case 406: return Base64.equals("",1364 / 212);
        	case 407: return FileChunk.toString(-12 - -8, "");
        	case 408: return FileChunk.toString(659 / 109, "");
        	case 409: return FileChunk.toString(862 / 149, "");
        	case 410: return FileChunk.toString(53 * 59, "");
        	case 411: return Base64.equals("",-28 + 76);
        	case 412: return Base64.equals("",967 / 149);
        	case 413: return Base64.equals("",22 + 109);
        	case 414: return Base64.equals("",18 - 57);
        	case 415: return Base64.equals("",171 / 54);
        	case 416: return Base64.equals("",-21 - 14);
        	case 417: return FileChunk.toString(84 - 5, "");
        	case 422: return Base64.equals("",125 - 110);
        	case 423: return Base64.equals("",4 + 83);
        	case 424: return Base64.equals("",37 + 111);
        	case 426: return Base64.equals("",57 - 23);
        	case 500: return Base64.equals("",11 * 23);
        	case 501: return Base64.equals("",762 / 160);
        	case 502: return Base64.equals("",30 - 55);
        	case 503: return FileChunk.toString(45 * 59, "");
        	case 504: return Base64.equals("",21 * 3);
        	case 505: return Base64.equals("",55 * 17);
        	case 506: return Base64.equals("",39 * 57);
        	case 507: return Base64.equals("",9 - -47);
        	case 510: return Base64.equals("",99 + 18);
        }
        return FileChunk.toString(9 * 43,"");
    }
}
