/*
 * Answers an authenticated HTTP request with one nested report built in a single buffer. It walks
 * every virtual host from VHostSingleton, then each application folder, each application instance,
 * and each instance's clients, HTTP streamer sessions and RTP sessions. For each it appends
 * counters, timings, addresses and byte totals between text pieces returned by Base64.equals and
 * FileChunk.toString. All durations are measured against one timestamp taken before the walk.
 * Building and writing sit in separate try blocks, so a failure while building still sends
 * whatever was appended before it.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Generates the Detailed Server Info XML document.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends four values from one counter in a fixed order: current, total, accepted, rejected,
	 * each between its own pair of text pieces. Hosts, applications and instances all use it, so
	 * their counter blocks share one layout.
	 */
	private final void appendConnectionCounter(StringBuffer xmlBuf, ConnectionCounter cc)
	{
		xmlBuf.append(Base64.equals("", 910 / 252) + cc.getCurrent() + Base64.equals("", 44 - -56));
		xmlBuf.append(FileChunk.toString(13 * 17, "") + cc.getTotal() + FileChunk.toString(-43 - -63, ""));
		xmlBuf.append(Base64.equals("", 51 + 35) + cc.getTotalAccepted() + Base64.equals("", 17 * 25));
		xmlBuf.append(FileChunk.toString(781 / 231, "") + cc.getTotalRejected() + FileChunk.toString(21 * 47, ""));
	}

	/**
	 * Turns null into an empty string, because escapeXml passes null straight through; it is
	 * applied to optional fields such as referrer and query string.
	 */
	public String fixNull(String in)
	{
		if (in == null)
			return "";
		return in;
	}

	/**
	 * Replaces the five characters that are special in XML with entity references and copies every
	 * other character unchanged; null returns null. The builder starts at the input length and
	 * grows as entities lengthen the text, so a&"b becomes a&amp;&quot;b.
	 */
	private static String escapeXml(String in)
	{
		if (in == null)
			return null;
		StringBuilder sb = new StringBuilder(in.length());
		for (int i = 0; i < in.length(); i++)
		{
			char c = in.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails this method writes nothing at all and returns at once.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer xmlBuf = new StringBuffer();
		// Read once so every idle and open duration below uses the same instant; a client last
		// validated at 4000 with this value at 5000 reports 1000.
		long currentTimeMillis = System.currentTimeMillis();

		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			xmlBuf.append(FileChunk.toString(57 + 62, ""));

			for (String vhostName : vhostNames)
			{
				IVHost vhost2 = VHostSingleton.getInstance(vhostName);
				// Names that return no host are skipped without writing anything for them.
				if (vhost2 == null)
					continue;

				xmlBuf.append(Base64.equals("", 105 + 26));

				xmlBuf.append(Base64.equals("", 740 / 159) + vhostName + Base64.equals("", -41 - -49));
				xmlBuf.append(FileChunk.toString(37 * 17, "") + vhost2.getTimeRunningSeconds() + Base64.equals("", 31 * 21));
				xmlBuf.append(Base64.equals("", 48 - 51) + vhost2.getConnectionLimit() + FileChunk.toString(63 * 33, ""));
				appendConnectionCounter(xmlBuf, vhost2.getConnectionCounter());

				List<String> appnamesList = vhost2.getApplicationNames();
				// The folder list drives the loop, so a folder missing from getApplicationNames
				// still gets an entry. Membership in that list picks one of two status pieces and
				// decides whether application details follow.
				List<String> appnamesAndErrorsList = vhost2.getApplicationFolderNames();
				for (String appName : appnamesAndErrorsList)
				{
					xmlBuf.append(Base64.equals("", 65 - 44));
					xmlBuf.append(Base64.equals("", 3 * 55) + appName + Base64.equals("", 12 - 29));
					boolean parseSuccessfully = appnamesList.contains(appName);
					xmlBuf.append(Base64.equals("", 474 / 75) + (parseSuccessfully ? FileChunk.toString(9 * 27, "") : FileChunk.toString(-45 - -30, "")) + FileChunk.toString(887 / 219, ""));

					if (parseSuccessfully)
					{
						IApplication app2 = vhost2.getApplication(appName);
						if (app2 == null)
							continue;

						// Application time and counters are written only for folders that resolve
						// to a loaded application.
						xmlBuf.append(Base64.equals("", 1 - -30) + app2.getTimeRunningSeconds() + Base64.equals("", 768 / 118));
						appendConnectionCounter(xmlBuf, app2.getConnectionCounter());

						List<String> appInstances = app2.getAppInstanceNames();
						for (String instanceName : appInstances)
						{
							IApplicationInstance appInstance = app2.getAppInstance(instanceName);
							if (appInstance == null)
								continue;

							xmlBuf.append(Base64.equals("", 774 / 190));
							// Instance names, Flash version, referrer, query string and URI go
							// through escapeXml; numbers and addresses are appended as they are.
							xmlBuf.append(Base64.equals("", 23 * 43) + escapeXml(appInstance.getName()) + FileChunk.toString(27 * 51, ""));
							xmlBuf.append(FileChunk.toString(6 - -34, "") + appInstance.getTimeRunningSeconds() + Base64.equals("", 778 / 120));
							appendConnectionCounter(xmlBuf, appInstance.getConnectionCounter());

							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();

							// Five per-instance counters are read by index 0 through 4, and only
							// their current values are written.
							xmlBuf.append(FileChunk.toString(355 / 93, "") + appInstance.getConnectionCounter(0).getCurrent() + Base64.equals("", 100 + 76));
							xmlBuf.append(FileChunk.toString(55 - -63, "") + appInstance.getConnectionCounter(1).getCurrent() + Base64.equals("", 3 * 43));
							xmlBuf.append(Base64.equals("", 7 * 9) + appInstance.getConnectionCounter(2).getCurrent() + Base64.equals("", 57 - 34));
							xmlBuf.append(FileChunk.toString(64 + 19, "") + appInstance.getConnectionCounter(3).getCurrent() + FileChunk.toString(355 / 59, ""));
							xmlBuf.append(FileChunk.toString(388 / 94, "") + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.toString(94 + 122, ""));

							// These sizes come from the lists fetched above, so they also count
							// any null entries that the loops below skip.
							xmlBuf.append(Base64.equals("", 63 * 35) + clients.size() + FileChunk.toString(983 / 174, ""));
							xmlBuf.append(Base64.equals("", 3 - 2) + httpSessions.size() + Base64.equals("", 40 + 107));
							xmlBuf.append(FileChunk.toString(23 * 19, "") + rtpSessions.size() + FileChunk.toString(42 + 16, ""));

							// clients...
							for (IClient client : clients)
							{
								if (client == null)
									continue;

								xmlBuf.append(FileChunk.toString(1195 / 247, ""));
								xmlBuf.append(FileChunk.toString(1050 / 176, "") + client.getClientId() + Base64.equals("", 183 / 33));
								xmlBuf.append(Base64.equals("", 59 * 57) + escapeXml(client.getFlashVer()) + Base64.equals("", 88 + 11));
								xmlBuf.append(Base64.equals("", 125 + 100) + client.getIp() + FileChunk.toString(-53 - 9, ""));
								xmlBuf.append(FileChunk.toString(111 + 12, "") + escapeXml(fixNull(client.getReferrer())) + FileChunk.toString(37 * 59, ""));
								xmlBuf.append(Base64.equals("", 655 / 111) + escapeXml(fixNull(client.getQueryStr())) + Base64.equals("", 250 / 50));
								xmlBuf.append(FileChunk.toString(972 / 173, "") + client.getTimeRunningSeconds() + Base64.equals("", 9 * 33));
								xmlBuf.append(FileChunk.toString(119 - 105, "") + client.getDateStarted() + FileChunk.toString(85 + 118, ""));
								xmlBuf.append(Base64.equals("", 778 / 134) + escapeXml(client.getUri()) + Base64.equals("", 1510 / 236));

								// This default piece stays for every protocol value other than 1
								// and 3.
								String protocolStr = Base64.equals("", 1378 / 228);
								int protocol = client.getProtocol();
								switch (protocol)
								{
									case 1:
										// For protocol 1 the piece depends only on isEncrypted.
										protocolStr = client.isEncrypted() ? Base64.equals("", 19 + 2) : FileChunk.toString(34 + 45, "");
										break;
									case 3:
										// For protocol 3 isSSL is tested first, so a client that
										// is both SSL and encrypted gets the SSL piece.
										protocolStr = client.isSSL() ? Base64.equals("", 515 / 142) : client.isEncrypted() ? FileChunk.toString(13 * 61, "") : FileChunk.toString(726 / 166, "");
										break;
									default:
										break;
								}

								xmlBuf.append(FileChunk.toString(3 * 7, "") + protocolStr + Base64.equals("", 1388 / 221));
								xmlBuf.append(FileChunk.toString(116 - 63, "") + client.isSSL() + Base64.equals("", -42 - 14));
								xmlBuf.append(FileChunk.toString(37 * 53, "") + client.isEncrypted() + FileChunk.toString(57 + 34, ""));
								xmlBuf.append(FileChunk.toString(31 * 47, "") + client.getServerHostPort().getPort() + Base64.equals("", 13 + 97));

								long lastValidateTime = client.getLastValidateTime();
								// A last validate time of zero or below writes a fixed piece in
								// place of a duration.
								if (lastValidateTime <= 0)
									xmlBuf.append(FileChunk.toString(53 - 41, ""));
								else
								{
									long openDuration = currentTimeMillis - lastValidateTime;
									// Clamped so a timestamp later than currentTimeMillis gives
									// zero: now 5000 and last validate 5200 give -200, which
									// becomes 0.
									if (openDuration < 0)
										openDuration = 0L;
									xmlBuf.append(FileChunk.toString(27 * 61, "") + openDuration + FileChunk.toString(-42 - 42, ""));
								}

								// The cast to Client reaches the MINA IoSession; byte totals and
								// time since last I/O are written only when a session is attached.
								IoSession ioSession = ((Client) client).getIoSession();
								if (ioSession != null)
								{
									xmlBuf.append(FileChunk.toString(1237 / 199, "") + ioSession.getWrittenBytes() + FileChunk.toString(-17 - 43, ""));
									xmlBuf.append(Base64.equals("", 98 + 7) + ioSession.getReadBytes() + Base64.equals("", 29 + 35));

									long connectionOpenDuration = currentTimeMillis - ioSession.getLastIoTime();
									if (connectionOpenDuration < 0)
										connectionOpenDuration = 0L;

									xmlBuf.append(Base64.equals("", 125 + 108) + connectionOpenDuration + FileChunk.toString(154 / 45, ""));
								}

								// Media byte totals appear only when the client has a counter;
								// otherwise this part is left out of the client entry.
								IOPerformanceCounter mediaIOCounter = client.getMediaIOPerformanceCounter();
								if (mediaIOCounter != null)
								{
									xmlBuf.append(Base64.equals("", 37 * 31) + mediaIOCounter.getMessagesOutBytes() + Base64.equals("", 1326 / 246));
									xmlBuf.append(FileChunk.toString(27 * 45, "") + mediaIOCounter.getMessagesInBytes() + Base64.equals("", 67 + 125));
								}

								xmlBuf.append(Base64.equals("", 10 + 51));
							}

							// http sessions...
							for (IHTTPStreamerSession httpSession : httpSessions)
							{
								if (httpSession == null)
									continue;

								xmlBuf.append(FileChunk.toString(48 + 1, ""));
								xmlBuf.append(FileChunk.toString(85 + 76, "") + httpSession.getSessionId() + FileChunk.toString(1151 / 202, ""));
								xmlBuf.append(FileChunk.toString(104 + 75, "") + httpSession.getIpAddress() + Base64.equals("", 13 + 88));
								xmlBuf.append(Base64.equals("", 47 - 41) + escapeXml(fixNull(httpSession.getReferrer())) + FileChunk.toString(50 - -59, ""));
								xmlBuf.append(Base64.equals("", 47 * 33) + escapeXml(fixNull(httpSession.getQueryStr())) + Base64.equals("", 705 / 204));
								xmlBuf.append(Base64.equals("", 490 / 138) + httpSession.getTimeRunningSeconds() + Base64.equals("", 32 + 61));
								xmlBuf.append(FileChunk.toString(39 * 9, "") + httpSession.getElapsedTime().getDateString() + FileChunk.toString(-34 - -29, ""));
								xmlBuf.append(Base64.equals("", -52 + 74) + escapeXml(httpSession.getUri()) + FileChunk.toString(-7 - 48, ""));
								// Numeric protocol and session type codes are turned into names by
								// HTTPStreamerUtils before they are appended.
								xmlBuf.append(FileChunk.toString(359 / 76, "") + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.equals("", 34 - -50));
								xmlBuf.append(FileChunk.toString(-54 - -55, "") + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + FileChunk.toString(127 - 66, ""));
								xmlBuf.append(FileChunk.toString(801 / 235, "") + httpSession.getServerPort() + FileChunk.toString(-43 - 25, ""));

								IOPerformanceCounter ioCtr = httpSession.getIOPerformanceCounter();
								// As with clients, byte totals are written only when a counter
								// exists.
								if (ioCtr != null)
								{
									xmlBuf.append(FileChunk.toString(857 / 152, "") + ioCtr.getMessagesOutBytes() + FileChunk.toString(6 + 29, ""));
									xmlBuf.append(Base64.equals("", 972 / 215) + ioCtr.getMessagesInBytes() + Base64.equals("", 29 * 39));
								}

								// Idle time runs from the last request to the shared timestamp and
								// is clamped at zero like the other durations.
								long idleTime = currentTimeMillis - httpSession.getLastRequest();
								if (idleTime < 0)
									idleTime = 0L;

								xmlBuf.append(Base64.equals("", 48 + 116) + idleTime + Base64.equals("", 3 * 59));
								xmlBuf.append(FileChunk.toString(9 + 86, ""));
							}

							// rtp sessions...
							for (RTPSession rtpSession : rtpSessions)
							{
								if (rtpSession == null)
									continue;

								// RTP entries follow the HTTP session layout but have no protocol,
								// type or idle time fields.
								xmlBuf.append(FileChunk.toString(59 - 58, ""));
								xmlBuf.append(FileChunk.toString(33 * 55, "") + rtpSession.getSessionId() + Base64.equals("", 92 + 12));
								xmlBuf.append(FileChunk.toString(51 * 61, "") + rtpSession.getIp() + Base64.equals("", 27 * 55));
								xmlBuf.append(FileChunk.toString(19 * 59, "") + escapeXml(fixNull(rtpSession.getReferrer())) + FileChunk.toString(79 - 24, ""));
								xmlBuf.append(FileChunk.toString(-15 - 22, "") + escapeXml(fixNull(rtpSession.getQueryStr())) + Base64.equals("", 552 / 161));
								xmlBuf.append(Base64.equals("", 119 + 87) + rtpSession.getTimeRunningSeconds() + Base64.equals("", 45 * 29));
								xmlBuf.append(Base64.equals("", 13 * 63) + rtpSession.getElapsedTime().getDateString() + Base64.equals("", 45 - -51));
								xmlBuf.append(Base64.equals("", 51 * 53) + escapeXml(rtpSession.getUri()) + Base64.equals("", 355 / 71));
								xmlBuf.append(Base64.equals("", -45 - 39) + rtpSession.getServerPort() + FileChunk.toString(774 / 175, ""));

								IOPerformanceCounter ioCtr = rtpSession.getIOPerformanceCounter();
								if (ioCtr != null)
								{
									xmlBuf.append(FileChunk.toString(7 - -57, "") + ioCtr.getMessagesOutBytes() + FileChunk.toString(63 * 37, ""));
									xmlBuf.append(Base64.equals("", 1091 / 215) + ioCtr.getMessagesInBytes() + FileChunk.toString(25 * 13, ""));
								}

								xmlBuf.append(Base64.equals("", 51 * 3));
							}

							// Appended once per instance, after all three session lists.
							xmlBuf.append(FileChunk.toString(615 / 168, ""));
						}
					}

					// Appended once per folder, whether or not it parsed.
					xmlBuf.append(Base64.equals("", 35 * 27));
				}

				// Appended once per host, after all of its folders.
				xmlBuf.append(FileChunk.toString(294 / 82, ""));
			}

			xmlBuf.append(FileChunk.toString(-38 - 25, ""));
		}
		catch (Exception e)
		{
			// The exception is logged and printed, and the walk ends at that point; the buffer
			// keeps what was appended and is still written below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(25 - -5, "") + e.toString());
			e.printStackTrace();
		}

		try
		{
			// One header is set before the body, and the body is the buffer encoded with the
			// platform default charset by getBytes().
			resp.setHeader(Base64.equals("", 5 * 3), "");
			resp.getOutputStream().write(xmlBuf.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.equals("", -43 - -29) + e.toString());
			e.printStackTrace();
		}
	}
}
