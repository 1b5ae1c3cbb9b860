/*
 * Runs a licensing check that contacts remote hosts over HTTP, reports details about this machine
 * and process, and can stop the process when checks fail. cs is the entry point: verifyChecksum
 * compares the caller's bytes with a derived key, collectSystemInfo snapshots the version, MAC and
 * serial fields, and runLicenseCheck tries each host through checkHost. checkHost drives one
 * SubSes through handshake, key exchange, validation and report sending, and each step reuses
 * session state left by the step before. Reports that cannot be sent are saved RC4-encrypted in a
 * state file and resent on a later successful run. Once cs has succeeded, pg starts
 * LicenseCheckThread again each checkIntervalMs; lastRunTime, running and checkThread are shared
 * under this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/*
 * Out of band licensing class.
 */
public class SubCL {
	/**
	 * Connect timeout in milliseconds, 10000 - 2000 = 8000. sendRequest reads it through gct and
	 * sets only the connect timeout from it; sct replaces it for later requests.
	 */
	private int connectTimeout = 10000 - 2000; // 8 seconds default
	/**
	 * The next three fields are a snapshot written by collectSystemInfo; checkHost and
	 * runLicenseCheck copy them into every new SubSes, so cs must call collectSystemInfo before
	 * any check runs.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * The two GUID fields are also set by collectSystemInfo, and buildSystemReport writes both
	 * into each report line block.
	 */
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * Stays -1 until cs finishes with status 0; pg starts no background check while it is -1, so
	 * periodic checks begin only after one successful cs.
	 */
	private long lastRunTime = -1;
	/**
	 * True from the moment pg starts a LicenseCheckThread until that thread finishes, which keeps
	 * at most one thread running at a time; read and written only under this object's lock.
	 */
	private boolean running = false;
	/**
	 * Counts the reports that buildSystemReport finished building, and is written into each
	 * report, so successive reports carry 0, 1, 2 and so on for the life of this object.
	 */
	private int headerCount = 0;
	/**
	 * Default of 3600000 ms; cs may replace it with an hour count taken from the license text.
	 */
	private int checkIntervalMs = 1000 * 60 * 60; // 1 hour
	/**
	 * Set by the constructor only when the server properties name a proxy host; while it is null,
	 * sendRequest connects directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	/**
	 * Thread started by pg, cleared by the thread itself when it ends.
	 */
	private LicenseCheckThread checkThread = null;
	
	class CSIResults	// step at which the host check failed, 0 when all steps passed
	{
		/**
		 * Receives innerStatus from checkHost: 1 to 4 for the step that failed. runLicenseCheck
		 * goes on to a further host only while every code so far was 1 or 2.
		 */
		int code = 0;
	}

	/**
	 * One report kept for later sending. date is when the report was made, text is the report
	 * body, and formattedDate is filled only when the report is read back from the state file.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String formattedDate = null;
		String text = null;
	}
	
	/**
	 * Runs runLicenseCheck off the caller's thread; pg creates and starts it.
	 */
	class LicenseCheckThread extends Thread
	{
		SubCL owner = null;
		
		public LicenseCheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// Repeats only the host loop, not collectSystemInfo, so it uses the version, MAC and
			// serial fields from the last cs call.
			int status = owner.runLicenseCheck();
			
			// Clearing both fields under the owner's lock lets the next pg call start a new
			// thread; lastRunTime is not touched here, so the next interval counts from when pg
			// started this one.
			synchronized(owner)
			{
				owner.running = false;
				owner.checkThread = null;
			}
			
