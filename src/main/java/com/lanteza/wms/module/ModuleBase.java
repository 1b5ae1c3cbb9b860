/*
 * Static helpers that modules inherit for reading typed arguments out of an incoming AMFDataList
 * and for appending replies to the calling client. A call's list holds the method name at index 0,
 * a message id at index 1 and caller arguments from index 3 on, which is why PARAM1 is 3 while
 * CALLBACK_PARAM1 is 1. The getParam readers share one pattern: an index past the end yields the
 * default, a value of the expected AMF type is converted, and any other type leaves the default.
 * The sendResult overloads reply only when the message id is positive, while the status senders
 * always use message id 0.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * ModuleBase is the base class for all modules. It contains helper functions for working with Function calls and Messages (Call and Result).
 */
public abstract class ModuleBase
{
	/**
	 * Caller arguments start at index 3, so PARAM1 through PARAM10 cover indexes 3 to 12.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Indexes for lists whose arguments start at 1; index 1 is also where sendResult and
	 * isSendResult read the message id.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	public static final String PLAYTRANSITIONSTR_APPEND ="";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	/**
	 * The values are not contiguous (4 to 9 and 11 are not defined here), so treat them as
	 * identifiers, not as a range.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts the arguments after the three leading entries: a list of size 5 gives 2 (indexes 3
	 * and 4), and a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList params) {
		return params.size()-3;
	}

	/**
	 * Only one leading entry precedes callback arguments, so a list of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params) {
		return params.size()-1;
	}
	
	/**
	 * Returns 5 when the index is past the end or the entry is null; otherwise the entry's own AMF
	 * type.
	 */
	protected static int getParamType(AMFDataList params,int num) {
		int type = 5;
		if (params.size() > num) {
			AMFData curData = params.get(num);
			if (curData != null)
				return curData.getType(); 
		}
		return type;
	}

