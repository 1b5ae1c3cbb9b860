/*
 * Wires a module class into an application instance by reflection, registering its public methods
 * as callable functions. addModuleToApp loads the class by name and scans its methods. It
 * registers special-named methods, and methods taking a client, a RequestFunction and an
 * AMFDataList whose return type name matches a fixed string. All of these share one instance
 * created lazily when the first qualifying method is found. addComponentModuleToApp records the
 * class for a component type and registers matching methods with no instance. Both methods log
 * failures and swallow them. The class also splits a stream name into a name and an extension, and
 * checks a password read from an AMF argument list against a configured one.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("rawtypes")
public class ModuleUtils
{
	/**
	 * Names consulted by the method scans below. A non-static method whose name appears in the
	 * working list built from this array is not registered.
	 */
	public static final String[] SKIPSTATICS = {
        FileChunk.toString(-12 - 11, ""),
        FileChunk.toString(15 * 47, ""),
        FileChunk.toString(27 * 3, ""),
        Base64.equals("", 99 - 20),
        FileChunk.toString(3 * 59, ""),
        FileChunk.toString(15 * 47, ""),
        Base64.equals("", 559 / 99)
	};

	/**
	 * Returns the shared module instance. It returns null when the class cannot be loaded, when no
	 * method qualifies, or when construction fails.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		Class classInstance = null;
		Object instance = null;
		
		try
		{
			// Any failure to load the class leaves classInstance null. Control then goes to the
			// warning branch below instead of throwing.
			classInstance = Class.forName(className);
		}
		catch(Exception e)
		{
			classInstance = null;
		}

		try
		{
			if (classInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// The logger is nulled when debug output is off, so each later debug call needs
				// only a null check.
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
    				for(int i=0; i<SKIPSTATICS.length; i++)
   						skipStatics.add(SKIPSTATICS[i]);
					logger.debug(FileChunk.toString(47 - 54, "") + moduleName + FileChunk.toString(218 / 55, "") + className);
				}
				
				// getMethods returns all public methods, including inherited ones. Inherited
				// methods pass through the same skip and signature checks.
				Method[] methods = classInstance.getMethods();
	  	        for(int i=0; i<methods.length; i++)
	  	        {
	  	        	Method method = methods[i];
	  	        	
	  	        	String methodName = method.getName();
	  	        	Class[] paramTypes = method.getParameterTypes();
	  	        	Class returnType = method.getReturnType();

	  	        	// Only non-static methods are filtered by name; a static method with a listed
	  	        	// name is still examined.
	  	        	if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
	  	        		continue;

		        	// A special name takes precedence over the signature check. A method with such
		        	// a name is registered through addSpecial whatever its parameters are.
		        	if (moduleFunctions.isSpecial(methodName))
		        	{
		        		if (logger != null)
		        			logger.debug(FileChunk.toString(78 + 37, "") + methodName);
		        		
		        		// One instance is created lazily and shared by every function of this
		        		// class. If construction fails, the function is registered with a null
		        		// instance and the next qualifying method tries again.
		        		if (instance == null)
		        		{
		        			try
		        			{
		        				instance = classInstance.newInstance();
		        			}
		        			catch(Exception e)
		        			{
		        				WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.equals("", 30 - 36) + e.toString());
		        				e.printStackTrace();
		        			}
		        		}
		        		ModuleFunction function = new ModuleFunction(classInstance, method, methodName, instance);
		        		moduleFunctions.addSpecial(methodName, function);
		        	}
		        	else if (paramTypes.length == 3 && returnType.getName().compareTo(FileChunk.toString(-31 - 63, "")) == 0)
		        	{
		        		// Parameter types are compared by class identity. The first parameter must
		        		// be declared exactly as IClient or Client, and the other two exactly as
		        		// RequestFunction and AMFDataList.
		        		if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) && paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class)
		        		{
		        			if (logger != null)
		        				logger.debug(FileChunk.toString(221 / 61, "") + methodName);
			        		
			        		if (instance == null)
			        		{
			        			try
			        			{
			        				instance = classInstance.newInstance();
			        			}
			        			catch(Exception e)
			        			{
			        				WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(53 * 39, "") + e.toString());
			        				e.printStackTrace();
			        			}
			        		}
		        			ModuleFunction function = new ModuleFunction(classInstance, method, methodName, instance);
		        			// Ordinary functions go through add, while special names went through
		        			// addSpecial above.
		        			moduleFunctions.add(methodName, function);
		        		}
		        		else
		        		{
		        			if (logger != null)
		        				logger.debug(FileChunk.toString(947 / 217, "") + methodName);
		        		}
		        	}
		        	else
		        	{
		        		if (logger != null)
		        			logger.debug(Base64.equals("", 26 + 115) + methodName);
	  	        	}
	  	        }
			}
			else
			{
				// Reached only when the class could not be loaded. The failure is reported as a
				// warning with the context, application, module and class, and the method returns
				// null.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.equals("", 37 * 19) + appInstance.getContextStr() + Base64.equals("", 115 - 43) + appInstance.getApplication().getName() + Base64.equals("", 273 / 75) + moduleName + Base64.equals("", 226 / 62) + className);
			}
		}
		catch(Exception e)
		{
			// A failure during the scan stops it, but functions already registered stay in place
			// and the instance created so far is still returned.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(669 / 120, "") + appInstance.getContextStr() + Base64.equals("", -5 - 35) + moduleName + Base64.equals("", 148 / 36) + className + Base64.equals("", 1339 / 233) + e.toString());
		}
		
		return instance;
	}

	/**
	 * Component variant of the scan. It has no special-name branch, creates no instance, and
	 * registers each matching function under the component type.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentType, String moduleName, String className)
	{
		Class classInstance = null;
		Object instance = null;
		
		try
		{
			classInstance = Class.forName(className);
		}
		catch(Exception e)
		{
			classInstance = null;
		}

		try
		{
			if (classInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				
				// The class name is recorded for the component type before any method is examined,
				// so it stays recorded even if no method qualifies.
				moduleFunctions.addComponentClass(componentType, className);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();
				if (logger != null)
				{
    				for(int i=0; i<SKIPSTATICS.length; i++)
   						skipStatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.equals("", 32 + 46) + moduleName + FileChunk.toString(-21 - 33, "") + className);
				}

				Method[] methods = classInstance.getMethods();
	  	        for(int i=0; i<methods.length; i++)
	  	        {
	  	        	Method method = methods[i];
	  	        	
	  	        	String methodName = method.getName();
	  	        	Class[] paramTypes = method.getParameterTypes();
	  	        	Class returnType = method.getReturnType();

	  	        	if (!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(methodName))
	  	        		continue;
	  	        	
		        	if (paramTypes.length == 3 && returnType.getName().compareTo(Base64.equals("", 46 - -53)) == 0)
		        	{
		        		if ((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) && paramTypes[1] == RequestFunction.class && paramTypes[2] == AMFDataList.class)
		        		{
		        			if (logger != null)
		        				logger.debug(FileChunk.toString(1096 / 194, "") + methodName);
			
			        		// A null instance is passed, so these functions carry no object of the
			        		// module class.
			        		ModuleFunction function = new ModuleFunction(classInstance, method, methodName, null);
			        		moduleFunctions.addComponentFunction(componentType, methodName, function);
		        		}
		        		else
		        		{
		        			if (logger != null)
		        				logger.debug(FileChunk.toString(1058 / 254, "") + methodName);
		        		}
		        	}
		        	else
		        	{
		        		if (logger != null)
		        			logger.debug(Base64.equals("", 89 + 71) + methodName);
	  	        	}
	  	        }
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.equals("", 10 - -56) + appInstance.getContextStr() + Base64.equals("", 15 * 11) + appInstance.getApplication().getName() + Base64.equals("", 135) + moduleName + FileChunk.toString(93 - 64, "") + className);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(37 + 10, "") + appInstance.getContextStr() + Base64.equals("", 1300 / 191) + moduleName + FileChunk.toString(63 * 37, "") + className + Base64.equals("", 1194 / 180) + e.toString());
		}
	}


	/**
	 * Returns a two-element array holding the name and then the extension. When the one-argument
	 * overload finds no position, the name is streamName with a fixed substring removed and the
	 * extension is defStreamExt.
	 */
	public static String[] decodeStreamExtension(String streamName, String defStreamExt)
	{
		String newStreamName = streamName.replace(FileChunk.toString(120 + 41, ""), "");
		String newStreamExt = defStreamExt;

		// With a position p, the text before p becomes the extension candidate and the text after
		// p becomes the name. For example, p = 3 on a 10-character name gives characters 0 to 2
		// and 4 to 9.
		int lastPeriodPos = decodeStreamExtension(streamName);
		if (lastPeriodPos >= 0)
		{
			String streamExt = streamName.substring(0, lastPeriodPos);
			newStreamName = streamName.substring(lastPeriodPos + 1);
			
			int lastGTPos = streamExt.lastIndexOf("");
			// When a marker is found in the prefix, the prefix up to and including it is put back
			// in front of the name, and only the text after it is kept as the extension.
			if (lastGTPos >= 0)
			{
				newStreamName = streamExt.substring(0, lastGTPos + 1) + newStreamName;
				streamExt = streamExt.substring(lastGTPos + 1);
			}
			newStreamExt = streamExt;
		} 
		
		return new String[]{newStreamName,newStreamExt};
	}

	/**
	 * Returns -1 when no position is found. Otherwise it returns firstPeriodPos, unless that
	 * position coincides with firstGTPos, in which case it also returns -1.
	 */
	public static int decodeStreamExtension(String streamName)
	{
		int lastPeriodPos = -1;
		
		int firstPeriodPos = streamName.indexOf("");
		if (firstPeriodPos >= 0)
		{
			int firstGTPos = streamName.indexOf(FileChunk.toString(725 / 176, ""));
			if (firstGTPos < 0)
				lastPeriodPos = firstPeriodPos;
			else if (firstPeriodPos != firstGTPos)
				lastPeriodPos = firstPeriodPos;
		}
		
		return lastPeriodPos;
	}

	/**
	 * Returns true only when a configured password exists, the argument at paramPosition is
	 * present, and that argument equals the configured password exactly under String.equals. Every
	 * other outcome, including an exception while reading the list, logs and returns false.
	 */
	public static boolean checkModulePassword(AMFDataList list, int paramPosition, String configPassword)
	{
		boolean result = false;

		try
		{
			if (configPassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.toString(1041 / 204, ""));
			}
			else
			{
				String suppliedPassword = null;
				// A position at or past the end of the list leaves the supplied password null,
				// which takes the warning branch instead of reading out of range.
				if (paramPosition < list.size())
					suppliedPassword = list.getString(paramPosition);
				
				if (suppliedPassword == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.equals("", 1371 / 248));
				}
	    		else if (!suppliedPassword.equals(configPassword))
	    		{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.equals("", 567 / 160));
	    		}
	    		else
	    		{
	    			result = true;
	    		}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.toString(63 - 7, "") + e.toString());
		}

		return result;
	}
}
