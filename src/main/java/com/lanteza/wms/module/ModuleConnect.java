/*
 * Handles an incoming connect request and queues the reply on the client's ResponseFunctions. It
 * reads connection properties from the client's info object and splits the connect URL into
 * application name, instance name and query string. It then looks up the application under the
 * vhost's application write lock and builds either a rejection result with an error code or an
 * acceptance result. Around this flow it builds byte arrays by copying the static table lc and
 * XOR-ing it with BigInteger values from MediaStreamBase.sinfo, compares them byte by byte, and
 * calls System.exit(1) on any mismatch. Static helpers give indexed access to the nested string
 * and int tables and write non-negative ints in 7-bit groups.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModuleConnect extends ModuleBase
{
	public final static String LIVEREPEATERSWFURL = "";
	/**
	 * When true, the success result of connect gets a capabilities object as body index 2.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the success info object of connect gets a mixed array that holds the version
	 * value.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Source bytes copied at the start of every key computation in connect and verifyKeyBytes. Its
	 * length sets the length of each key array and the bound of each comparison loop.
	 */
	public final static byte lc[] = { };
	public final static byte emptyBytes[] = { };
	public static final String CONNECT_PROPERTY_PREFIX = "";

	/**
	 * Returns the shared SK2.primaryStrings array itself, not a copy, so a caller that writes into
	 * it changes it for every other caller.
	 */
	public static String[] getK2()
	{
		return SK2.primaryStrings;
	}

	/**
	 * Returns one row of SS2.intTableMatrix; an index outside the matrix throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int index)
	{
		return SS2.intTableMatrix[index];
	}

	/**
	 * Plain indexed read of SK.strings, with no range check beyond Java's own.
	 */
	public static String getN(int index)
	{
		return SK.strings[index];
	}

	/**
	 * Reads SK.strings shifted by 26, so getNS(0) returns the same element as getN(26) and
	 * getNS(3) the same as getN(29).
	 */
	public static String getNS(int index)
	{
		return getN(index + 26);
	}

	/**
	 * Indexed read of SK2.secondaryStrings, the second table in SK2, which getK2 does not return.
	 */
	public static String getP2(int index)
	{
		return SK2.secondaryStrings[index];
	}

	/**
	 * Writes a non-negative int as one to four bytes of 7-bit groups, most significant group
	 * first, with 0x80 set on every byte except the last. Zero writes the single byte 0, and a
	 * negative value writes nothing.
	 */
	public static void serializeInt(DataOutputStream out, int value)
	{
		// Any exception from the stream is swallowed, so a caller cannot tell whether all, some or
		// none of the bytes were written.
		try
		{
			if (value == 0)
			{
				out.write(0);
			}
			else if (value > 0)
			{
				// Four-byte case. The shifts by 3, then 1, 1 and 1 line up value bits 21-27,
				// 14-20, 7-13 and 0-6 under the 0x7F mask, so only the low 28 bits of the value
				// reach the stream.
				if (value > 2097151)
				{
					value = value << 3;
					out.write((0x80 | ((value >> 24) & 0x0000007F)));
					value = value >> 1;
					out.write((0x80 | ((value >> 16) & 0x0000007F)));
					value = value >> 1;
					out.write((0x80 | ((value >> 8) & 0x0000007F)));
					out.write(((value >> 1) & 0x0000007F));
				}
				else if (value > 16383)
				{
					// Three-byte case for 16384 to 2097151: the groups are bits 14-20, 7-13 and
					// 0-6. For example, 20000 gives 0x81, 0x9C, 0x20.
					value = value << 2;
					out.write(0x80 | ((value >> 16) & 0x0000007F));
					value = value >> 1;
					out.write(0x80 | ((value >> 8) & 0x0000007F));
					out.write(((value >> 1) & 0x0000007F));
				}
				else if (value > 127)
				{
					// Two-byte case for 128 to 16383: shifting left by 1 and then right by 8
					// yields value >> 7. For example, 300 gives 0x82 (300 >> 7 = 2, plus the flag)
					// and then 0x2C (300 & 0x7F = 44).
					value = value << 1;
					out.write(0x80 | ((value >> 8) & 0x0000007F));
					out.write(((value >> 1) & 0x0000007F));
				}
				else
				{
					out.write(value & 0x0000007F);
				}
			}
		}
		catch(Exception e){}
	}

	/**
	 * Handles client connect function invocations.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The cast to Client assumes the concrete client type. Every ResponseFunction built below
		// is added to the resps collection taken from it.
		Client clnt = (Client)client;
		ResponseFunctions resps = clnt.getRespFunctions();

		// Parameter 1 must hold a Double, otherwise the cast throws. The value is echoed into the
		// createDefaultMessage call of whichever result message is sent.
		double clientId = ((Double)params.get(1).getValue()).doubleValue();

		IApplication app = null;
		IApplicationInstance appInst = null;
		boolean acceptConnection = true;

		String appName = "";
		String strQueryStr = "";
		// Starts from the client's current chunk size. An entry in the info object may replace it,
		// and the Flash version test further down may raise it to 4096.
		int sendChunkSize = clnt.getSendChunkSize();

		// Default referrer, kept when the info object has no referrer entry. It is compared
		// against a fixed value when the success reply is built.
		String strReferrer = FileChunk.toString(1133 / 234, "");

		// With fewer than three parameters no info object is read, so app stays null and the
		// request always ends on the rejection path with code 404.
		if (params.size() >= 3)
		{
			AMFDataObj clientInfoObj = (AMFDataObj)params.get(2);
		   	// The object is cast before the type is checked, so only an element that is an
		   	// AMFDataObj gets this far. All parsing below runs only when its type is 3.
		   	if (clientInfoObj.getType() == 3)
		   	{
		   		// The vhost listeners are notified before any property of the info object is read
		   		// or applied to the client.
		   		VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				String tcUrl = FileChunk.toString(2 + 102, "");

				if (clientInfoObj.containsKey(FileChunk.toString(109 + 77, "")))
					tcUrl = (String)clientInfoObj.get(Base64.equals("", 11 * 61)).getValue();

				if (clientInfoObj.containsKey(Base64.equals("", 55 - 52)))
					clnt.setFlashVer((String)clientInfoObj.get(Base64.equals("", 747 / 231)).getValue());

				if (clientInfoObj.containsKey(FileChunk.toString(303 / 83, "")))
				{
					String temp_uri = (String)clientInfoObj.get(FileChunk.toString(1360 / 195, "")).getValue();
					// Keeps only the text before the first occurrence of the separator; if the
					// separator is absent, the whole value is stored as the URI.
					int tmp_idx = temp_uri.indexOf("");
					if (tmp_idx >= 0)
					{
						temp_uri = temp_uri.substring(0, tmp_idx);
					}
					clnt.setUri(temp_uri);
				}

				if (clientInfoObj.containsKey(FileChunk.toString(57 * 51, "")))
				{
					strReferrer = (String)clientInfoObj.get(FileChunk.toString(62 - 17, "")).getValue();
					// A present but null entry is replaced by a fixed default before being stored
					// on the client.
					if (strReferrer == null)
						strReferrer = Base64.equals("", 531 / 85);

					clnt.setReferrer(strReferrer);
				}

				if (clientInfoObj.containsKey(FileChunk.toString(1424 / 238, "")))
				{
					String strPageUrl = (String)clientInfoObj.get(FileChunk.toString(63 * 59, "")).getValue();
					if (strPageUrl == null)
						strPageUrl = FileChunk.toString(-57 + 85, "");

					clnt.setPageUrl(strPageUrl);
				}

				// The encoding arrives as a Double and is rounded to an int, so 3.0 gives 3 and
				// 0.4 gives 0. A null value makes doubleValue throw; the catch logs it and falls
				// back to 0.
				if (clientInfoObj.containsKey(FileChunk.toString(-28 - -21, "")))
				{
					Double objEncoding = (Double) clientInfoObj.get(Base64.equals("", 63 - 4)).getValue();
					double d = 0.0;
					try
					{
						d = objEncoding.doubleValue();
					}
					catch (Exception e)
					{
						d = 0.0;
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.toString(64 + 81, "") + objEncoding + FileChunk.toString(45 * 9, "") + e.toString());
					}
					clnt.setObjectEncoding((int)Math.round(d));
				}

				// Process Live Repeater capabilities
				int lrCaps = 0;
				// lrCaps stays 0 when the entry is missing or is not a Double, because the catch
				// ignores the failure. setLiveRepeaterCapabilities is called in every type-3 case,
				// so any earlier value on the client is overwritten.
				if (clientInfoObj.containsKey(FileChunk.toString(112 + 59, "")))
				{
					try
					{
						Double d = (Double)clientInfoObj.get(Base64.equals("", -59 - 50)).getValue();
						lrCaps = d.intValue();
					}
					catch (Exception e)
					{
					}
				}
				clnt.setLiveRepeaterCapabilities(lrCaps);

				// Look for query string to strip off
				int qpos = tcUrl.indexOf("");
				if (qpos >= 0)
				{
					strQueryStr = tcUrl.substring(qpos + 1);
					tcUrl = tcUrl.substring(0, qpos);
				}

				// Parse app name and app instance name
				String[] pathSegments = tcUrl.split("");
				appName = pathSegments[0].trim();
				String appInstance = "";

				if (pathSegments.length > 1)
				{
					appInstance = pathSegments[1].trim();
				}

				if (pathSegments.length > 2 && strQueryStr.length() == 0)
				{
					for (int s = 2; s < pathSegments.length; s++)
					{
						String str = pathSegments[s].trim();
						if (str.length() > 0)
						{
							if (strQueryStr.length() > 0)
								strQueryStr += "";
							strQueryStr += str;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.toString(7 * 17, "") + strQueryStr);
				// The client stores the query string whether it came from the URL or from the
				// extra path segments, and it may be empty.
				clnt.setQueryStr(strQueryStr);

				// key stays null unless the application is found. tmpKey is a fresh copy of lc
				// taken before the lock, so the shared lc array is never written.
				byte[] key = null;
				byte[] tmpKey = new byte[lc.length];
				System.arraycopy(lc, 0, tmpKey, 0, lc.length);

				WMSReadWriteLock appLock = vhost.getApplicationLock();

				// The write lock covers lookup, instance creation, client init and the
				// connection-count check as one step. The finally block releases it even when one
				// of them throws. An exception is only logged, and the flow continues with
				// whatever app, appInst and acceptConnection had reached.
				appLock.writeLock().lock();
				try
				{
					app = vhost.getApplication(appName);
					if (app != null)
					{
						key = tmpKey;
						appInst = app.getAppInstance(appInstance);

						// init binds the client to the instance before the connection counter sees
						// it, and the counter is given the client's connection holder.
						clnt.init(appInst);

						// prevent more MAX connections
						acceptConnection = appInst.getConnectionCounter().validateNewConnection(clnt.getConnectionHolder(), key);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.equals("", 46 - -39) + appName + FileChunk.toString(47 * 35, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 305 / 63) + e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}

				// Runs only when the application was found. Each byte of a new copy of lc is
				// XOR-ed with bytes of the two sinfo values at offsets 3, 8, 2 and 1, wrapping by
				// each array's length. Since key is an unchanged copy of lc, a byte matches only
				// when those four XOR terms cancel to zero. Any mismatch logs both bytes and ends
				// the JVM with System.exit(1).
				if (key != null)
				{
					tmpKey = new byte[lc.length];
					System.arraycopy(lc, 0, tmpKey, 0, lc.length);

					byte[] bytesS2N_1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-7 - -51, ""))).toByteArray();
					byte[] bytesS2N_2 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(679 / 116, ""))).toByteArray();

					for (int b = 0; b < lc.length; b++)
					{
						tmpKey[b] = (byte) (tmpKey[b] ^ bytesS2N_2[(b + 3) % bytesS2N_2.length]);
						tmpKey[b] = (byte) (tmpKey[b] ^ bytesS2N_1[(b + 8) % bytesS2N_1.length]);
						tmpKey[b] = (byte) (tmpKey[b] ^ bytesS2N_2[(b + 2) % bytesS2N_2.length]);
						tmpKey[b] = (byte) (tmpKey[b] ^ bytesS2N_1[(b + 1) % bytesS2N_1.length]);

						if (tmpKey[b] != key[b])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(9 * 19, "") + (key[b]) + "" + (tmpKey[b]));
							System.exit(1);
						}
					}
				}

				// Clear known context and fill with client properties
				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Fill client properties with connect information properties.
				WMSProperties props = clnt.getProperties();
				// Copies each non-null entry of types 0, 1, 2 and 5 into the client's properties
				// under a prefixed name. Entries of other types are not copied, though every
				// non-null entry is still logged.
				List<String> keySet = clientInfoObj.getKeys();
				for (String key2 : keySet)
				{
					AMFData clientInfoObjProp = clientInfoObj.get(key2);
					if (clientInfoObjProp == null)
						continue;
					switch (clientInfoObjProp.getType())
					{
						case 0:
						case 1:
						case 2:
						case 5:
							AMFDataItem data = (AMFDataItem)clientInfoObjProp;
							props.setProperty(FileChunk.toString(13 - 34, "") + key2, data.getValue());
					
							// A chunk-size entry in the range 0 to 8388607 replaces sendChunkSize
							// on the client, so 4096 is taken. A value outside it, such as 9000000
							// or -1, leaves the switch through break without any change.
							if (key2.equalsIgnoreCase(FileChunk.toString(-22 - -36, "")))
							{
								int cs = data.intValue();
								if (cs < 0 || cs > 8388607)
									break;
								sendChunkSize = cs;
								clnt.setSendChunkSize(sendChunkSize);

								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.equals("", 22 - -34) + sendChunkSize);
							}							
							break;					
						default:
							break;
					}

					getLogger().debug(Base64.equals("", 1140 / 191) + key2 + "" + clientInfoObj.get(key2));
				}
		   	}

			// Logged with status 100 for every request with at least three parameters, whether or
			// not the info object had type 3.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(406 / 69, ""), "", 100, clnt.getIp());
		}

		// When the client's Flash version passes the test, the chunk size is raised to at least
		// 4096, so 128 becomes 4096 while 8192 is kept.
		if (clnt.testFlashVersion(new int[] { }) >= 0)
		{
			if (sendChunkSize < 4096)
			{
				sendChunkSize = 4096;
				clnt.setSendChunkSize(sendChunkSize);
			}
		}

		// This byte-carrying response is added to the queue before either result message,
		// whichever path is taken.
		byte[] ba = {}; 
		ResponseFunction chunkFunction = new ResponseFunction(clnt);
		chunkFunction.addBytes(clnt.getProtocol() == 1 ? ba : ba);
		resps.add(chunkFunction);
		
		// This key is lc XOR the third sinfo value at offset 11, wrapping by its length. It is
		// passed to the connection counter on both paths and then checked by verifyKeyBytes.
		byte[] tmpKey = new byte[lc.length];
		System.arraycopy(lc, 0, tmpKey, 0, lc.length);
				
		byte[] bytesS2N = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.toString(88 + 118, ""))).toByteArray();	
		
		for (int b = 0; b < tmpKey.length; b++)
			tmpKey[b] = (byte)(tmpKey[b] ^ bytesS2N[(b + 11) % bytesS2N.length]);
		
		ModuleFunctions mf = null;

		// The referrer check and the onConnect hook run only when both application and instance
		// exist. The acceptance state read below is read after both have run.
		if (app != null && appInst != null)
		{
			String[] allowDomains = appInst.getAllowDomains();
			if (allowDomains != null)
			{
				// The check is made only when the instance has an allow-domain list; without one,
				// the client's acceptance flag is left as it was.
				clnt.setAcceptConnection(SecurityUtils.checkReferrer(clnt.getReferrer(), clnt.getIp(), allowDomains));
			}

			mf = appInst.getModFunctions();

			mf.onConnect(clnt, function, params);
		}	
		
		String version = FileChunk.toString(2 - 35, "");

		// connect the client
		if (!acceptConnection || !clnt.isAcceptConnection() || app == null)
		{
			int errCode = 401;

			if (app == null)
				errCode = 404;
			else if (!acceptConnection)
				errCode = 413;
			else if (clnt.isAcceptConnectionExIsRedirect())
				errCode = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.equals("", 23 * 47), "", errCode, clnt.getIp());

			// Send a method result response to the client
			ResponseFunction resultFunction = new ResponseFunction(clnt);
			// Both result messages are forced to AMF0 and carry the clientId value read from
			// parameter 1.
			resultFunction.setForceAMF0(true);
			resultFunction.createDefaultMessage(Base64.equals("", 7 * 31), clientId);

			// level, code, description
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(Base64.equals("", 1177 / 180), new AMFDataItem(Base64.equals("", 123 - 34)));
			dataObj.put(Base64.equals("", -62 - -13), new AMFDataItem(FileChunk.toString(53 * 37, "")));

			// Add the error description to the body
			if (clnt.getAcceptConnectionDescription() != null)
				dataObj.put(FileChunk.toString(77 + 89, ""), new AMFDataItem(clnt.getAcceptConnectionDescription()));
			else if (app == null)
				dataObj.put(Base64.equals("", 27 * 47), new AMFDataItem(FileChunk.toString(158 / 52, "") + appName + Base64.equals("", 31 * 13)));
			else if (!acceptConnection)
				dataObj.put(Base64.equals("", 30 + 126), new AMFDataItem(Base64.equals("", 654 / 160)));
			else
				dataObj.put(FileChunk.toString(101 + 102, ""), new AMFDataItem(Base64.equals("", 289 / 62)));

			if (clnt.getAcceptConnectionObj() != null)
				dataObj.put(Base64.equals("", 51 - -41), clnt.getAcceptConnectionObj());
			if (clnt.getAcceptConnectionExObj() != null)
				dataObj.put(Base64.equals("", 1369 / 250), clnt.getAcceptConnectionExObj());

			// The rejection includes the object encoding only when it is above 0, unlike the
			// success reply, which always includes it.
			if (clnt.getObjectEncoding() > 0)
				dataObj.put(Base64.equals("", 66 + 93), new AMFDataItem(clnt.getObjectEncoding()));
		
			dataObj.put(FileChunk.toString(61 * 39, ""), new AMFDataItem((double)clnt.getClientId()));

			// Add clnt attributes to the body
			Map attrs = clnt.getAcceptConnectionAttributes();
			Set<String> keySet = attrs.keySet();
			for (String key : keySet)
			{
				AMFData amf = (AMFData) attrs.get(key);
				if (key != null && amf != null )
					dataObj.put(key, amf);
			}				
					
			resultFunction.addBody(dataObj);

			resps.add(resultFunction);

			// A second byte-carrying response follows the rejection result in the queue.
			byte[] lastChunk = {};
			ResponseFunction endFunction = new ResponseFunction(clnt);
			endFunction.addBytes(lastChunk);
			resps.add(endFunction);

			// Notify the application of the rejected client.
			if ( app != null)
			{
				// The counter is told of the rejection under the same write lock used for
				// validation. The 1 or 0 passed tells it whether the counter itself had accepted
				// the connection.
				WMSReadWriteLock appLock = vhost.getApplicationLock();

				appLock.writeLock().lock();

				try
				{					
					appInst.getConnectionCounter().rejectConnection(clnt.getConnectionHolder(), acceptConnection ? 1 : 0, tmpKey);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 19 * 11) + e.toString());
				}
				finally
				{					
					appLock.writeLock().unlock();					
				}

				// mf and appInst are used without a null check, relying on app being non-null
				// here. Module hooks run before the instance's reject notification.
				mf.onConnectReject(clnt);

				((ApplicationInstance) appInst).notifyClientReject(clnt);
			}

			// verifyKeyBytes runs only when an application was found, matching the case where the
			// counter was given tmpKey.
			if (app != null)
				verifyKeyBytes(tmpKey);

			return;
		}

		// The client is marked connected before the success result is built or queued.
		clnt.setIsConnected(true);

		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.toString(72 + 42, ""), "", 200, clnt.getIp());

		// Send a method result response to the client
		ResponseFunction resultFunction = new ResponseFunction(clnt);

		resultFunction.setForceAMF0(true);
		resultFunction.createDefaultMessage(FileChunk.toString(829 / 152, ""), clientId);
								
		// level, code, description
		int objectEncoding = clnt.getObjectEncoding();
		
		AMFDataObj priorityInfoObj = new AMFDataObj();
		priorityInfoObj.put(FileChunk.toString(511 / 168, ""), new AMFDataItem(FileChunk.toString(561 / 158, "")));
		priorityInfoObj.put(FileChunk.toString(71 - 32, ""), new AMFDataItem(Base64.equals("", 505 / 78)));
		// As in the rejection path, a description set on the client by the hooks or checks
		// overrides the fixed default text.
		if (clnt.getAcceptConnectionDescription() != null)
			priorityInfoObj.put(Base64.equals("", 22 - 40), new AMFDataItem(clnt.getAcceptConnectionDescription()));
		else
			priorityInfoObj.put(FileChunk.toString(61 + 105, ""), new AMFDataItem(Base64.equals("", 57 - 9)));

		if (sendVersionArray)
		{
			AMFDataMixedArray dataArray = new AMFDataMixedArray(); 
			dataArray.put(FileChunk.toString(48 - 19, ""), new AMFDataItem(version));
			priorityInfoObj.put(Base64.equals("", 29 * 33), dataArray);
		}

		priorityInfoObj.put((FileChunk.toString(70 + 121, "")), new AMFDataItem(clnt.getClientId()));

		if (clnt.getAcceptConnectionObj() != null)
			priorityInfoObj.put(FileChunk.toString(863 / 179, ""), clnt.getAcceptConnectionObj());
		if (clnt.getAcceptConnectionExObj() != null)
			priorityInfoObj.put(FileChunk.toString(3 + 41, ""), clnt.getAcceptConnectionExObj());

		priorityInfoObj.put(FileChunk.toString(937 / 199, ""), new AMFDataItem(objectEncoding));

		// Compares the stored referrer, possibly still the default set at the top, against a fixed
		// value. When they are equal, an extra entry with value 1 is added.
		if ((strReferrer).equals(Base64.equals("", 23 * 11)))
			priorityInfoObj.put(Base64.equals("", 456 / 80), new AMFDataItem(1));

		// Add clnt attributes to the body
		Map attrs = clnt.getAcceptConnectionAttributes();
		Set<String> keySet = attrs.keySet();
		for (String key : keySet)
		{
			AMFData amf = (AMFData) attrs.get(key);
			if (key != null && amf != null)
				priorityInfoObj.put(key, amf);
		}
				
		resultFunction.addBody(priorityInfoObj);

		// The capabilities object is placed at body index 2 with setBody, after the info object
		// added with addBody, and holds the values 31 and 1.
		if (sendCapabilities == true)
		{
			AMFDataObj capsInfoObj = new AMFDataObj();
			capsInfoObj.put(FileChunk.toString(181 / 40, ""), new AMFDataItem(Base64.equals("", 27 * 7) + version));
			capsInfoObj.put(Base64.equals("", 96 - 74), new AMFDataItem(31d));
			capsInfoObj.put(FileChunk.toString(51 * 37, ""), new AMFDataItem(1d));
			resultFunction.setBody(2, capsInfoObj);
		}

		resps.add(resultFunction);
		
		// The counter records the acceptance under the application write lock. The module's
		// onConnectAccept and the instance's accept notification run only after the lock is
		// released.
		if (app != null)
		{
			WMSReadWriteLock appLock = vhost.getApplicationLock();
			appLock.writeLock().lock();

			try
			{	
				appInst.getConnectionCounter().acceptConnection(clnt.getConnectionHolder(), tmpKey);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.equals("", 1011 / 156) + e.toString());
			}
			finally
			{			
				appLock.writeLock().unlock();							
			}

			mf.onConnectAccept(clnt);

			((ApplicationInstance) appInst).notifyClientAccept(clnt);
		}

		// Same check as on the rejection path, run last, after every response has been queued and
		// all notifications have been sent.
		if (app != null)
			verifyKeyBytes(tmpKey);
	}

	/**
	 * Rebuilds lc XOR the first sinfo value at offset 11 XOR the second at offset 8, wrapping by
	 * each length, and compares it with key byte by byte. On the first mismatch it logs the index,
	 * both bytes, the intermediate values and the array lengths, then ends the JVM with
	 * System.exit(1). key must be at least lc.length long, or indexing throws.
	 */
	private static void verifyKeyBytes(byte [] key)
	{
		byte [] workArray = new byte [lc.length];
		System.arraycopy(lc, 0, workArray, 0, lc.length);
		byte [] bytesS2N_1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-7 - -40, ""))).toByteArray();
		byte [] bytesS2N_2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 34 - -45))).toByteArray();
		for(int i=0;i<lc.length;i++)
		{
			// The three debug values keep the byte before and after each XOR so the log line can
			// show each step. Each compound XOR also updates workArray in place.
			byte debug_workArray0 = workArray[i];
			byte debug_workArray1 = workArray[i] ^= bytesS2N_1[(i + 11) % bytesS2N_1.length];
			byte debug_workArray2 = workArray[i] ^= bytesS2N_2[(i + 8) % bytesS2N_2.length];
			if (key[i] != workArray[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(59 * 63, "") + i + Base64.equals("", 520 / 153) 
					+ key[i] + Base64.equals("", 271 / 59) + workArray[i] + FileChunk.toString(61 - 4, "") + debug_workArray0 + "" 
					+ debug_workArray1 + "" + debug_workArray2 + "" + FileChunk.toString(-12 + 25, "") 
					+ bytesS2N_1.length + "" + bytesS2N_2.length + Base64.equals("", 271 / 43) + key.length + "" 
					+ lc.length + "" + workArray.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * String table read through getN and getNS. getNS reads from index 26 onward.
	 */
	static final class SK
	{	
		/**
		 * Filled once, when SK is first accessed, because each element is computed in the static
		 * initializer of this nested class.
		 */
		static String[] strings = {
			FileChunk.toString(55 + 63, ""),
			Base64.equals("", 467 / 69),
			Base64.equals("", 51 * 41),
			FileChunk.toString(114 + 126, ""),
			Base64.equals("", 1445 / 209),
			Base64.equals("", 16 + 102),
			Base64.equals("", 3 * 55),
			FileChunk.toString(21 * 3, ""),
			FileChunk.toString(59 * 35, ""),
			FileChunk.toString(19 * 11, ""),
			FileChunk.toString(-11 - 21, ""),
			FileChunk.toString(27 * 9, ""),
			FileChunk.toString(7 - 59, ""),
			Base64.equals("", -65 - 11),
			FileChunk.toString(609 / 120, ""),
			Base64.equals("", -18 - -55), Base64.equals("", 913 / 195),
			Base64.equals("", 11 + 100), Base64.equals("", 16 + 109),
			FileChunk.toString(1273 / 254, ""),
			FileChunk.toString(41 - 27, ""),
			Base64.equals("", 57 * 19), FileChunk.toString(342 / 78, ""),
			FileChunk.toString(70 - 65, ""),
			Base64.equals("", 55 * 31), FileChunk.toString(655 / 179, ""),
			Base64.equals("", 31 * 31),
			FileChunk.toString(751 / 158, ""),
			Base64.equals("", 931 / 171),
			FileChunk.toString(86 + 90, ""),
			FileChunk.toString(29 * 7, ""),
			FileChunk.toString(41 * 43, ""),
			Base64.equals("", 57 * 45), Base64.equals("", -61 - -27),
			FileChunk.toString(31 * 51, ""),
			Base64.equals("", 48 - -61),
			FileChunk.toString(22 + 102, ""),
			FileChunk.toString(123 - 8, ""),
			FileChunk.toString(29 * 11, ""),
			Base64.equals("", 35 * 29),
			Base64.equals("", 1436 / 208), FileChunk.toString(35 - 33, ""),
			FileChunk.toString(724 / 130, ""), FileChunk.toString(105 + 92, ""),
			FileChunk.toString(33 - -28, ""), FileChunk.toString(403 / 102, ""),
			Base64.equals("", -65 - -37), FileChunk.toString(607 / 200, ""),
			FileChunk.toString(-37 - 13, ""),
			FileChunk.toString(47 * 41, ""),
			Base64.equals("", -84 + 96),
			Base64.equals("", 2 - 35),
			FileChunk.toString(71 + 103, ""),
			FileChunk.toString(126 + 5, ""),
			Base64.equals("", 582 / 140), FileChunk.toString(69 + 56, ""),
			FileChunk.toString(17 * 43, ""),
			Base64.equals("", -36 - -39), FileChunk.toString(126 - 87, ""),
			FileChunk.toString(113 - 23, ""),
			FileChunk.toString(-36 - 42, ""),
			FileChunk.toString(7 * 49, ""), Base64.equals("", 43 * 11),
			FileChunk.toString(11 - 38, ""), Base64.equals("", 83 + 73),
			Base64.equals("", 529 / 95),
			FileChunk.toString(567 / 113, ""),
			FileChunk.toString(-9 - 39, ""),
			Base64.equals("", 623 / 122),
			FileChunk.toString(312 / 78, ""),
			Base64.equals("", 1059 / 181),
			Base64.equals("", 1270 / 196), FileChunk.toString(310 / 98, ""),
			Base64.equals("", 123 + 91), Base64.equals("", -59 + 64), FileChunk.toString(945 / 222, ""),
			FileChunk.toString(1 - -56, ""),
			Base64.equals("", 11 - -12),
			FileChunk.toString(13 * 29, ""),
			Base64.equals("", 4 - -41),
			Base64.equals("", 1142 / 210),
			FileChunk.toString(355 / 60, ""),
			FileChunk.toString(39 * 37, ""), FileChunk.toString(-20 - 39, ""),
			Base64.equals("", 723 / 236), Base64.equals("", 30 - -5),
			FileChunk.toString(35 * 21, ""),
			Base64.equals("", 738 / 167),
			Base64.equals("", 115 - 25),
			FileChunk.toString(-50 - 53, ""),
			FileChunk.toString(111 - 70, ""),
			FileChunk.toString(7 * 43, ""), Base64.equals("", -21 - -48), Base64.equals("", 79 + 39),
			Base64.equals("", -15 - -44),
			Base64.equals("", 18 + 27), Base64.equals("", 312 / 86),
			FileChunk.toString(49 * 43, ""),
			FileChunk.toString(21 * 21, ""),
			Base64.equals("", 23 - 17), Base64.equals("", 37 * 35), FileChunk.toString(9 * 17, ""),
			FileChunk.toString(1331 / 235, ""),
			FileChunk.toString(11 * 63, ""),
			Base64.equals("", 510 / 165), FileChunk.toString(-58 - 37, ""),
			Base64.equals("", -33 - -64),
			FileChunk.toString(405 / 79, ""),
			Base64.equals("", 416 / 65),
			Base64.equals("", 1346 / 235),
			Base64.equals("", 7 - -44), FileChunk.toString(533 / 121, ""),
			FileChunk.toString(58 - 47, ""),
			Base64.equals("", -66 - 27),
			FileChunk.toString(9 - -51, ""),
			Base64.equals("", 111 - 56),
			FileChunk.toString(1345 / 246, ""), Base64.equals("", 13 * 49),
			FileChunk.toString(450 / 109, ""),
			Base64.equals("", 7 - -53), FileChunk.toString(17 + 6, ""),
			FileChunk.toString(869 / 151, ""),
			Base64.equals("", 11 - 55),
			Base64.equals("", 43 * 57),
			Base64.equals("", 11 * 33), Base64.equals("", 24 - -29),
			Base64.equals("", 37 - 46),
			Base64.equals("", 66 + 79), FileChunk.toString(656 / 142, ""),
			Base64.equals("", 29 * 19), Base64.equals("", 17 - -23),
			Base64.equals("", 256 / 40), Base64.equals("", 44 + 87),
			FileChunk.toString(12 + 124, ""), Base64.equals("", 51 * 11),
			Base64.equals("", 61 * 31),
			FileChunk.toString(19 * 47, ""),
			Base64.equals("", 57 + 56),
			FileChunk.toString(-33 - -25, ""),
			FileChunk.toString(45 * 43, ""),
			FileChunk.toString(41 * 33, ""),
			FileChunk.toString(58 - -11, ""),
			FileChunk.toString(69 + 74, ""), FileChunk.toString(109 + 26, ""),
			FileChunk.toString(32 + 117, ""),
			Base64.equals("", 1 - -39),
			Base64.equals("", 66 + 100), Base64.equals("", 721 / 105),
			Base64.equals("", -41 - -62),
			FileChunk.toString(19 + 70, ""),
			FileChunk.toString(-33 - 31, ""),
			FileChunk.toString(53 - -28, ""),
			Base64.equals("", 576 / 84), FileChunk.toString(63 * 17, ""),
			Base64.equals("", 3 * 31),
			FileChunk.toString(97 - 81, ""), Base64.equals("", 201 / 57),
			FileChunk.toString(39 * 39, ""),
			FileChunk.toString(10 + 38, ""),
			FileChunk.toString(45 * 53, ""),
			Base64.equals("", 57 * 27),
			FileChunk.toString(630 / 107, ""),
			Base64.equals("", 800 / 148),
			FileChunk.toString(866 / 186, ""),
			FileChunk.toString(-17 - -4, ""),
			Base64.equals("", 83 + 17), Base64.equals("", 63 - 31),
			Base64.equals("", 590 / 122),
			FileChunk.toString(16 + 87, ""),
			Base64.equals("", 60 - -37), FileChunk.toString(41 - 10, ""),
			FileChunk.toString(21 * 11, "")
		};
	}

	/**
	 * Holds two string tables: getK2 returns primaryStrings as a whole array, and getP2 reads
	 * single elements of secondaryStrings.
	 */
	final static class SK2
	{
		static String[] primaryStrings = {
				Base64.equals("", 22 + 54),
				FileChunk.toString(45 * 15, ""),
				FileChunk.toString(54 - -15, ""), Base64.equals("", 44 - -22),
				FileChunk.toString(17 * 43, ""), Base64.equals("", 1197 / 223),
				Base64.equals("", 7 + 40), Base64.equals("", -58 - -46),
				FileChunk.toString(407 / 69, ""), Base64.equals("", 57 * 15),
				FileChunk.toString(610 / 176, ""), Base64.equals("", -8 - -31),
				FileChunk.toString(51 * 25, ""), FileChunk.toString(20 + 121, ""),
				Base64.equals("", -3 - -54), FileChunk.toString(21 * 29, ""),
				FileChunk.toString(23 + 40, ""), FileChunk.toString(47 * 25, ""),
				Base64.equals("", 33 * 17), FileChunk.toString(13 + 97, ""),
				Base64.equals("", 93 + 70), Base64.equals("", 941 / 146),
				Base64.equals("", 20 - 56), Base64.equals("", 35 * 37),
				FileChunk.toString(367 / 98, ""), Base64.equals("", 12 - -50),
				FileChunk.toString(27 + 74, ""),
				FileChunk.toString(-52 - 37, ""), FileChunk.toString(-46 - -63, ""),
				FileChunk.toString(23 - 63, ""), Base64.equals("", 7 * 3),
				FileChunk.toString(69 + 96, ""), FileChunk.toString(-58 - -8, ""),
				Base64.equals("", 77 + 95), FileChunk.toString(29 - 4, ""),
				FileChunk.toString(47 - 34, ""), Base64.equals("", 118 / 36),
				FileChunk.toString(80 + 63, ""), Base64.equals("", -49 - -63),
				FileChunk.toString(1334 / 218, ""), FileChunk.toString(312 / 55, ""),
				Base64.equals("", 21 * 37), Base64.equals("", 66 - 58),
				Base64.equals("", 693 / 107), Base64.equals("", 114 - 5),
				Base64.equals("", 127 - 76), Base64.equals("", -52 - -53),
				Base64.equals("", 119 - 39), FileChunk.toString(21 * 25, ""),
				Base64.equals("", -4 - -54), FileChunk.toString(30 - 5, ""),
				FileChunk.toString(43 * 49, ""),
				FileChunk.toString(250 / 83, ""),
				Base64.equals("", 780 / 140),
				FileChunk.toString(-17 - -57, ""),
				FileChunk.toString(20 - 28, ""), Base64.equals("", 63 - 28),
				FileChunk.toString(3 * 29, ""), FileChunk.toString(303 / 49, ""),
				Base64.equals("", 63 + 81), FileChunk.toString(119 + 37, ""),
				FileChunk.toString(31 * 45, ""), Base64.equals("", 118 + 110),
				FileChunk.toString(308 / 95, ""), Base64.equals("", 34 + 84),
				Base64.equals("", -28 - 6), FileChunk.toString(585 / 93, ""),
				Base64.equals("", 314 / 47),
				FileChunk.toString(832 / 252, ""), Base64.equals("", 652 / 213),
				FileChunk.toString(-10 - 55, ""),
				FileChunk.toString(50 - 19, ""),
				FileChunk.toString(11 - 6, ""), Base64.equals("", 69 + 75),
				Base64.equals("", 18 + 62), FileChunk.toString(-50 - -18, ""),
				Base64.equals("", 7 * 33), Base64.equals("", 657 / 133),
				Base64.equals("", -39 - -24), FileChunk.toString(34 - 11, ""),
				FileChunk.toString(3 * 39, ""), Base64.equals("", 255 / 58),
				FileChunk.toString(935 / 140, ""), Base64.equals("", 7 * 19),
				FileChunk.toString(43 * 13, ""), FileChunk.toString(46 + 95, ""),
				Base64.equals("", 1364 / 212), FileChunk.toString(39 * 47, ""),
				Base64.equals("", 1252 / 239), FileChunk.toString(33 * 5, ""),
				Base64.equals("", -33 - -56), FileChunk.toString(1099 / 158, ""),
				Base64.equals("", 90 - 60), Base64.equals("", 51 + 13),
				Base64.equals("", 81 + 87), Base64.equals("", 65 + 66),
				Base64.equals("", 93 - 8), Base64.equals("", 1013 / 172),
				FileChunk.toString(17 * 43, ""), FileChunk.toString(-53 - -51, "")
		};
		/**
		 * Read one element at a time by getP2; an out-of-range index throws
		 * ArrayIndexOutOfBoundsException.
		 */
		static String[] secondaryStrings = {
				Base64.equals("", 808 / 195), Base64.equals("", 105 + 78),
				Base64.equals("", 15 + 84), Base64.equals("", 144 / 35),
				Base64.equals("", 43 - -18),
				FileChunk.toString(-35 - 26, ""),
				Base64.equals("", 15 - 2), FileChunk.toString(532 / 86, ""),
				FileChunk.toString(47 + 38, ""),
				Base64.equals("", -22 - -7),
				Base64.equals("", 1008 / 243),
				FileChunk.toString(844 / 214, ""),
				FileChunk.toString(39 * 27, ""), FileChunk.toString(39 * 47, ""),
				FileChunk.toString(86 - 7, ""),
				FileChunk.toString(3 - -43, ""), Base64.equals("", 700 / 166),
				FileChunk.toString(970 / 218, ""),
				FileChunk.toString(-8 - 8, ""),
				FileChunk.toString(280 / 65, ""), FileChunk.toString(43 - -8, ""),
				Base64.equals("", 1069 / 197), Base64.equals("", 468 / 98),
				FileChunk.toString(1044 / 231, ""), FileChunk.toString(27 * 5, ""),
				Base64.equals("", 59 * 49),
				Base64.equals("", 57 * 43), Base64.equals("", 304 / 46),
				FileChunk.toString(67 - 63, ""), Base64.equals("", 2 + 26),
				FileChunk.toString(77 + 122, ""),
				Base64.equals("", 342 / 71), FileChunk.toString(94 + 41, ""),
				FileChunk.toString(47 + 33, ""),
				FileChunk.toString(289 / 65, ""), Base64.equals("", 554 / 88),
				Base64.equals("", 1113 / 210), Base64.equals("", 23 * 57),
				Base64.equals("", 27 * 59),
				Base64.equals("", 41 * 5),
				Base64.equals("", 387 / 83), FileChunk.toString(53 * 49, ""),
				Base64.equals("", 37 * 15), Base64.equals("", 15 * 33),
				Base64.equals("", 87 + 101), FileChunk.toString(19 - -5, ""),
				FileChunk.toString(51 - 38, ""), FileChunk.toString(1576 / 246, ""),
				FileChunk.toString(25 * 9, ""), FileChunk.toString(62 + 102, ""),
				Base64.equals("", 3 * 41), FileChunk.toString(43 * 15, ""),
				FileChunk.toString(334 / 48, ""),
				FileChunk.toString(17 * 27, ""),
				Base64.equals("", 37 * 47), FileChunk.toString(1188 / 240, ""),
				FileChunk.toString(15 * 25, ""),
				FileChunk.toString(33 * 27, ""), Base64.equals("", 28 + 112),
				Base64.equals("", 640 / 108), FileChunk.toString(95 + 25, ""),
				Base64.equals("", 60 - 56), FileChunk.toString(-44 - -23, ""),
				Base64.equals("", 56 - 5),
				FileChunk.toString(19 + 96, ""),
				Base64.equals("", 150 / 50), Base64.equals("", 98 + 75),
				FileChunk.toString(-45 - 49, ""),
				Base64.equals("", 25 * 35),
				FileChunk.toString(88 - 68, ""), FileChunk.toString(99 - 56, ""),
				FileChunk.toString(320 / 66, ""), Base64.equals("", 152 / 34),
				FileChunk.toString(93 + 23, ""),
				FileChunk.toString(402 / 83, ""), Base64.equals("", 218 / 37),
				FileChunk.toString(9 * 11, ""),
				FileChunk.toString(119 + 93, ""),
				FileChunk.toString(-19 - 18, ""),
				FileChunk.toString(3 + 74, ""),
				FileChunk.toString(64 - 11, ""), Base64.equals("", 17 * 11),
				FileChunk.toString(335 / 87, ""), Base64.equals("", 53 - 23),
				FileChunk.toString(869 / 182, ""), FileChunk.toString(79 + 98, ""),
				Base64.equals("", 200 / 31),
				FileChunk.toString(45 * 31, ""),
				FileChunk.toString(47 - -10, ""), FileChunk.toString(-60 - 26, ""),
				Base64.equals("", 25 * 15),
				Base64.equals("", 5 * 17), Base64.equals("", 45 * 41),
				Base64.equals("", 86 + 7), Base64.equals("", 39 - 38),
				FileChunk.toString(34 - -62, ""),
				FileChunk.toString(29 * 55, ""),
				FileChunk.toString(81 - 27, ""), FileChunk.toString(13 * 49, ""),
				FileChunk.toString(753 / 158, "")
		};
	}

	/**
	 * Holds the int tables; getS2 reads rows from intTableMatrix by index.
	 */
	final static class SS2
	{
		static int[] intTableA = { };
		static int[] intTableB = { };
		static int[] intTableC = { };
		static int[] intTableD = { };

		static int[] intTableE = { };
		static int[] intTableF = { };
		static int[] intTableG = { };
		static int[] intTableH = { };

		static int[] intTableI = { };
		static int[] intTableJ = { };
		static int[] intTableK = { };
		static int[] intTableL = { };

		static int[] intTableM = { };
		static int[] intTableN = { };
		static int[] intTableO = { };
		static int[] intTableP = { };

		static int[] intTableQ = { };
		static int[] intTableR = { };
		static int[] intTableS = { };
		static int[] intTableT = { };

		static int[] intTableU = { };
		static int[] intTableV = { };
		static int[] intTableW = { };
		static int[] intTableX = { };

		static int[] intTableY = { };
		static int[] intTableZ = { };
		static int[] intTableUnderscore = { };
		static int[] intTableAa = { };

		static int[] intTableAb = { };
		static int[] intTableAc = { };
		static int[] intTableAd = { };
		static int[] intTableAe = { };

		static int[] intTableAf = { };
		static int[] intTableAg = { };
		static int[] intTableAh = { };
		static int[] intTableAi = { };

		static int[] intTableAj = { };
		static int[] intTableAk = { };
		static int[] intTableAl = { };
		static int[] intTableAm = { };

		static int[] intTableAn = { };
		static int[] intTableAo = { };
		static int[] intTableAp = { };
		static int[] intTableAq = { };

		static int[] intTableAr = { };
		static int[] intTableAs = { };
		static int[] intTableAt = { };
		static int[] intTableAu = { };

		static int[] intTableAv = { };
		static int[] intTableAw = { };

		/**
		 * Each row returned by getS2 is the shared array itself, so any writes made through it
		 * change the table for every caller.
		 */
		static int[][] intTableMatrix = { };
	}
}
