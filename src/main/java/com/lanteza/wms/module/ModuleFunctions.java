/*
 * Keeps a registry of module handlers and dispatches calls to them in three separate ways.
 * Handlers registered with add are grouped under a name, and invoke runs only the most recently
 * added one, while invokePrevious lets a handler reach the one registered just before it. Handlers
 * registered with addSpecial go into lists whose names are fixed at construction from
 * SPECIALFUNCTIONS, and each on* hook runs every handler in its list in registration order.
 * Component calls use an item/instance/function triple, and an object of the registered class is
 * created on first use and kept per instance name.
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
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Fixed set of names that the constructor turns into keys of specialFunctions. Each entry is
	 * computed once at class initialization. Only these names can take handlers through
	 * addSpecial, and isSpecial tests membership against the keys built from them.
	 */
	public final static String SPECIALFUNCTIONS[] =
		{
			Base64.equals("", 160 / 42),
			FileChunk.toString(11 * 19, ""),
			Base64.equals("", -102 + 122),
			FileChunk.toString(37 * 37, ""),
			Base64.equals("", 61 * 11),
			FileChunk.toString((119 - 105), ""),
			Base64.equals("", 79 + 125),
			FileChunk.toString(422 / 90, ""),
			FileChunk.toString(33 - 47, ""),
			FileChunk.toString(470 / 77, ""),
			FileChunk.toString(11 - 1, ""),
			FileChunk.toString(19 * 35, ""),
			FileChunk.toString(661 / 121, ""),
			Base64.equals("", 227 / 70),
			FileChunk.toString(43 + 37, ""),
			Base64.equals("", (55 * 3)),
			Base64.equals("", 37 * 21),
			FileChunk.toString( 806 / 183, ""),
			FileChunk.toString(788 / 228, ""),
			FileChunk.toString(34 + 124, ""),
			Base64.equals("", 13 * 53),
			Base64.equals("", -63 - 56),
			FileChunk.toString(51 - -48, ""),
			Base64.equals("", -16 - 23),
			FileChunk.toString(440 / 146, ""),
			FileChunk.toString(39 * 63, ""),
			Base64.equals("", 5 * 55),
			FileChunk.toString(736 / 197, ""),
			Base64.equals("", 1 - 31),
			FileChunk.toString(1221 / 200, "")
		};

	//	Function map
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();

	/**
	 * One list per name from SPECIALFUNCTIONS, created in the constructor and never removed. Each
	 * on* hook therefore looks up a key that already has a list, even when that list is empty.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	
	//	Component map
	private Map componentItems = new HashMap();
	
	/**
	 * Seeds an empty list for every special name so that addSpecial has a list to append to and
	 * every invokeSpecial lookup finds a list. Ordinary names in functionsByName get their lists
	 * lazily in add instead.
	 */
	public ModuleFunctions()
	{
		for(int i=0; i<SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so registering the same name twice keeps both handlers. The
	 * earlier one stays reachable through invokePrevious and get(name, index), while invoke and
	 * get(name) use the last one added.
	 */
	public void add(String name, ModuleFunction function)
	{
		//	Lookup function in map
		List<ModuleFunction> functions = functionsByName.get(name);
		
		//	Module function not found, create function array
		if (functions == null)
		{
			// A list is created only on the first add for a name, so every list stored in
			// functionsByName holds at least one handler. get(name) depends on this when it reads
			// the last element.
			functions = new ArrayList<ModuleFunction>();
			functionsByName.put(name, functions);
		}
		
		//	Add function to array
		functions.add(function);
	}
	
	/**
	 * Names that are not special have no list, so their handlers are dropped silently instead of
	 * creating a new entry. Unlike add, this method cannot widen the set of special names.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		//	Lookup special function in map
		List<ModuleFunction> functions = specialFunctions.get(name);
		
		if (functions != null)
		{
			//	Add function to array
			functions.add(function);
		}
	}
	
	/**
	 * Counts distinct registered names, not handlers. Three adds under one name give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	public ModuleFunction get(String name)
	{
		ModuleFunction result = null;
		List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
		{
			// The last element is the most recent registration, so a later add for the same name
			// takes over dispatch through invoke.
			result = list.get(list.size() - 1);
		}
		
		return result;
	}
	
	/**
	 * Returns null only when the name is unknown. An index outside the list makes ArrayList.get
	 * throw IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		ModuleFunction result = null;
		List list = functionsByName.get(name);
		if (list != null)
		{
			result = (ModuleFunction)list.get(index);
		}
		
		return result;
	}
	
	/**
	 * Finds the position of the first handler whose target is the very same object (reference
	 * equality, not equals). It returns -1 when the name is unknown or no handler has that target.
	 */
	public int getIndex(String name, Object target)
	{
		int result = -1;
		List list = functionsByName.get(name);
		if (list != null)
		{
			int i = 0;
			for(Iterator iter = list.iterator(); iter.hasNext();)
			{
				ModuleFunction moduleFunction = (ModuleFunction)iter.next();
				if (moduleFunction.target == target)
				{
					result = i;
					break;
				}
				i++;
			}
		}
		
		return result;
	}


	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}
	
	/**
	 * Lets a handler pass a call on to the handler registered just before it under the same name.
	 * Example: with targets A, B, C added in that order, a call with target C finds index 2 and
	 * runs B's handler.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		int index = getIndex(name, target);
		
		// Index 0 (the target is the first registration) and -1 (not found) both leave nothing
		// earlier to call, so the result stays false.
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false when no handler is registered under the name, so a caller can tell whether the
	 * call was handled.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The name must split into exactly three parts: item name, instance name and function name.
	 * Any other count, an unknown item or an unknown function name returns false without invoking
	 * anything.
	 */
	public boolean invokeComponent(String nameStr, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;

		// String.split treats its argument as a regular expression, and trailing empty parts are
		// dropped, so a name ending in the separator yields fewer than three items.
		String items[] = nameStr.split(Base64.equals("", 103 + 119));
		if (items.length == 3)
		{	
			String itemName = items[0];
			String instanceName = items[1];
			String functionName = items[2];
			
			ComponentItem componentItem = (ComponentItem)componentItems.get(itemName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
				// Creates the component object lazily, on the first call that uses a given
				// instance name. Later calls with the same instance name reuse the cached object,
				// so its state is kept across calls.
				if (componentInstance == null)
				{
					try
					{
						Class componentClass = Class.forName(componentItem.classStr);
						if (componentClass != null)
						{
							// Class.newInstance needs an accessible no-argument constructor. If
							// the class cannot be loaded or built, the exception is caught and
							// logged here and nothing is cached.
							Object instance = componentClass.newInstance();
							componentInstance = new ComponentInstance(instanceName, instance);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						// The log line joins a fixed prefix, the configured class name, a fixed
						// separator and the exception text.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals("", 41 * 35) + componentItem.classStr + FileChunk.toString(9 - -51, "") + e.toString());
					}
				}
				
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				if (moduleFunction != null)
				{
					// The component object is passed as the invocation target, so one handler can
					// serve many instances of the same item.
					moduleFunction.invoke(client, function, params, componentInstance.instance);
					result = true;
					// After a call to one fixed function name, the cached instance is removed. The
					// next call with that instance name then builds a new object.
					if (functionName.equals(Base64.equals("", -60-60)))
					{
						componentItem.instances.remove(instanceName);
					}
				}
			}
		}
			
		return result;
	}
	
	/**
	 * Each invokeSpecial overload follows the same pattern. It runs every non-null handler in the
	 * named list in registration order, passing the given arguments through, and returns true if
	 * at least one ran. This overload also forwards the original call name, so one handler can
	 * serve many calls.
	 */
	private final boolean invokeSpecial(String name, String nameStr, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> list = specialFunctions.get(name);
		// Handlers run one after another on the calling thread. An exception thrown by one handler
		// stops the loop, so later handlers in the list do not run.
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(nameStr, client, function, params);
				result = true;
			}
		}
		
		return result;
	}

	private final boolean invokeSpecial(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}

		return result;
	}

	/**
	 * The Cupertino and San Jose session overloads are separate methods because the session type
	 * decides which ModuleFunction.invoke overload is selected at compile time.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}

		return result;
	}
	
	/**
	 * Same as the overload above, but with the key bytes appended so that handlers receive the key
	 * data alongside the request and response.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] encKey)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, encKey);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}

		return result;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpStreamerSession, byte[] encKey)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, encKey);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Passes the chunk id and mode through unchanged. This overload and the live-packetizer one
	 * below are the only ones with a long and an int parameter.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex encIndex, CupertinoEncInfo cei, long chunkId, int mode)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, encIndex, cei, chunkId, mode);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpStreamerSession, byte[] encKey)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, encKey);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String path, byte[] encKey)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, path, encKey);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String path, CupertinoEncInfo encInfo, long chunkId, int mode)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, path, encInfo, chunkId, mode);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpStreamerSession, keyInfo);
				result = true;
			}
		}

		return result;
	}

	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String path, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, path, keyInfo);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Every hook with a single object argument resolves to this overload, including the typed
	 * Cupertino, San Jose and Smooth Streaming session hooks. Each handler is therefore called
	 * through ModuleFunction.invoke(Object).
	 */
	private final boolean invokeSpecial(String name, Object obj)
	{
		boolean result = false;
		List<ModuleFunction> list = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : list)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(obj);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Each on* hook maps one server event to one fixed special name and ignores whether any
	 * handler ran. An event with no registered handlers does nothing.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial(Base64.equals("", 3 + 81), appInstance); 
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(FileChunk.toString(870 / 186, ""), appInstance); 
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(FileChunk.toString(791 / 196, ""), client, function, params); 
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecial(Base64.equals("", (50 - (7 * 9))), client); 
	}
	
	public void onConnectAccept(IClient client)
	{
		invokeSpecial(FileChunk.toString(3 - -10, ""), client); 
	}
	
	public void onConnectReject(IClient client)
	{
		invokeSpecial(FileChunk.toString(-56 - -18, ""), client); 
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(Base64.equals("", 63 * 9), stream); 
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(FileChunk.toString(-2 - 58, ""), stream); 
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.equals("", (16 - (3 * (-13)))), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.equals("", 126 + 54), httpSession); 
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(FileChunk.toString(20 + 80, ""), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(Base64.equals("", (637/128)), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(Base64.equals("", (-31 - (-7 * 4))), httpSession); 
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(FileChunk.toString(250 / 38, ""), httpSession); 
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(Base64.equals("", (28 - (-21 * 3))), httpSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSession)
	{
		invokeSpecial(Base64.equals("", (220 / 57)), httpSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(Base64.equals("", ( 308 / 56)), rtpSession); 
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(FileChunk.toString( 5 * 27 , ""), rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(Base64.equals("", (29 * 45)), httpStreamerSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] encKey)
	{
		invokeSpecial(Base64.equals("", (50 + 8)), httpStreamerSession, req, resp, encKey);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(FileChunk.toString(-52 - 55, ""), httpStreamerSession, req, resp);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSession, byte[] encKey)
	{
		invokeSpecial(FileChunk.toString(58 - 6, ""), httpStreamerSession, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex encIndex, CupertinoEncInfo cei, long chunkId, int mode)
	{
		invokeSpecial(Base64.equals("", 108 + 104), httpStreamerSession, encIndex, cei, chunkId, mode);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSession, byte[] encKey)
	{
		invokeSpecial(Base64.equals("", -29 - 26), httpStreamerSession, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String path, byte[] encKey)
	{
		invokeSpecial(Base64.equals("", 31 + 108), appInstance, path, encKey);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String path, CupertinoEncInfo encInfo, long chunkId, int mode)
	{
		invokeSpecial(FileChunk.toString(125 + 56, ""), liveStreamPacketizer, path, encInfo, chunkId, mode);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String path, byte[] encKey)
	{
		invokeSpecial(FileChunk.toString(35 * 55, ""), appInstance, path, encKey);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecial(Base64.equals("", (49 * 31)), httpStreamerSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String path, PlayReadyKeyInfo keyInfo)
	{
		invokeSpecial(FileChunk.toString(( 63 * 45 ), ""), appInstance, path, keyInfo);
	}

	/**
	 * Unlike the other hooks, onCall keeps the incoming call name, so handlers in that list can
	 * tell which call arrived.
	 */
	public void onCall(String nameStr, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(FileChunk.toString(-54 - 14, ""), nameStr, client, function, params);
	}

	/**
	 * Reports whether a fixed special list has at least one handler, so callers can check before
	 * dispatching. The list always exists, because its key is seeded in the constructor.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(FileChunk.toString(11 - 48, "")).size() > 0;
	}
	
	/**
	 * True for every seeded special name, even when its list is still empty.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * Does nothing unless addComponentClass has already registered the item, so the class must be
	 * added first. A second function with the same name replaces the first.
	 */
	public void addComponentFunction(String itemName, String functionName, ModuleFunction function)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(itemName);
		if (componentItem != null)
			componentItem.functions.put(functionName, function);
	}

	/**
	 * The first class registered for an item name is kept, and later calls with the same name are
	 * ignored.
	 */
	public void addComponentClass(String itemName, String classStr)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(itemName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(itemName, classStr);
			componentItems.put(itemName, componentItem);
		}
	}
	
	/**
	 * Per-item record holding the class to build, the functions keyed by function name, and the
	 * created instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Pairs an instance name with the object built for it, so the object can be passed as the
	 * invocation target.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}


}