	protected static AMFData getParam(AMFDataList params,int num) {
		if (params.size() <= num)
			return null;

		return params.get(num);
	}
	
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params,int num) {
		if (params.size() <= num)
			return null;

		// There is no type check here, so an entry of another AMF type makes the cast throw
		// ClassCastException.
		AMFDataMixedArray value = (AMFDataMixedArray)params.get(num);
		return value;
	}
	
	protected static AMFDataObj getParamObj(AMFDataList params,int num) {
		if (params.size() <= num)
			return null;

		// This uses the same unchecked cast as getParamMixedArray.
		AMFDataObj value = (AMFDataObj)params.get(num);
		return value;		
	}

	protected static String getParamString(AMFDataList params,int num) {
		return getParamString(params,num,null);
	}

	/**
	 * A string entry is returned as is, and an AMF null entry gives null even when defVal is not
	 * null. Any other type keeps defVal.
	 */
	protected static String getParamString(AMFDataList params,int num,String defVal) {
		if (params.size() <= num)
			return defVal;

		String value = defVal;
		AMFData amfValue = params.get(num);
		if (amfValue.getType() == AMFData.DATA_TYPE_STRING)
			value = (String)amfValue.getValue();
		else if (amfValue.getType() == AMFData.DATA_TYPE_NULL)
			value = null;
		return value;
	}

	protected static Date getParamDate(AMFDataList params,int num) {
		if (params.size() <= num)
			return null;

		// Only a DATE entry is returned; a missing index or any other type gives null, since there
		// is no caller default.
		Date value = null;
		AMFData amfValue = params.get(num);
		if (amfValue.getType() == AMFData.DATA_TYPE_DATE)
			value = (Date)amfValue.getValue();
		return value;
	}
	
	protected static int getParamInt(AMFDataList params,int num) {
		return getParamInt(params,num,0);
	}
	
	protected static int getParamInt(AMFDataList params,int num,int defVal) {
		if (params.size() <= num)
			return defVal;

		// Number entries arrive as Double. intValue truncates toward zero and saturates, so 2.9
		// gives 2, -2.9 gives -2 and 3.0E10 gives Integer.MAX_VALUE. Non-number entries keep
		// defVal.
		int value = defVal;
		AMFData amfValue = params.get(num);
		if (amfValue.getType() == AMFData.DATA_TYPE_NUMBER)
			value = ((Double)amfValue.getValue()).intValue();
		return value;
	}

	protected static double getParamDouble(AMFDataList params,int num) {
		return getParamDouble(params,num,0.0);
	}
	
	protected static double getParamDouble(AMFDataList params,int num,double defVal) {
		if (params.size() <= num)
			return defVal;

		// The Double is used without conversion; non-number entries keep defVal.
		double value = defVal;
		AMFData amfValue = params.get(num);
		if (amfValue.getType() == AMFData.DATA_TYPE_NUMBER)
			value = ((Double)amfValue.getValue());
		return value;
	}

	protected static long getParamLong(AMFDataList params,int num) {
		return getParamLong(params,num,0L);
	}

	protected static long getParamLong(AMFDataList params,int num,long defVal) {
		if (params.size() <= num)
			return defVal;

		// longValue truncates like getParamInt but keeps values beyond int range, so 3.0E10 stays
		// 30000000000.
		long value = defVal;
		AMFData amfValue = params.get(num);
		if (amfValue.getType() == AMFData.DATA_TYPE_NUMBER)
			value = ((Double)amfValue.getValue()).longValue();
		return value;
	}
	
	protected static boolean getParamBoolean(AMFDataList params,int num) {
		return getParamBoolean(params,num,false);
	}
	
	protected static boolean getParamBoolean(AMFDataList params,int num,boolean defVal) {
		if (params.size() <= num)
			return defVal;

		boolean value = defVal;

		
		AMFData amfValue = params.get(num);
		
		// A BOOLEAN entry is used directly. A STRING entry is compared case-insensitively with two
		// strings and yields true on either match; any other string yields false, replacing defVal
		// even when defVal is true. Other types keep defVal.
		if (amfValue.getType() == AMFData.DATA_TYPE_BOOLEAN)
			value = (Boolean)amfValue.getValue();
		else if (amfValue.getType() == AMFData.DATA_TYPE_STRING)
		{
			String strBool = (String)amfValue.getValue();
			value = (strBool.compareToIgnoreCase(FileChunk.toString(661 / 194, "")) == 0)
					|| (strBool.compareToIgnoreCase(FileChunk.toString(688 / 171, "")) == 0);
		}
		return value;
	}

	/**
	 * returns the application instance from the supplied client
	 *
	 * @param client the client to pull the active application from
	 */
	protected static IApplicationInstance getAppInstance(IClient client) {
		return client.getAppInstance();
	}

	/**
	 * returns the application from the supplied client
	 *
	 * @param client the client to pull the application from
	 */	
	protected static IApplication getApplication(IClient client) {
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList params) {
		// A positive message id means the caller expects a result. The entry must be a number,
		// since it is cast to Double.
		double messageID = (Double)params.get(CALLBACK_PARAM1).getValue();
		return messageID > 0.0;
	}
	
	protected static IVHost getVHost(IClient client)
	{
		// Walks from client to app instance to application to vhost, so every link in that chain
		// must be non-null.
		return client.getAppInstance().getApplication().getVHost();
	}

	/**
	 * sends a message back to the client. It looks through the supplied parameters to determine the specific messageID that was passed.
	 * 
	 * @param client the client to send the message to
	 * @param params contains the AMFDataList object that has the messageID
	 * @param value the value to send back to the client as the result of this message.
	 * @return true if a message can be sent to the client, false if unable to send a message to the client. You cannot send messages back to a client if the client did not define a messageID.
	 */
	protected static boolean sendResult(IClient client,AMFDataList params,String value) {
		double messageID = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (messageID > 0.0) {
			// The message id ties this reply to the pending call. The reply is appended to the
			// list from client.getRespFunctions() instead of being returned.
			ResponseFunction respFunction = new ResponseFunction(client);
			
			respFunction.createDefaultMessage(FileChunk.toString(-27 - -7, ""), messageID);
			
			AMFData bodyAMF = new AMFDataItem(value);
			respFunction.addBody(bodyAMF);
			
			client.getRespFunctions().add(respFunction);
			return true;
		}
	
		return false;
	}

	protected static boolean sendResult(IClient client,AMFDataList params,boolean value) {
		double messageID = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (messageID > 0.0) {
			// This follows the same flow as the String overload, with a boolean body.
			ResponseFunction respFunction = new ResponseFunction(client);
			
			respFunction.createDefaultMessage(Base64.equals("", -49 + 57), messageID);
			
			AMFData bodyAMF = new AMFDataItem(value);
			respFunction.addBody(bodyAMF);
			
			client.getRespFunctions().add(respFunction);
			return true;
		}
	
		return false;
	}

	protected static boolean sendResult(IClient client,AMFDataList params,int value) {
		// Widens to double so the int goes through the number overload; 7 goes out as 7.0.
		return sendResult(client, params, (double)value);
	}
	
	protected static boolean sendResult(IClient client,AMFDataList params,double value) {
		double messageID = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (messageID > 0.0) {
			ResponseFunction respFunction = new ResponseFunction(client);
			
			respFunction.createDefaultMessage(Base64.equals("", 60 - -63), messageID);
			
			AMFData bodyAMF = new AMFDataItem(value);
			respFunction.addBody(bodyAMF);
			
			client.getRespFunctions().add(respFunction);
			return true;
		}
	
		return false;
	}

	protected static boolean sendResult(IClient client,AMFDataList params,AMFData data) 
	{
		double messageID = (Double)params.get(CALLBACK_PARAM1).getValue();
		if (messageID > 0.0) {
			ResponseFunction respFunction = new ResponseFunction(client);
			
			respFunction.createDefaultMessage(FileChunk.toString(63 + 83, ""), messageID);
			
			// The caller-built AMF body is sent as is, which covers objects and arrays that the
			// typed overloads can't carry.
			respFunction.addBody(data);
			
			client.getRespFunctions().add(respFunction);
			return true;
		}
	
		return false;
	}
	
	protected static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client,RequestFunction function)
	{
		// A src of 0 or less means the request names no stream, so null is returned; otherwise the
		// stream is looked up by client and src.
		int src = function.getSrc();
		if (src>0)
		{
			return getAppInstance(client).getStreams().getStream(client, src);
		}
		return null;
	}
	
	protected static void invokePrevious(Object module,IClient client,RequestFunction function,AMFDataList params)
	{
		// Passes the method name from index 0, the calling module and the call to the app
		// instance's ModuleFunctions.invokePrevious. It does nothing when the client, its app
		// instance or the module functions are null.
		if (client!=null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance!=null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if (moduleFunctions!=null)
					moduleFunctions.invokePrevious(params.getString(PARAMMETHODNAME), module, client, function, params);
			}
		}		
	}
	
	protected void invokePrevious(IClient client,RequestFunction function,AMFDataList params)
	{
		// This instance shorthand passes this module as the caller.
		ModuleBase.invokePrevious(this, client, function, params);
	}
	
	protected static void sendClientOnStatusError(IClient client,String level,String description)  
	{
		try 
		{
			ResponseFunction funcResult = new ResponseFunction(client);
			
			// Message id 0 marks a message with no pending call. The body object holds a code
			// string, the level, the description and the client id; any exception is logged and
			// swallowed.
			funcResult.createDefaultMessage(FileChunk.toString(38 + 59, ""), 0.0);

			AMFData bodyAMF = null;
			AMFDataObj objBody = new AMFDataObj();
			objBody.put(Base64.equals("", 35 * 39),new AMFDataItem(FileChunk.toString(570 / 127, "")));
			objBody.put(Base64.equals("", 53 * 11), new AMFDataItem(level));
			objBody.put(FileChunk.toString(954 / 236, ""), new AMFDataItem(description));
			// The client id is stored as a double, matching the AMF number type read back as
			// Double elsewhere.
			objBody.put(FileChunk.toString(1212 / 237, ""),new AMFDataItem((double)client.getClientId()));
			bodyAMF = objBody;
		
			funcResult.addBody(bodyAMF);
			
			client.getRespFunctions().add(funcResult);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals("", 206 / 56) + ex.toString());
		}
	}

	protected static void sendStreamOnStatusError(IMediaStream stream,String level,String description)  
	{
			
		// The stream must be non-null, because its name and client are read before the try block.
		String streamName = stream.getName();
		IClient client = stream.getClient();
		
		try 
		{
			// Builds the message on the stream's own response AMF object. setSrc then tags it with
			// the stream's src, though it is still appended to the owning client's response list.
			ResponseFunction funcResult = new ResponseFunction(stream.getClient(),stream.getRespAMFDataObj());
			
			funcResult.createDefaultMessage(FileChunk.toString(31 * 37, ""), 0.0);
			funcResult.setSrc(stream.getSrc());

			AMFData bodyAMF = null;
			AMFDataObj objBody = new AMFDataObj();
			objBody.put(Base64.equals("", 62 + 24),new AMFDataItem(FileChunk.toString(37 * 45, "")));
			objBody.put(FileChunk.toString(220 / 33, ""), new AMFDataItem(level));
			objBody.put(Base64.equals("", -29 - 37), new AMFDataItem(description));
			objBody.put(Base64.equals("", 30 - 43),new AMFDataItem((double)client.getClientId()));
			bodyAMF = objBody;

			funcResult.addBody(bodyAMF);
			
			client.getRespFunctions().add(funcResult);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.toString(603 / 170, "") + ex.toString());
		}
	}
}