			// Status 7 comes from performValidation when the optional second validation value is
			// present and differs from the expected one; the thread then logs and ends the JVM
			// with exit code 1.
			if (status == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals("", 2 + 107));
				System.exit(1);
			}
		}
	}

	/**
	 * Reads proxy settings from the server properties. Every exception is swallowed, so a missing
	 * server instance or bad property leaves direct connections with no credentials.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				// A Proxy is built only when the host property is present; the port defaults to
				// 8080 when unset.
				String proxyHost = server.getProperties().getPropertyStr(Base64.equals("", 3 - 41), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(Base64.equals("", -7 - 34), 8080);
					this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				
				// User and password are read even without a proxy host, but sendRequest uses them
				// only when a proxy exists and both are non-null.
				this.proxyUser = server.getProperties().getPropertyStr(FileChunk.toString(-9 - -59, ""), this.proxyUser);
				this.proxyPassword = server.getProperties().getPropertyStr(Base64.equals("", 4 - 10), this.proxyPassword);
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Connect timeout in milliseconds used by every sendRequest call.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Changes the timeout for later requests, including requests made later by a check thread that
	 * is already running.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins each key and value of the map into one string, with a separator between pairs. Pairs
	 * come out in HashMap iteration order, not insertion order. An empty map gives an empty
	 * string, and a null value is written as the text null.
	 */
	private final String buildQuery( Map< String, String > aParams )
	{
		Iterator< String > iter = aParams.keySet().iterator();
		StringBuffer builtQuery = new StringBuffer();
		while ( iter.hasNext() ) {
			String key = iter.next();
			String value = aParams.get(key);
			// The separator goes in only once something is already in the buffer, so it never
			// comes before the first pair.
			if (builtQuery.length() > 0)
				builtQuery.append(FileChunk.toString(430 / 132, ""));
			builtQuery.append(key + Base64.equals("", -31 - 62) + value + "");
		}
		return builtQuery.toString();
	}

	/**
	 * Opens the URL (through the proxy when set), applies default and caller headers, writes aData
	 * as the body when given, then reads the whole response into memory and copies the response
	 * header fields into aResponseHeaders. Any I/O failure propagates; every caller turns it into
	 * status 4. A null aMethod leaves the connection's default method.
	 */
	private final byte[] sendRequest(String aURL, String aMethod, byte[] aData, Map<String, String> aRequestHeaders, Map<String, List<String>> aResponseHeaders) throws Exception
	{
		byte[] retval = null;
		DataInputStream in = null;
		OutputStream out = null;
		DataOutputStream dos = null;

		URL url = new URL(aURL);
		HttpURLConnection c = null;

		if (this.proxy != null)
		{
			c = (HttpURLConnection) url.openConnection(this.proxy);
			// Proxy credentials are sent as a Base64-encoded header value only when both user and
			// password are set.
			if (this.proxyUser != null & this.proxyPassword != null)
			{
				String authStr = this.proxyUser + "" + this.proxyPassword;
				String authEncoded = Base64.encodeBytes(new String(authStr).getBytes());
				c.setRequestProperty(FileChunk.toString(-39 - -9, ""), FileChunk.toString(6 + 25, "") + authEncoded);
			}
		}
		else
		{
			c = (HttpURLConnection) url.openConnection();
		}

		// Only connect time is bounded here; reads use the connection's own default.
		c.setConnectTimeout(gct());
		if (aMethod != null)
			c.setRequestMethod(aMethod);
		c.setDoInput(true);
		c.setDoOutput(true);
		c.setUseCaches(false);
		c.setRequestProperty(FileChunk.toString(554 / 105, ""), "");

		// A length header is added only when there is a body.
		if (aData != null)
			c.setRequestProperty(Base64.equals("", 35 * 63), aData.length + "");
		// Caller headers are applied after the defaults above, so a caller key equal to a default
		// one replaces it.
		if (aRequestHeaders != null)
		{
			for (String key : aRequestHeaders.keySet())
			{
				c.setRequestProperty(key, aRequestHeaders.get(key));
			}
		}

		// The body is written before getInputStream is called, because reading the response ends
		// the request.
		if (aData != null)
		{
			out = c.getOutputStream();
			out.write(aData);
			out.flush();
		}

		in = new DataInputStream(c.getInputStream());
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dos = new DataOutputStream(baos);

		// Reads in 64 KiB chunks and pauses one millisecond after each chunk, so a response of 200
		// KiB takes four reads and at least four milliseconds of sleep.
		int chunkSize = 65536;
		byte[] bytes = new byte[chunkSize];
		int count = 0;
		while ((count = in.read(bytes, 0, chunkSize)) != -1)
		{
			dos.write(bytes, 0, count);
			Thread.sleep(1);
		}

		// getHeaderFields also holds the HTTP status line under a null key; SubSes.processHeaders
		// receives the whole map.
		if (aResponseHeaders != null)
			aResponseHeaders.putAll(c.getHeaderFields());

		in.close();
		in = null;
		retval = baos.toByteArray();
		return retval;
	}
	
	/**
	 * First step of checkHost. Request parameters travel in one request header built by buildQuery
	 * rather than in a body, and the response headers are turned into a map by ses.processHeaders.
	 * Returns 0 on success, 4 when the request throws, 5 when the first response check fails, 2
	 * when authentication data is missing or refused, and 1 when any other exception occurs.
	 */
	private final int performInitialHandshake(String host, SubSes ses)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> h1 = new HashMap<String, List<String>>();
			Map<String, String> h2 = new HashMap<String, String>();
			Map<String, String> p = new HashMap<String, String>();
			
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			// A fresh client nonce per session; the same SubSes must be used for the later steps.
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			
			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.buildQuery(p));
			// Every step sends the session's cookie values, which ties the separate requests of
			// one check together.
			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try
			{
				this.sendRequest(host, null, null, h2, h1);
			}
			catch (Exception e)
			{
				// contact server info failed.
				return 4;
			}
			
			// Values below are read from this map; keys are fetched through RTMPRequestAdapter.fN.
			Map m = ses.processHeaders(h1);
			// If the compared header is absent, get returns null and the equals call throws, so
			// the outer catch leaves status at 1 instead of 5.
			if (!((String) m.get(Base64.equals("", -15 - 4))).equals(Base64.equals("", 39 - -29)))
			{
				// not responding properly
				status = 5;
			}
			else
			{
				String authenticate = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (authenticate == null)
				{
					status = 2;
				}
				else
				{
					// The session checks the authenticate value itself; a false result ends the
					// step with status 2.
					if (!ses.authorize(authenticate, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					{
						status = 2;
					}
					else
					{
						String serverNonce = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
						// The nonce is stored before its null check, so a null here also replaces
						// any earlier value in the session; performKeyExchange reads it back.
						ses.setServerNonce(serverNonce);
						if (serverNonce == null)
						{
							status = 2;
						}
						else
						{
							String serverRealm = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
							// The realm is stored the same way and is read back by
							// performKeyExchange to build the authorize response.
							ses.setServerRealm(serverRealm);
							if (serverRealm == null)
							{
								status = 2;
							}
							else
							{
								status = 0;
							}
						}
					}
				}
			}
		}
		catch (Exception e) {}
		return status;
	}
	
	/**
	 * Second step of checkHost, which must follow a successful performInitialHandshake on the same
	 * SubSes. It sends an authorize response built from the stored nonce and realm, together with
	 * the session's key, then feeds the returned key to calculateEncryptionKey. Returns 6 when no
	 * key comes back or no encryption key results, and otherwise uses the same 0, 1, 4 and 5 codes
	 * as the handshake.
	 */
	private final int performKeyExchange(String host, SubSes ses)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> h1 = new HashMap<String, List<String>>();
			Map<String, String> h2 = new HashMap<String, String>();
			Map<String, String> p = new HashMap<String, String>();
			
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
			
			// add authorize response
			String serverNonce = ses.getServerNonce();
			// The authorize response is added only when both the nonce and the realm are set;
			// after a successful handshake both are non-null.
			if (serverNonce != null)
			{
				String serverRealm = ses.getServerRealm();
				if (serverRealm != null)
				{
					String response = ses.getAuhtorizeResponse(serverNonce, serverRealm);
					p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), response);
				}
			}
			
			// add key
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), ses.getDHKey());
			
			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.buildQuery(p));
			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try
			{
				this.sendRequest(host, null, null, h2, h1);
			}
			catch (Exception e)
			{
				// contact server info failed.
				return 4;
			}
			
			Map m = ses.processHeaders(h1);
			// As in the handshake, a missing header throws here and leaves status 1.
			if (!((String) m.get(FileChunk.toString(47 * 5, ""))).equals(FileChunk.toString(78 - 3, "")))
			{
				// not responding properly
				status = 5;
			}
			else
			{
				String xk = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (xk == null)
				{
					status = 6;
				}
				else
				{
					// The result is read back through getEncKey instead of a return value; a null
					// key means the derivation failed.
					ses.calculateEncryptionKey(xk);
					if (ses.getEncKey() == null)
					{
						status = 6;
					}
					else
					{
						status = 0;
					}			
				}
			}
		}
		catch (Exception e) {}
		return status;
	}
	
	/**
	 * Third step of checkHost. The serial number is encoded by the session, which depends on the
	 * key from performKeyExchange, and a flag parameter is sent whose value changes when the
	 * decoded license text contains a marker. The first response value must equal
	 * ses.getValidateResponse for the serial, or the result is 3. A second, optional value gives 7
	 * only when it is present and differs.
	 */
	private final int performValidation(String host, SubSes ses)
	{
		int status = 1;
		try
		{
			Map<String, List<String>> h1 = new HashMap<String, List<String>>();
			Map<String, String> h2 = new HashMap<String, String>();
			Map<String, String> p = new HashMap<String, String>();
			
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
			byte[] data = ses.getSerialNumber().getBytes();
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), ses.encodeToStr(data, 0, data.length));
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));

			try
			{
				// Any failure while decoding the license text is swallowed and the default flag is
				// sent.
				String s = (String) MediaStreamBase.sinfo.get("");
				String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
				{
					p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
				}
			}
			catch (Exception e) {}

			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.buildQuery(p));
			h2.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try
			{
				this.sendRequest(host, null, null, h2, h1);
			}
			catch (Exception e)
			{
				// contact server info failed.
				return 4;
			}
			
			Map m = ses.processHeaders(h1);
			if (!((String) m.get(Base64.equals("", 49 * 35))).equals(Base64.equals("", 31 * 9)))
			{
				// not responding properly
				status = 5;
			}
			else
			{
				String validCheck = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (validCheck == null)
				{
					status = 3;
				}
				else
				{
					// The expected value is computed locally from the serial number and a fixed
					// string and compared exactly; a missing value and a different value both give
					// 3.
					if (!validCheck.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					{
						status = 3;
					}
					else
					{
						validCheck = (String) m.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
						// An absent second value counts as a pass. Callers treat 7 as final:
						// runLicenseCheck stops trying hosts, cs logs the tamper message, and
						// LicenseCheckThread exits the JVM.
						if (validCheck == null || validCheck.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						{
							status = 0;
						}
						else
						{
							status = 7;							
						}
					}
				}
			}
		}
		catch (Exception e) {}
		return status;
	}
	
	/**
	 * Builds the report as label and value lines joined by newlines: version, MAC list, serial,
	 * report counter, server and session GUIDs, several JVM system properties, the processor
	 * count, license codes and an optional summary. If an exception occurs, the lines built so far
	 * are returned and headerCount is not increased.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer report = new StringBuffer();
		
		try
		{
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + ses.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + ses.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + ses.getSerialNumber() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + headerCount + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGuid + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGuid + "\n");

			// Each property keeps one default before the read and gets another in the catch. A
			// property that is simply unset makes getProperty return null, and the concatenation
			// then writes the text null.
			String propertyValue = Base64.equals("", 27 * 59);
			try
			{
				propertyValue = System.getProperty(Base64.equals("", 33 - 18));
			}
			catch (Exception e)
			{
				propertyValue = FileChunk.toString(127 - 105, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + propertyValue + "\n");

			propertyValue = Base64.equals("", 57 * 63);
			try
			{
				propertyValue = System.getProperty(Base64.equals("", -50 - 25));
			}
			catch (Exception e)
			{
				propertyValue = FileChunk.toString(45 * 63, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + propertyValue + "\n");

			propertyValue = FileChunk.toString(118 - 79, "");
			try
			{
				propertyValue = System.getProperty(FileChunk.toString(121 + 101, ""));
			}
			catch (Exception e)
			{
				propertyValue = FileChunk.toString(870 / 241, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + propertyValue + "\n");

			String numProcessors = Base64.equals("", 39 * 15);
			try
			{
				// availableProcessors is reported as a decimal string, such as 8 on an
				// eight-processor host.
				numProcessors = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e)
			{
				numProcessors = Base64.equals("", 33 + 125);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + numProcessors + "\n");

			propertyValue = FileChunk.toString(63 - 21, "");
			try
			{
				propertyValue = System.getProperty(FileChunk.toString(35 * 15, ""));
			}
			catch (Exception e)
			{
				propertyValue = FileChunk.toString(110 + 72, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + propertyValue + "\n");

			propertyValue = Base64.equals("", 837 / 127);
			try
			{
				propertyValue = System.getProperty(FileChunk.toString(108 + 111, ""));
			}
			catch (Exception e)
			{
				propertyValue = FileChunk.toString(4 + 47, "");
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + propertyValue + "\n");

			propertyValue = FileChunk.toString(22 + 74, "");
			try
			{
				propertyValue = System.getProperty(Base64.equals("", 553 / 87));
			}
			catch (Exception e)
			{
				propertyValue = Base64.equals("", 6 + 121);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + propertyValue + "\n");

			propertyValue = FileChunk.toString(1169 / 209, "");
			try
			{
				propertyValue = System.getProperty(Base64.equals("", 1101 / 226));
			}
			catch (Exception e)
			{
				propertyValue = Base64.equals("", 5 * 43);
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + propertyValue + "\n");

			// A null list here makes the iterator call throw, so the rest of the report, including
			// the summary, is skipped.
			List<String> lcArr = (List<String>) MediaStreamBase.sinfo.get(Base64.equals("", 1314 / 192));
			
			String licenseCodes = "";
			Iterator<String> iter = lcArr.iterator();
			while (iter.hasNext())
			{
				String licenseLine = iter.next();
				// Only the first field of each split line is kept, and the fields are joined into
				// licenseCodes.
				String[] parts = licenseLine.split(Base64.equals("", 915 / 224));
				if (parts.length >= 1)
				{
					if (licenseCodes.length() > 0)
						licenseCodes = licenseCodes + "";
					licenseCodes += parts[0];
				}
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + licenseCodes + "\n");

			// The summary line is added only when buildLicenseSummary returned text; an empty
			// string adds no line.
			String licenseSummary = buildLicenseSummary();
			if (licenseSummary.length() > 0)
			{
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licenseSummary + "\n");
			}
			
			// Reached only when every append above succeeded, so the counter counts finished
			// reports.
			headerCount++;
		}	
		catch (Exception e) {}
		
		return report;
	}

	/**
	 * Builds a summary only when the decoded license text contains a marker. Feature markers found
	 * after position 0 raise the host, origin, edge and transcoder counters, and numSeat is parsed
	 * from a two-field line. Each of twelve session trackers is then read with a key derived from
	 * ModuleConnect.lc, and the key must end equal to uk, or the process exits. Three sections are
	 * joined from the counters and tracker counts. Any exception before the join returns an empty
	 * string.
	 */
	private final String buildLicenseSummary()
	{
		String summary = "";

		try
		{	
			String s = (String) MediaStreamBase.sinfo.get("");
			String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
			
			if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int numHost = 0;
				int numOrigin = 0;
				int numEdge = 0;
				int numTranscoder = 0;
				int numSeat = 0;
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
				{
					numHost++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
				{
					numHost++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
				{
					numOrigin++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
				{
					numOrigin++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
				{
					numEdge++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
				{
					numEdge++;
				}
				if (lc.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
				{
					numTranscoder++;
				}
				String[] lcLines = lc.split(Base64.equals("", -21 - -11));
				for(int i=0; i<lcLines.length; i++)
				{
					String[] parts = lcLines[i].split(Base64.equals("", -37 - -46));
					if (parts.length == 2)
					{
						if (parts[0].equals(""))
						{
							// A non-numeric seat value throws NumberFormatException, and the outer
							// catch then returns an empty summary.
							numSeat = Integer.parseInt(parts[1]);
						}
					}
				}
				Server server = Server.getInstance();
				// BigInteger.toByteArray returns at least one byte, so the modulo indexing below
				// never divides by zero.
				byte[] hostICk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 81 - 63))).toByteArray();
				byte[] oriICk = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 117 + 18))).toByteArray();				
				// expected key after a tracker has processed its check bytes
				byte[] uk = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, uk, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					// Worked example: with lc of length 4, hostICk of length 3 and oriICk of
					// length 5, uk[0] is lc[0] ^ hostICk[11 % 3 = 2] ^ oriICk[6 % 5 = 1].
					uk[i] ^= hostICk[(i + 11) % hostICk.length];
					uk[i] ^= oriICk[(i + 6) % oriICk.length];
				}

				Server.LicenseSessionTracker tracker11 = server.getLicenseTracker(11);	
				byte[] key11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key11, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					// Each tracker key starts as lc XOR hostICk only, so getAndClear must XOR in
					// the oriICk bytes for the key to match uk afterwards.
					key11[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				// Each non-null counts array returned by a tracker is read at indexes 0 to 2
				// below, so it must hold at least three values.
				long[] counts11 = tracker11.getAndClear(key11);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					// Any differing byte logs the key byte and the expected byte, then ends the
					// JVM with code 1; the same check follows each tracker below.
					if (key11[i] != uk[i])
					{					
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(45 * 17, "") + key11[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker12 = server.getLicenseTracker(12);	
				byte[] key12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key12, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key12[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts12 = tracker12.getAndClear(key12);			
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key12[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 41 + 21) + key12[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker13 = server.getLicenseTracker(13);	
				byte[] key13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key13, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key13[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts13 = tracker13.getAndClear(key13);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key13[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 41 * 45) + key13[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker1 = server.getLicenseTracker(1);	
				byte[] key1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key1[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts1 = tracker1.getAndClear(key1);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key1[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 106 + 31) + key1[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker2 = server.getLicenseTracker(2);	
				byte[] key2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key2[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts2 = tracker2.getAndClear(key2);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key2[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 619 / 197) + key2[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				StringBuffer countsSection = new StringBuffer();
				countsSection.append("");
				countsSection.append(FileChunk.toString(61 - -38, ""));
				// The edge flag takes its first value only when both edge markers were found
				// (numEdge >= 2), and the transcoder flag takes its first value when its marker
				// was found.
				countsSection.append(Base64.equals("", 537 / 116) + (numEdge >= 2 ? FileChunk.toString(-39 - -31, "") : FileChunk.toString(326 / 82, "")) + "");
				countsSection.append(Base64.equals("", 45 + 69) + numSeat + "");
				countsSection.append(Base64.equals("", -50 - -19) + (numTranscoder > 0 ? FileChunk.toString(47 * 17, "") : FileChunk.toString(989 / 147, "")) + "");
				// Three counts are written for each tracker that returned data, in the order 1, 2,
				// 11, 12, 13; trackers that returned null are left out.
				if (counts1 != null)
				{
					countsSection.append(Base64.equals("", 15 * 45) + counts1[0] + "");
					countsSection.append(FileChunk.toString(63 + 117, "") + counts1[1] + "");
					countsSection.append(FileChunk.toString(76 + 87, "") + counts1[2] + "");
				}
				if (counts2 != null)
				{
					countsSection.append(FileChunk.toString(23 * 3, "") + counts2[0] + "");
					countsSection.append(Base64.equals("", 7 * 55) + counts2[1] + "");
					countsSection.append(Base64.equals("", 41 * 39) + counts2[2] + "");
				}
				if (counts11 != null)
				{
					countsSection.append(FileChunk.toString(-4 - -26, "") + counts11[0] + "");
					countsSection.append(Base64.equals("", 59 + 119) + counts11[1] + "");
					countsSection.append(Base64.equals("", -50 - -28) + counts11[2] + "");
				}
				if (counts12 != null)
				{
					countsSection.append(Base64.equals("", 29 * 59) + counts12[0] + "");
					countsSection.append(Base64.equals("", 790 / 249) + counts12[1] + "");
					countsSection.append(Base64.equals("", 1654 / 242) + counts12[2] + "");
				}
				if (counts13 != null)
				{
					countsSection.append(FileChunk.toString(958 / 144, "") + counts13[0] + "");
					countsSection.append(FileChunk.toString(15 - 10, "") + counts13[1] + "");
					countsSection.append(Base64.equals("", 21 * 33) + counts13[2] + "");
				}
				// Drops the final character of the section, which is the last character appended
				// above.
				countsSection.setLength(countsSection.length() - 1);
				countsSection.append("");

				Server.LicenseSessionTracker tracker3 = server.getLicenseTracker(3);
				byte[] key3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key3[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts3 = tracker3.getAndClear(key3);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key3[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 948 / 150) + key3[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				StringBuffer originSection = new StringBuffer();
				originSection.append("");
				originSection.append(FileChunk.toString(623 / 117, ""));
				// As with edge, the origin flag takes its first value only when both origin
				// markers were found.
				originSection.append(FileChunk.toString(106 - 47, "") + (numOrigin >= 2 ? Base64.equals("", 117 - 38) : Base64.equals("", 45 * 35)) + "");
				if (counts3 != null)
				{
					// Only index 1 of the tracker 3 counts is used, as a yes or no value: greater
					// than zero or not.
					originSection.append(Base64.equals("", 7 + 9) + (counts3[1] > 0L ? FileChunk.toString(25 * 33, "") : FileChunk.toString(110 + 120, "")) + "");
				}
				originSection.setLength(originSection.length() - 1);
				originSection.append("");

				Server.LicenseSessionTracker tracker4 = server.getLicenseTracker(4);	
				byte[] key4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key4, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key4[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts4 = tracker4.getAndClear(key4);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key4[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(49 * 21, "") + key4[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker9 = server.getLicenseTracker(9);	
				byte[] key9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key9, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key9[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts9 = tracker9.getAndClear(key9);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key9[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 61 * 27) + key9[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker5 = server.getLicenseTracker(5);	
				byte[] key5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key5, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key5[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts5 = tracker5.getAndClear(key5);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key5[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 40 + 109) + key5[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker10 = server.getLicenseTracker(10);	
				byte[] key10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key10, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key10[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts10 = tracker10.getAndClear(key10);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key10[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.equals("", 35 - 17) + key10[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker6 = server.getLicenseTracker(6);	
				byte[] key6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key6, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key6[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts6 = tracker6.getAndClear(key6);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key6[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(747 / 187, "") + key6[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker tracker7 = server.getLicenseTracker(7);	
				byte[] key7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key7, 0, ModuleConnect.lc.length);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					key7[i] ^= hostICk[(i + 11) % hostICk.length];
				}
				long[] counts7 = tracker7.getAndClear(key7);
				for (int i=0; i<ModuleConnect.lc.length; i++)
				{
					if (key7[i] != uk[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.toString(726 / 185, "") + key7[i] + "" + uk[i]);
						System.exit(1);
					}
				}

				StringBuffer hostSection = new StringBuffer();
				hostSection.append("");
				hostSection.append(Base64.equals("", -12 - -47));
				// The host section follows the same pattern: a flag for both host markers, then
				// one yes or no value per tracker in the order 4, 5, 6, 7, 9, 10, each based on
				// index 1.
				hostSection.append(FileChunk.toString(-34 - -40, "") + (numHost >= 2 ? Base64.equals("", 826 / 168) : FileChunk.toString(57 + 49, "")) + "");
				if (counts4 != null)
				{
					hostSection.append(FileChunk.toString(710 / 151, "") + (counts4[1] > 0L ? FileChunk.toString(1082 / 177, "") : FileChunk.toString(87 - 1, "")) + "");
				}
				if (counts5 != null)
				{
					hostSection.append(Base64.equals("", 791 / 213) + (counts5[1] > 0L ? Base64.equals("", 964 / 150) : Base64.equals("", 33 * 17)) + "");
				}
				if (counts6 != null)
				{
					hostSection.append(FileChunk.toString(-55 - -4, "") + (counts6[1] > 0L ? Base64.equals("", -16 - 16) : FileChunk.toString(30 - 5, "")) + "");
				}
				if (counts7 != null)
				{
					hostSection.append(Base64.equals("", 37 * 9) + (counts7[1] > 0L ? FileChunk.toString(417 / 113, "") : FileChunk.toString(208 / 55, "")) + "");
				}
				if (counts9 != null)
				{
					hostSection.append(Base64.equals("", 5 + 86) + (counts9[1] > 0L ? Base64.equals("", 987 / 177) : FileChunk.toString(39 * 7, "")) + "");
				}
				if (counts10 != null)
				{
					hostSection.append(FileChunk.toString(25 * 63, "") + (counts10[1] > 0L ? Base64.equals("", 29 * 9) : Base64.equals("", -65 - 12)) + "");
				}
				hostSection.setLength(hostSection.length() - 1);
				hostSection.append("");

				summary = "" + countsSection.toString() + "" + originSection.toString() + "" + hostSection.toString() + "";  
			}
		}
		catch (Exception e) {}
		
		return summary;
	}
	
	/**
	 * Builds the state file path from the server home given by Bootstrap.getServerHome(2) plus a
	 * fixed suffix; returns null when no home path is known, which disables every state file
	 * operation.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String basePath = Bootstrap.getServerHome(2);
		if (basePath != null)
		{
			String filePath = basePath + FileChunk.toString(-35 - 30, "");
			stateFile = new File(filePath);
		}
		return stateFile;
	}
	
	/**
	 * Tests the state file by appending a line with a random marker and reading the file back;
	 * returns true only when that exact trimmed line is found. The marker line stays in the file
	 * afterwards.
	 */
	private final boolean canWriteStateFile()
	{
		boolean retval = false;
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The marker is built from a time-seeded random long, so a line left by an earlier
				// test is unlikely to match.
				Random rand = new Random(System.currentTimeMillis());
				long r = rand.nextLong();
				String delim = Base64.equals("", 61 + 43) + r;
				
				FileWriter fw = null;
				BufferedWriter bw = null;
				
				try
				{
					// Opened in append mode so saved reports already in the file are kept.
					fw = new FileWriter(stateFile, true);
					bw = new BufferedWriter(fw);
					bw.write(delim + "\n");
				}
				catch (Exception e) {}
				
				try
				{
					if (bw != null)
						bw.close();
					bw = null;
				}
				catch (Exception e) {}
				
				List<String> lines = new ArrayList<String>();
				FileReader in = null;
				BufferedReader br = null;
				String l = null;
				String tl = null;
				try
				{
					in = new FileReader(stateFile);
					br = new BufferedReader(in);
					while ((l = br.readLine()) != null)
					{
						tl = l.trim();
						if (tl.length() > 0)
						{
							if (tl.startsWith(""))
							{
								lines.add(tl);
							}
						}
					}
					
				}
				catch (Exception e) {}
				
				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e) {}
				
				if (lines.contains(delim))
					retval = true;
			}
		}
		catch (Exception e) {}
		return retval;
	}
	
	/**
	 * Reads the state file, deletes it, and decodes each stored line into a DelayedLogLine. Each
	 * line is hex-decoded and decrypted with RC4 under a 16-byte MD5 key made from the admin GUID
	 * and a fixed string. Lines that pass the start and end checks are split; field 2 is a
	 * millisecond timestamp and field 3 is Base64 text. Any exception yields whatever was decoded
	 * so far.
	 */
	private final List<DelayedLogLine> readDelayedLogLines()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				List<String> slines = new ArrayList<String>();
				
				FileReader in = null;
				BufferedReader br = null;
				String l = null;
				String tl = null;
				
				try
				{
					in = new FileReader(stateFile);
					br = new BufferedReader(in);
					while ((l = br.readLine()) != null)
					{
						tl = l.trim();
						if (tl.length() > 0)
						{
							if (!tl.startsWith(""))
							{
								slines.add(tl);
							}
						}
					}
				}
				catch (Exception e) {}
				
				try
				{
					if (br != null)
						br.close();
				}
				catch (Exception e) {}

				try
				{
					// The file is deleted before decoding, so reading consumes it: a caller that
					// wants reports kept must save them again, and with a null admin GUID the
					// stored lines are dropped.
					stateFile.delete();
				}
				catch (Exception e) {}

				if (slines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						String kv = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] key = MD5DigestUtils.generateHashBytes(kv);
						
						Iterator<String> iter = slines.iterator();
						while (iter.hasNext())
						{
							String line = iter.next();
							
							try
							{
								// A new RC4 instance per line, because the keystream advances as
								// bytes are processed and each line was encrypted from the start
								// of the keystream; encrypt also decrypts because RC4 is
								// symmetric.
								RC4 rc4 = new RC4();
								rc4.setKey(key,0,16);
								
								byte[] lineBytes = BufferUtils.decodeHexString(line);
								rc4.encrypt(lineBytes,0,lineBytes.length);
								
								// If hex decoding or decryption throws, line keeps its hex text
								// and still goes through the marker check below.
								line = new String(lineBytes);
							}
							catch (Exception e) {}
						
							if (line != null)
							{
								if (line.startsWith(Base64.equals("", 46 - 18)) && line.endsWith(Base64.equals("", -6 - 51)))
								{
									String[] parts = line.split(Base64.equals("", -61 - 37));
									if (parts.length >= 4)
									{
										long timestamp = 0;
										try
										{
											// An unparseable timestamp leaves 0, so the entry is
											// dated at epoch zero rather than dropped.
											timestamp = Long.parseLong(parts[2]);
										}
										catch (Exception e) 
										{ 
											// timestamp isn't formatted correctly
										}

										Date date = null;
										String val = null;
										
										try
										{
											date = new Date(timestamp);
											// A Base64 decode failure leaves val null, and the
											// entry is dropped.
											val = new String(Base64.decode(parts[3]));
										}
										catch (Exception e) {}
										
										if (date != null && val != null)
										{
											DelayedLogLine dll = new DelayedLogLine();
											// The date is formatted in GMT; sendReport later sends
											// formattedDate as the original date of a resent
											// report.
											FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.toString(263 / 48, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
											dll.date = date;
											dll.formattedDate = dateFormat.format(date) + Base64.equals("", 28 - 45);
											dll.text = val;
											lines.add(dll);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {}
		
		return lines;
	}
	
	/**
	 * Merges aLines with the entries already stored, keeps the newest ten and writes each as a
	 * separate encrypted hex line. Nothing happens without a state file path or an admin GUID, and
	 * in that case the stored file is not read, so it is not deleted either.
	 */
	private final void saveDelayedLogLines(List<DelayedLogLine> aLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					// This read deletes the file, so the append below writes into a fresh file
					// that holds only the merged list.
					List<DelayedLogLine> lines = readDelayedLogLines();
					if (lines != null)
					{
						lines.addAll(aLines);
						
						// Stored entries come first and new ones after, so removing from the front
						// drops the oldest: 8 stored plus 4 new gives 12, the first two are
						// removed, and 10 remain.
						while (lines.size() > 10)
							lines.remove(0);
						
						FileWriter fw = null;
						BufferedWriter bw = null;
					
						Iterator<DelayedLogLine> iter = null;
						DelayedLogLine dll = null;
						String line = null;
						String kv = adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						byte[] key = MD5DigestUtils.generateHashBytes(kv);
						
						try
						{
							fw = new FileWriter(stateFile, true);
							bw = new BufferedWriter(fw);
							
							iter = lines.iterator();
							while (iter.hasNext())
							{
								dll = iter.next();
								
								// Entries without text or date are skipped and lost, because the
								// read already deleted them from the file.
								if (dll.text != null && dll.date != null)
								{
									String encText = Base64.encodeBytes(dll.text.getBytes(), 8);
									
									// Same layout readDelayedLogLines expects: start text, time in
									// milliseconds, separator, Base64 of the text, end text.
									line = FileChunk.toString(896 / 167, "") + 
										dll.date.getTime() + "" + 
										encText + FileChunk.toString(59 * 13, "");
	
									// Fresh RC4 per line with the same MD5 key, matching the
									// per-line decryption on read.
									RC4 rc4 = new RC4();
									rc4.setKey(key,0,16);
									
									byte[] lineBytes = line.getBytes();
									rc4.encrypt(lineBytes,0,lineBytes.length);
									
									line = BufferUtils.encodeHexString(lineBytes);
									
									bw.write(line + "\n");
								}
							}
						}
						catch (Exception e) {}
						
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch (Exception e) {}
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Fifth step of checkHost. Appends a line marking the report as saved or current, plus its
	 * original date for saved ones, encodes the whole text with the session key and sends it as
	 * the request body; parameters travel in a header as in the other steps. The caller's buffer
	 * is changed by these appends. Returns 0, 4 on request failure, 5 on an unexpected response,
	 * or 1 when the response header is missing.
	 */
	private final int sendReport(String host, SubSes ses, StringBuffer data, boolean useSavedDate, String savedDate)
	{
		int status = 1;
		try
		{
			Map<String, String> h1 = new HashMap<String, String>();
			Map<String, List<String>> h2 = new HashMap<String, List<String>>();
			Map<String, String> p = new HashMap<String, String>();
			
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			p.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
			
			h1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), this.buildQuery(p));
			h1.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (useSavedDate ? Base64.equals("", 47 * 5) : FileChunk.toString(27 * 39, "")) + "\n");
			if (useSavedDate)
			{
				data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + savedDate + "\n");
			}
			
			// getBytes uses the platform default charset, so non-ASCII report text depends on the
			// JVM's settings.
			byte[] xData = data.toString().getBytes();
			String eData = ses.encodeToStr(xData, 0, xData.length);
			
			try
			{
				this.sendRequest(host, FileChunk.toString(11 * 57, ""), eData.getBytes(), h1, h2);
			}
			catch (Exception e)
			{
				// contact server info failed.
				return 4;
			}
			
			Map m = ses.processHeaders(h2);
			String transEnc = (String) m.get(FileChunk.toString(1686 / 250, ""));
			// A missing header makes transEnc null; the equals call then throws, and status stays
			// 1.
			if (!transEnc.equals(FileChunk.toString(45 + 36, "cbc")))
			{
				// not responding properly
				status = 5;
			}
			else
			{
				status = 0;
			}			
		}
		catch (Exception e) {}
		
		return status;
	}	
	
	/**
	 * Requires aData to hold at least ModuleConnect.lc.length bytes; otherwise the index error
	 * propagates out of cs. Each leading byte must equal lc[i] XOR checkKey[(i + 11) %
	 * checkKey.length]. Each differing byte logs the tamper message, and the process exits unless
	 * the license text contains a given key.
	 */
	private final void verifyChecksum(byte[] aData) 
	{		
		byte[] uk = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, uk, 0, ModuleConnect.lc.length);
		byte[] checkKey = ((BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 37 * 3))).toByteArray();
		for (int i=0; i<uk.length; i++)
		{
			// Worked example: with checkKey of length 2, bytes 0, 1 and 2 use checkKey indexes 1,
			// 0 and 1.
			uk[i] ^= checkKey[(i + 11) % checkKey.length];
		}
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			if (aData[i] != uk[i])
			{
				logTamperError();
				String s = (String) MediaStreamBase.sinfo.get("");
				String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
				String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
				if (lc.indexOf(licKey) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.equals("", 53 * 49));
					System.exit(1);
				}
			}
		}
	}

	/**
	 * Meant to be called repeatedly from elsewhere; it never blocks on the check itself. It starts
	 * a daemon check thread only after cs has succeeded once, when no check is running and the
	 * interval has passed: with lastRunTime T and the default interval, a call at T + 3599999 does
	 * nothing and a call at T + 3600000 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long currentTime = System.currentTimeMillis();

			synchronized(this)
			{
 				if (this.lastRunTime != -1 && !this.running && currentTime - this.lastRunTime >= this.checkIntervalMs)
				{
					// lastRunTime is set at start time, so the next interval counts from when this
					// check began, not from when it ends.
					this.lastRunTime = currentTime;
					this.running = true;
					this.checkThread = new LicenseCheckThread(this);
					// Daemon so a pending check never keeps the JVM alive at shutdown.
					this.checkThread.setDaemon(true);
					this.checkThread.start();
				}
			}			
		}
		catch (Exception e) {}
	}
	
	/**
	 * Prints each non-blank string from indexes 67 to 76 to standard output, joins them with
	 * single spaces after aStatus or aPrefix and a separator, trims the final space and logs the
	 * result as an error. Every call in this class passes a null prefix, so the status number is
	 * used.
	 */
	private final void logError(int aStatus, String aPrefix)
	{
		String lines = "";
		for(int i=67; i<=76; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				if (!l.endsWith(" "))
					l += " ";
				lines += l;
			}
		}
		String statusMessage = "";
		if (aPrefix == null)
			statusMessage = "" + aStatus + FileChunk.toString(281 / 73, "") + lines;
		else
			statusMessage = "" + aPrefix + FileChunk.toString(-28 + 97, "") + lines;
		if (statusMessage.endsWith(" "))
			statusMessage = statusMessage.substring(0, statusMessage.length() - 1);
		WMSLoggerFactory.getLogger(null).error(statusMessage);
	}

	/**
	 * Same joining as logError over indexes 86 to 94, with no status prefix; used for checksum and
	 * validation failures.
	 */
	private final void logTamperError()
	{
		String lines = "";
		for(int i=86; i<=94; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				if (!l.endsWith(" "))
					l += " ";
				lines += l;
			}
		}
		if (lines.endsWith(" "))
			lines = lines.substring(0, lines.length() - 1);
		WMSLoggerFactory.getLogger(null).error(lines);
	}
	
	/**
	 * Same joining over indexes 77 to 85; cs uses it for every failure other than statuses 3 and
	 * 7.
	 */
	private final void logUnlicensedError()
	{
		String lines = "";
		for(int i=77; i<=85; i++)
		{
			String l = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (!l.trim().equals(""))
			{
				System.out.println(l);
				if (!l.endsWith(" "))
					l += " ";
				lines += l;
			}
		}
		if (lines.endsWith(" "))
			lines = lines.substring(0, lines.length() - 1);
		WMSLoggerFactory.getLogger(null).error(lines);
	}

	/**
	 * Entry point for a data block. The steps must run in this order, because runLicenseCheck
	 * copies the fields filled by collectSystemInfo. On success aData is XOR-decoded in place and
	 * handed to receivers, and lastRunTime is set so pg can schedule rechecks. On failure nothing
	 * is handed over and lastRunTime keeps its old value.
	 */
	public void cs(byte[] aData) {

		// (0) verify integrity via checksum
		this.verifyChecksum(aData);
		
		// (1) collect system info
		this.collectSystemInfo();

		// (2) run license check
		int status = this.runLicenseCheck();

		// a license flag lets failures other than validation errors pass
		if (status != 0) {
			try {
				// Statuses 3 and 7 are never waived; any other failure counts as success when the
				// license text contains the given key.
				if (status != 3 && status != 7) {
					String s = (String) MediaStreamBase.sinfo.get("");
					String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
					String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
					if (lc.indexOf(licKey) >= 0) {
						status = 0;
					}
				}
			} catch (Exception e) {}
		}
		
		try {
			// the license may set the check interval in hours
			String s = (String) MediaStreamBase.sinfo.get("");
			String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
			String authKey = RTMPRequestAdapter.fN(ModuleConnect.getN(128));
			// The two characters at offset 8 from the start of the marker hold an hour count. For
			// example, 06 gives 6 * 3600000 = 21600000 ms; a non-numeric value keeps 1 hour, and
			// text too short for the substring throws and leaves the interval unchanged.
			if (lc.indexOf(authKey) >= 0)
			{
				int a = lc.indexOf(authKey);
				String auth = lc.substring(a + 8, a + 10);
				
				int hrs = 1;
				try
				{
					hrs = Integer.parseInt(auth);
				}
				catch (Exception e) {}

				// Two digits give at most 99 hours, or 356400000 ms, which fits in an int. 00
				// gives 0, so pg starts a new check as soon as the previous one ends.
				this.checkIntervalMs = hrs * 60 * 60 * 1000;
			}
		} catch (Exception e) {}

		// (3) log error
		if (status != 0) {
			// After logging, cs returns normally; lastRunTime is not set, so pg never schedules a
			// background check after a failed first run.
			switch (status) {
			case 3:
			case 7:
				this.logTamperError();
				break;
			default:
				this.logUnlicensedError();
				break;
			}
		}
		else {
			// (3a) process results: hand the decoded data to the registered receivers
			byte[] dataKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-34 - -38, ""))).toByteArray();
			// Changes the caller's array in place. With dataKey of length 5, byte 0 uses
			// dataKey[(0 + 8) % 5 = 3].
			for (int i = 0; i < aData.length; i++)
			{
				aData[i] ^= dataKey[(i + 8) % dataKey.length];
			}
			
			// Only the receiver list stored under one matching key is used. Each receiver gets its
			// own copy of the decoded bytes followed by this object, both added while holding the
			// list's lock so the two stay adjacent.
			Map receivers = (Map) MediaStreamBase.sinfo.get(Base64.equals("", 86 + 93));
			if (receivers != null)
			{
				for (String key : (Set<String>) receivers.keySet())
				{
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> objects = (List<Object>) receivers.get(key);
						byte[] dataCopy = new byte[aData.length];
						System.arraycopy(aData, 0, dataCopy, 0, aData.length);
						synchronized(objects)
						{
							objects.add(dataCopy);
							objects.add(this);
						}
					}
				}
			}

			// Enables pg; the interval counts from here.
			synchronized (this) {
				this.lastRunTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Fills the version, MAC, serial and GUID fields for later checks. The MAC list holds each
	 * interface's hardware address as upper-case hex, read through reflection; all-zero addresses
	 * are skipped, and the TreeSet removes duplicates and sorts the rest, so the joined list keeps
	 * the same order on each run. An empty list is replaced by a fixed value.
	 */
	private final void collectSystemInfo()
	{
		String wowzaProVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.equals("", 59 - 26) + ReleaseInfo.getBuildNumber();
		String macAddress = null;

		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.toString(43 - 51, ""));
		
		try
		{
			SortedSet<String> macs = new TreeSet<String>();
			// getNetworkInterfaces may return null when the host has no interfaces;
			// hasMoreElements then throws, and the outer catch below handles it.
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			while (nets.hasMoreElements()) 
			{
				try
				{
					NetworkInterface netinterface = nets.nextElement();
					// If the process does not exit here, the getClass call that follows throws,
					// and the inner catch skips this interface.
					if (netinterface == null)
					{
						this.logError(1, null);
						String s = (String) MediaStreamBase.sinfo.get("");
						String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
						String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (lc.indexOf(licKey) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.equals("", 120 / 33));
							System.exit(1);
						}
					}
					
					Class c = netinterface.getClass();
					if (c == null)
					{
						this.logError(2, null);
						String s = (String) MediaStreamBase.sinfo.get("");
						String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
						String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (lc.indexOf(licKey) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(33 * 11, ""));
							System.exit(1);
						}
					}
					
					// The method is looked up and invoked by reflection; any exception from the
					// lookup or the call is caught below and only skips this interface.
					Method m = c.getMethod(Base64.equals("", 6 - 34));
					if (m == null)
					{
						this.logError(3, null);
						String s = (String) MediaStreamBase.sinfo.get("");
						String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
						String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
						if (lc.indexOf(licKey) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.toString(13 * 7, ""));
							System.exit(1);
						}
					}
					
					byte[] macaddr = (byte[]) m.invoke(netinterface);
					if (macaddr != null)
					{
						String mac = null;
						
						boolean allzero = true;
						for(int i = 0; i < macaddr.length; ++i)
						{
							// Masking with 0xff turns a signed byte such as -1 into 255, so it
							// prints as FF rather than a sign-extended value.
							int iv = (int)macaddr[i] & 0xff;
							if (iv > 0)
								allzero = false;
							String smac = Integer.toHexString(iv).toUpperCase();
							if (smac.length() < 2)
								smac = "" + smac;
							
							if (i > 0)
								mac += "";
							else
								mac = "";
							mac += smac;
						}
				
						// An address whose bytes are all zero is not added.
						if (!allzero)
						{
							macs.add(mac);
						}
					}
				}
				catch (Exception e) {}
			}
			Iterator<String> iter = macs.iterator();
			while (iter.hasNext())
			{
				String mac = iter.next();
				
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += mac;
			}
			if (macAddress == null)
				macAddress = Base64.equals("", 60 - 18);
		}
		catch (Exception e)
		{
			// An exception outside the per-interface loop, such as from getNetworkInterfaces, logs
			// status 6 and exits unless the license text contains the key; when it continues,
			// macAddress may still be null.
			this.logError(6, null);
			String s = (String) MediaStreamBase.sinfo.get("");
			String lc = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), s);
			String licKey = RTMPRequestAdapter.fN(ModuleConnect.getN(126));
			if (lc.indexOf(licKey) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.toString(23 + 18, ""));
				System.exit(1);
			}
		}

		// Fields are assigned even after a logged failure that did not exit, so later reports send
		// whatever was collected, possibly a null MAC.
		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		
		// Requires a server instance; a null here throws out of cs.
		Server server = Server.getInstance();
		this.serverGuid = server.getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Picks one of two host lists from a system property, then tries each host in order through
	 * checkHost, stopping at 0, 3 or 7. If every host was tried without a break, every failure was
	 * at step 1 or 2, and the state file works, the current report is saved for later. Returns the
	 * status of the last host tried.
	 */
	private final int runLicenseCheck()
	{
		int callStatus = 1;

		String hostProperty = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String hostList = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String hostIpList = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if (hostProperty != null && hostProperty.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			hostList = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			hostIpList = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		// The name list and the address list are matched by index, so the address list must have
		// an entry for every name that fails to resolve, or the index error propagates to the
		// caller.
		String[] licenseHosts = hostList.split(FileChunk.toString(1172 / 196, ""));
		String[] licenseHostsIPs = hostIpList.split(Base64.equals("", 9 * 23));
		boolean tryMore = true;
		
		int i = 0;
		for(i=0; i<licenseHosts.length; i++)
		{
			String host = null;
			try
			{
				host = Inet4Address.getByName(licenseHosts[i]).getHostAddress();
			}
			catch (Exception e) {}
			
			// Falls back to the fixed address at the same index when name resolution fails.
			if (host == null)
				host = licenseHostsIPs[i];

			CSIResults csiResults = new CSIResults();
			callStatus = this.checkHost(host, csiResults);
			// Once a host gets past step 2, or passes every step, tryMore stays false for the rest
			// of the loop, and no report is saved locally.
			if (csiResults.code <= 0 || csiResults.code > 2)
			{
				tryMore = false;
			}
			
			if (callStatus == 0 || callStatus == 3 || callStatus == 7)
			{
				break;
			}
		}
		
		// i equals the list length only when no break happened. For example, three hosts failing
		// with codes 1, 4 and 2 end with i = 3 but tryMore false, so nothing is saved. The &&
		// order means canWriteStateFile, which appends to the file, runs only when the other two
		// conditions hold.
		if (i == licenseHosts.length && tryMore && this.canWriteStateFile())
		{
			// no connections worked, validation didn't fail, just save report
			SubSes ses = new SubSes();
			ses.setSerialNumber(this.serialNumber);
			ses.setMacAddress(this.macAddress);
			ses.setWowzaProVersion(this.wowzaProVersion);

			StringBuffer report = this.buildSystemReport(ses);
			if (report != null)
			{
				List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
				
				DelayedLogLine delayline = new DelayedLogLine();
				delayline.text = report.toString();
				delayline.date = new Date();
				lines.add(delayline);
				
				saveDelayedLogLines(lines);
			}
		}

		return callStatus;
	}
	
	/**
	 * Runs the steps against one host with a new SubSes, each step only after the previous one
	 * returned 0, and records the failing step in csiResults. After the exchange, whatever its
	 * result, a date range in the license text is checked against the session's last header date.
	 */
	private final int checkHost(String host, CSIResults csiResults)
	{
		int callStatus = 1;
		
		SubSes ses = new SubSes();
		ses.setSerialNumber(this.serialNumber);
		ses.setMacAddress(this.macAddress);
		ses.setWowzaProVersion(this.wowzaProVersion);

		// The URL is a fixed prefix, the host address and a fixed path; every step posts to this
		// same URL.
		String hostURL = FileChunk.toString(44 - -54, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		// step at which the exchange failed, 0 when all steps passed
		int innerStatus = 0;

		try
		{		
			// (1) contact server info
			
			callStatus = this.performInitialHandshake(hostURL, ses);
			if (callStatus != 0)
			{
				innerStatus = 1;
			}
			else
			{
				// (2) perform key exchange
				
				callStatus = this.performKeyExchange(hostURL, ses);
				if (callStatus != 0)
				{
					innerStatus = 2;
				}
				else
				{
					// (3) perform serial number validation
					
					callStatus = this.performValidation(hostURL, ses);
					if (callStatus != 0)
					{
						innerStatus = 3;
					}
					else
					{
						// (4) try to send delayed messages
					
						List<DelayedLogLine> savedReports = this.readDelayedLogLines();
						// After the first failed send, every later saved report and the current
						// report go into this list. readDelayedLogLines has already deleted the
						// state file, so reports sent successfully are not stored again.
						List<DelayedLogLine> keepTheseLines = new ArrayList<DelayedLogLine>();
						Iterator<DelayedLogLine> iter = savedReports.iterator();
						while (iter.hasNext())
						{
							DelayedLogLine dll = iter.next();
							StringBuffer savedReport = new StringBuffer(dll.text);
							if (callStatus == 0)
							{
								callStatus = this.sendReport(hostURL, ses, savedReport, true, dll.formattedDate);
							}
							else
							{
								keepTheseLines.add(dll);
							}
						}
						
						// (5) send current message
						
						StringBuffer report = this.buildSystemReport(ses);
						if (callStatus == 0)
						{
							callStatus = this.sendReport(hostURL, ses, report, false, null);
						}
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.text = report.toString();
							dll.date = new Date();
							keepTheseLines.add(dll);
						}
						
						// (6) keep failed messages
						
						if (keepTheseLines.size() > 0)
						{
							// saveDelayedLogLines merges with the state file first and keeps at
							// most ten entries.
							saveDelayedLogLines(keepTheseLines);
						}
						
						// (7) did the last report fail?
						
						if (callStatus != 0)
							innerStatus = 4;
						else
							callStatus = 0;
					}
				}
			}
		}
		catch (Exception e) {}
		
		// Set even when an exception ended the steps early; innerStatus then shows the last step
		// marked, which may be 0.
		csiResults.code = innerStatus;		
		
		String make_formatter = (String) MediaStreamBase.sinfo.get("");
		String decrypted_license = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), make_formatter);
		// Parse errors in this block are not caught here and propagate out of runLicenseCheck to
		// cs or the check thread.
		if (decrypted_license.indexOf(FileChunk.toString(9 * 31, "")) >= 0) {		
			String line = null;
			int rangeStart = 0;
			int rangeEnd = 0;
			String[] values = decrypted_license.split(FileChunk.toString(59 - 25, ""));
			
			for(int i = 0; i < values.length; i++) {
				line = values[i];
				String[] parts = line.split(FileChunk.toString(15 * 5, ""));
				if (parts.length == 2) {
					if (parts[0].equals("")) {
						String[] bounds = parts[1].split(Base64.equals("", 863 / 129));
						if (bounds.length == 2) {
							rangeStart = Integer.parseInt(FileChunk.toString(552 / 146, "") + bounds[0]);
							rangeEnd = Integer.parseInt(Base64.equals("", 60 + 74) + bounds[1]);
						}
					}
				}
			}				
			// A null date, for example when no response headers were processed, skips the range
			// check.
			Date date = ses.getLastHeaderDate();
			if (date != null) {
				String pattern = Base64.equals("", 27 + 89);
				FastDateFormat df = FastDateFormat.getInstance(pattern, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String s = df.format(date);
				int headerValue = Integer.parseInt(s);
				// Both bounds are inclusive: with rangeStart 100 and rangeEnd 200, values 100 and
				// 200 pass and 201 logs the error and ends the JVM with code 0.
				if (headerValue < rangeStart || headerValue > rangeEnd) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		
		return callStatus;
	}

}
