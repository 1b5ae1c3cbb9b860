/*
 * Declares the contract for one HTTP streaming playback session. It covers the session's identity,
 * its owning virtual host and application instance, and the media stream and adapter that serve
 * it. It also covers details copied from the HTTP request, accept/reject and redirect decisions,
 * logging and I/O statistics, and per-session caches of stream-name parts, file info and allowed
 * stream domains. Integer codes classify a session by type and by protocol, and HTTPStreamerUtils
 * in this document turns those codes into display names. Only signatures and constants are
 * declared here, so behaviour, timing and locking are left to implementations.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract interface IHTTPStreamerSession {

    /**
     * Session type codes returned by getSessionType. HTTPStreamerUtils.httpSessionTypeToName gives
     * names for 1 to 3, and gives its default name for 0 or any other value.
     */
    int SESSIONTYPE_UNKNOWN = 0;
    int SESSIONTYPE_LIVE = 1;
    int SESSIONTYPE_VOD = 2;
    int SESSIONTYPE_LIVEDVR = 3;

    public String getSessionId();

    public void setSessionId(String sessionId);

    public IVHost getVHost();

    public void setVHost(IVHost vhost);

    /**
     * touch and isTimeout both take a caller-supplied timestamp, so the caller provides the clock
     * value that the session compares against.
     */
    public void touch(long timeStamp);

    public boolean isTimeout(long timeStamp);

    public Object getLock();

    public void shutdown();

    public boolean isActive();

    public void setActive(boolean isActive);

    public IMediaStream getStream();

    public void setStream(IMediaStream stream);

    public boolean isTimeoutSession();

    public void setTimeoutSession(boolean timeoutSession);

    public int getSessionTimeout();

    public void setSessionTimeout(int sessionTimeout);

    public boolean isValidated();

    public boolean checkAndSetPlayLogged();

    public boolean isPlayLogged();

    public void setPlayLogged(boolean isPlayLogged);

    /**
     * Two separate entry points accept an IOPerformanceCounter. How each one is combined with the
     * counter from getIOPerformanceCounter is left to implementations.
     */
    public void addIOPerformance(IOPerformanceCounter ioPerf);

    public void addIOPerformance2(IOPerformanceCounter ioPerf);

    public ConnectionHolder getConnectionHolder();

    public IHTTPStreamerAdapter getHTTPStreamerAdapter();

    public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter);

    public IApplicationInstance getAppInstance();

    public void setAppInstance(IApplicationInstance appInstance);

    public int getSessionType();

    public void setSessionType(int sessionType);

    public String getLiveStreamingPacketizer();

    public void setLiveStreamingPacketizer(String name);

    public String getIpAddress();

    public void setIpAddress(String ipAddress);

    public void updateLoggingValues();

    public void clearLoggingValues();

    /**
     * Protocol codes run from 0 to 4 without gaps, so SESSIONPROTOCOL_COUNT (5) is one more than
     * the highest code and can size arrays indexed by code. SESSIONPROTOCOL_UNKNOWN (-1) lies
     * outside that range and would throw if used as an array index.
     */
    int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
    int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
    int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
    int SESSIONPROTOCOL_WEBMSTREAMING = 3;
    int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 4;
    int SESSIONPROTOCOL_COUNT = 5;
    int SESSIONPROTOCOL_UNKNOWN = -1;

    public int getSessionProtocol();

    public void setSessionProtocol(int sessionProtocol);

    public String getServerIp();

    public void setServerIp(String serverIp);

    public int getServerPort();

    public void setServerPort(int serverPort);

    public String getUserAgent();

    public void setUserAgent(String agent);

    public String getUri();

    public void setUri(String uri);

    public String getReferrer();

    public void setReferrer(String referrer);

    public String getQueryStr();

    public void setQueryStr(String query);

    public void lockRepeaterStreams(List<String> streamNames, String streamPacketizer, String streamRepeater, String streamType);

    public void rejectSession();

    public void acceptSession();

    public boolean isAcceptSession();

    public void setAcceptSession(boolean acceptSession);

    public String getCookieStr();

    public void setCookieStr(String cookies);

    public String getStreamName();

    public void setStreamName(String streamName);

    public String getStreamExt();

    public void setStreamExt(String streamExt);

    /**
     * Stream-name parts and file info are cached by name. The contains and is checks let callers
     * test for an entry before reading it, because the result of a get for an absent name is left
     * to implementations.
     */
    public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);

    public boolean containsStreamNameParts(String streamName);

    public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts snp);

    public long getStreamPosition();

    public void setStreamPosition(long streamPosition);

    public IOPerformanceCounter getIOPerformanceCounter();

    public HTTPStreamerFileInfo getFileInfo(String name);

    public void putFileInfo(String name, HTTPStreamerFileInfo fi);

    public boolean isFileInfo(String name);

    /**
     * Allowed stream domain strings form a per-session collection with single and bulk add,
     * remove, a membership test and a string form. Validity is declared separately from
     * membership, so the two checks need not agree.
     */
    public boolean isValidStreamDomainStr(String domainStr);

    public String validStreamDomainToString();

    public boolean containsStreamDomainStr(String domainStr);

    public void removeStreamDomainStr(String domanStr);

    public void addStreamDomainStr(String domanStr);

    public void addStreamDomainStrs(List<String> domanStrs);

    public ElapsedTimer getElapsedTime();

    public String getTimeRunning();

    public double getTimeRunningSeconds();

    public WMSProperties getProperties();

    public String getUserQueryStr();

    public void setUserQueryStr(String value);

    public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);

    public DvrSessionInfo getDvrSessionInfo();

    /**
     * The request is copied into the session here, and the header accessors below read from that
     * copy. getHTTPIntHeader returns a plain int, so how a missing or non-numeric header is
     * reported is up to the implementation.
     */
    public void extractHTTPRequestInfo(IHTTPRequest req);

    public Map<String, String> getHTTPHeaderMap();

    public String getHTTPHeader(String name);

    public int getHTTPIntHeader(String name);

    public Set<String> getHTTPHeaderNames();

    public long getPlayStart();

    public void setPlayStart(long playStart);

    public long getPlayDuration();

    public void setPlayDuration(long playDuration);

    /**
     * User headers are kept as a name-to-value map. addUserHTTPHeaders receives the response that
     * they are to be added to.
     */
    public void setUserHTTPHeader(String header, String value);

    public Map<String, String> getUserHTTPHeaders();

    public void addUserHTTPHeaders(IHTTPResponse resp);

    /**
     * Redirect state is split into an enabled flag, status code, URL, body bytes and content type.
     * redirectSession also has a form taking an explicit code, and doSessionRedirect receives the
     * response that the redirect is applied to.
     */
    public void doSessionRedirect(IHTTPResponse resp);

    public boolean isRedirectSession();

    public void setRedirectSession(boolean enabled);

    public int getRedirectSessionCode();

    public void setRedirectSessionCode(int redirectSessionCode);

    public String getRedirectSessionURL();

    public void setRedirectSessionURL(String redirectSessionURL);

    public void redirectSession(String url);

    public void redirectSession(String url, int code);

    public byte[] getRedirectSessionBody();

    public void setRedirectSessionBody(byte[] bytes);

    public String getRedirectSessionContentType();

    public void setRedirectSessionContentType(String contentType);

    public long getLastRequest();


}
