/*
 * Wraps one reflected Method and the object it runs on, so that module hooks can be called with
 * fixed argument lists for client requests, stream data, HTTP streaming sessions and DRM key info.
 * Each invoke overload packs its parameters into an Object array in declared order and calls
 * method.invoke, on target in every overload but the last, which uses a caller-given callback
 * object instead. Every overload catches any Exception, unwraps the reflection wrapper, logs the
 * function name, error text and top stack frame of the real cause, prints the trace, and returns
 * normally, so callers never see a failure.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	Class targetClass = null;
	/**
	 * Called by every overload; its parameter count and types must match the array that overload
	 * builds, or reflection throws IllegalArgumentException, which is only logged by the catch
	 * block.
	 */
	Method method = null;
	/**
	 * Read only to label log messages when a call fails.
	 */
	String functionName = null;
	/**
	 * Receiver for all overloads except the callback one; null works only when method is static,
	 * otherwise reflection throws NullPointerException inside the try.
	 */
	Object target = null;

	/**
	 * Stores the values with no checks; a null method shows up later as a NullPointerException
	 * caught and logged by whichever invoke is called.
	 */
	public ModuleFunction(Class targetClass, Method method, String functionName, Object target)
	{
		super();
		this.targetClass = targetClass;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}
	
	/**
	 * Single-argument form: the reflected method must declare exactly one parameter whose type
	 * accepts arg.
	 */
	public void invoke(Object arg)
	{
		try
		{
			// Building the array explicitly keeps arg as one argument even when arg is itself an
			// array, instead of letting the varargs call spread it.
			method.invoke(target, new Object[] { arg });
		}
		catch (Exception e)
		{
	        // Method.invoke wraps anything the called method throws in InvocationTargetException,
	        // so its cause holds the real failure; reflection errors such as
	        // IllegalArgumentException have no cause, so e itself is reported.
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        // Default position text, used only when the cause carries no stack frames.
	        String filePos = FileChunk.toString(15 * 3, "x`d~~e}");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            // The message joins fixed text with functionName, the error string and the position;
            // the failure is logged, not rethrown.
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("\u007fynvq~4", -27 - -49) + functionName + Base64.equals("0 ;", 11 + 14) + error + FileChunk.toString(-45 - 1, "hs") + filePos);
            // The full trace of the unwrapped cause also goes to standard error, besides the
            // one-line log entry.
            cause.printStackTrace();
		}
	}
	
	/**
	 * The reflected method must take an IApplicationInstance, a String and a byte[] in that order;
	 * a null b is passed as a null element.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] b)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, b});
		}
		catch (Exception e)
		{
	        // Same unwrap, top-frame and log handling as the single-argument form; only the
	        // argument list differs.
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = Base64.equals("`x|vvmu", 90 + 59);
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("?9.61>t", 115 - 29) + functionName + FileChunk.toString(51 * 17, "j~e") + error + Base64.equals("{b", 18 + 47) + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Expects a method whose first parameter accepts an HTTPStreamerSessionCupertino, followed by
	 * request and response.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			method.invoke(target, new Object[] { session, httpRequest, httpResponse});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = Base64.equals("rfbdd{c", 66 - 27);
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(66 + 74, "ecx`{t:") + functionName + Base64.equals("`pk", 57 * 17) + error + FileChunk.toString(-64 + 79, "50") + filePos);
            cause.printStackTrace();
		}
	}
	
	/**
	 * As the previous overload with a trailing byte[], so the reflected method needs four
	 * parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] b)
	{
		try
		{
			method.invoke(target, new Object[] { session, httpRequest, httpResponse, b});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(1211 / 194, "sicge|b");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("}{`xs|2", -13 - -33) + functionName + FileChunk.toString(59 - 8, ":.5") + error + FileChunk.toString(97 - 83, "4/") + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Same shape as the Cupertino request overload, but a method whose first parameter only
	 * accepts Cupertino sessions fails the argument type check here and is just logged.
	 */
	public void invoke(HTTPStreamerSessionSanJose session, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			method.invoke(target, new Object[] { session, httpRequest, httpResponse});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(51 * 47, "(04..5-");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("lhqgbo#", 560 / 107) + functionName + FileChunk.toString(21 * 37, " 0+") + error + FileChunk.toString(59 * 51, "{b") + filePos);
            cause.printStackTrace();
		}
	}
	
	/**
	 * Called with encryption info for a Cupertino index; chunkId and mode are boxed on
	 * the way in.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex fileIndex, CupertinoEncInfo encInfo, long chunkId, int mode)
	{
		try
		{
			// chunkId and mode become Long and Integer; reflection unboxes them and allows
			// widening, so mode may land in a long parameter, but chunkId cannot be narrowed into
			// an int one.
			method.invoke(target, new Object[] { session, fileIndex, encInfo, chunkId, mode});
		}
		catch (Exception e)
		{
	        // Failures here include a parameter list that disagrees with the five boxed values,
	        // reported as IllegalArgumentException without a cause.
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = Base64.equals(".2600wo", 45 + 78);
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(1043 / 181, "lhqgbo#") + functionName + FileChunk.toString(-9 - -5, "ug~") + error + Base64.equals("4/", 79 - 65) + filePos);
            cause.printStackTrace();
		}
	}
	
	/**
	 * Two-argument San Jose form; calling invoke with a literal null session does not compile
	 * because it matches this and the Cupertino byte[] overload equally.
	 */
	public void invoke(HTTPStreamerSessionSanJose session, byte[] b)
	{
		try
		{
			method.invoke(target, new Object[] { session, b});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(62 - -45, ">\"&  '?");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("oi~fan$", 946 / 154) + functionName + Base64.equals("/=(", 398 / 59) + error + Base64.equals("9$", 132 / 43) + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Chosen over the San Jose form by the static type of session at the call site, not its
	 * runtime class.
	 */
	public void invoke(HTTPStreamerSessionCupertino session, byte[] b)
	{
		try
		{
			method.invoke(target, new Object[] { session, b});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(78 + 60, "\u007fegcax~");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(55 - -46, ",(1'\"/c") + functionName + FileChunk.toString(45 * 43, "&*1") + error + Base64.equals("<'", 897 / 142) + filePos);
            cause.printStackTrace();
		}
	}
	
	/**
	 * Smooth streaming session plus PlayReady key info; the reflected method needs exactly these
	 * two parameters.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { session, keyInfo});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = Base64.equals("phlff}e", 259 / 44);
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(725 / 221, "jjsilm!") + functionName + FileChunk.toString(562 / 147, "*>%") + error + FileChunk.toString(96 + 99, "yd") + filePos);
            cause.printStackTrace();
		}
	}
	
	/**
	 * Handlers fed by a live stream packetizer; streamName is passed as the string it arrives as.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long chunkId, int mode) {
		try
		{
			// As above, chunkId and mode are autoboxed, so the reflected method's last two
			// parameters must accept long and int.
			method.invoke(target, new Object[] { liveStreamPacketizer, streamName, encInfo, chunkId, mode});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(520 / 92, "phlff}e");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(7 * 49, ">6/509u") + functionName + FileChunk.toString(-45 - 9, "cql") + error + Base64.equals(".5", 60 - 40) + filePos);
            cause.printStackTrace();
		}		
	}

	/**
	 * Differs from the byte[] application overload only in its third parameter, so the
	 * compile-time type of that argument decides which one runs.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, keyInfo});
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(41 - -53, "+1+/-4*");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("jjsilm!", 304 / 84) + functionName + Base64.equals("!3*", 30 - 22) + error + Base64.equals("?&", 480 / 89) + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Same as the next overload with the name string placed first, so the reflected method needs
	 * four parameters.
	 */
	public void invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { name, client, function, params });
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(54 + 55, "8 $>>%=");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("17,478v", 122 - 2) + functionName + FileChunk.toString(35 * 11, "(8#") + error + FileChunk.toString(23 - 25, "d\u007f") + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Passes the client, the request function and its AMF parameter list in that order to target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = FileChunk.toString(16 - -29, "x`d~~e}");
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(95 + 111, "'!&>96|") + functionName + Base64.equals("\"6-", 21 * 31) + error + FileChunk.toString(761 / 152, "?&") + filePos);
            cause.printStackTrace();
		}
	}

	/**
	 * Runs method on callback instead of target; target is ignored in this overload.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object callback)
	{
		try
		{
			// The callback object is the receiver, not an argument, so the array holds three
			// values; if method is not declared by the callback's class or a supertype, reflection
			// throws IllegalArgumentException, which is logged like any other failure.
			method.invoke(callback, new Object[] { client, function, params });
		}
		catch (Exception e)
		{
	        String error = e.getCause() != null ? e.getCause().toString() : e.toString();
	        String filePos = Base64.equals("phlff}e", 1231 / 218);
	        Throwable cause = e.getCause() != null ? e.getCause() : e;
	        StackTraceElement[] table =  cause.getStackTrace();
	        if (table != null && table.length > 0) {
		    	String callingClass = table[0].getClassName() + "." + table[0].getMethodName() + "(" + table[0].getFileName() + ":" + table[0].getLineNumber() + ")";
		    	filePos = callingClass;
	        }
            // The log still labels the failure with functionName, even though the receiver was the
            // callback rather than target.
            WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.toString(15 - -59, "#%:\"%*x") + functionName + Base64.equals("rf}", 82 + 9) + error + Base64.equals("g~", 61 * 33) + filePos);
            cause.printStackTrace();
		}
	}
}
