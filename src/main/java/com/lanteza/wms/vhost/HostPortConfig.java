/*
 * Extends MINA's SocketSessionConfigImpl, so the session options stored on this object (reuse
 * address, buffer sizes, traffic class, keep-alive, OOB inline, linger, TCP no-delay) can be
 * copied onto a MINA acceptor or connector config. It adds an acceptor backlog, 100 by default,
 * and a connection timeout in milliseconds, 10000 by default. configureSocketAcceptor sets
 * reuse-address and the backlog, then copies the session options; configureSocketConnector copies
 * the session options, then sets the timeout in whole seconds. Exceptions are logged, not thrown,
 * and values set before the failure stay in place.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{	
	int acceptorBackLog = 100;
	/**
	 * Kept in milliseconds, while the connector config takes seconds.
	 */
	int connectionTimeout = 10 * 1000;
	
	/**
	 * The options are copied one by one in a fixed order; an exception from one setter skips every
	 * option after it.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		// With debug off the logger is cleared, so the log strings and the getter calls inside
		// them are never built.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try {
			// Each message shows the target's current value and then this object's value, just
			// before it is overwritten.
			if (logger != null) logger.debug(FileChunk.toString(132, "gjhaan0+\u007fh}|y~|)4fscJ|ohy\\z{rdqp>%`ugd0")+config.isReuseAddress() + FileChunk.toString(-32 - 56, "(}e1") + isReuseAddress());
			config.setReuseAddress(isReuseAddress());
		
			if (logger != null) logger.debug(FileChunk.toString(2835, "p{{p~\u007f#:hynmvoo8#w`rUmjobzhLzvwwaG|lr\"9|isp$")+config.getReceiveBufferSize() + Base64.equals("8mu!", -32 - -56) + getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());
			
			if (logger != null) logger.debug(Base64.equals("gjhaan0+\u007fh}|y~|)4fscK|t\u007f^hxyesQj~`<'n{ef6", 325/67)+config.getSendBufferSize() + FileChunk.toString(2419, "s :l") + getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());
		
			if (logger != null) logger.debug(Base64.equals("wzxqq~ ;oxmlinl9$vcs\\{kmjdmL|pa`.5pewt ", -33+53)+config.getTrafficClass() + Base64.equals("!vl>", -25 - -26) + getTrafficClass());
			config.setTrafficClass(getTrafficClass());
			
			if (logger != null) logger.debug(FileChunk.toString(44 - 40, "gjhaan0+\u007fh}|y~|)4fscS|\u007fk]qwie;\"evjk=")+config.isKeepAlive() + FileChunk.toString(-27 - -39, ",ya5") + isKeepAlive());
			config.setKeepAlive(isKeepAlive());
	
			if (logger != null) logger.debug(FileChunk.toString(138, "idbkgh*1avgf\u007fxv#:hyiQpbHlomkc=(oxda7")+config.isOobInline() + FileChunk.toString(23 * 25, "?4.x") + isOobInline());
			config.setOobInline(isOobInline());
	
			if (logger != null) logger.debug(Base64.equals("bmmbla=(zox\u007fdaa*1av`Fy[qw}~n'>y2./y", 47*47) + config.getSoLinger() + Base64.equals("&sg3", 1268/189) + getSoLinger());
			config.setSoLinger(getSoLinger());
	
			if (logger != null) logger.debug(FileChunk.toString(1037, "naavxu)4fsdkpuu&=mztUasJjBbdhs1,k|`}+")+config.isTcpNoDelay() + Base64.equals("}*0:", 14+111) + isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.toString(62 - 41, "vyy~p}nnxMzsrkljFiin`m1,") + e.toString());
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		try {
			
			SocketSessionConfig ssc = config.getSessionConfig();

			// With no session config, copying the options is skipped but the timeout is still set.
			if (ssc != null)
				applySessionConfig(ssc);
			
			// Integer division truncates, and the floor of one second stops a zero or negative
			// timeout: 10000 gives 10, 2500 gives 2, and 999 or -5000 gives 1.
			int timeoutSecs = getConnectionTimeout() / 1000;
			if (timeoutSecs < 1)
				timeoutSecs = 1;
			
			if (logger != null) logger.debug(Base64.equals(" ++ ./sj(## *3%;<:ov$=-\u0019423;<4\u0015+.!*33ri,9# t", 1475)+config.getConnectTimeout()+ Base64.equals("`5-y", -66 - -34)+ timeoutSecs);
			config.setConnectTimeout(timeoutSecs);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.toString(138/32, "gjhaan\u007fyi^al{tfP{{xr{mui&=")+e.toString());
		}
	}
	
	public void configureSocketAcceptor(SocketAcceptorConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		
		if (!logger.isDebugEnabled())
			logger = null;
		
		 try {
			if (logger != null) logger.debug(FileChunk.toString(-29 - 41, "ytr{wxza1,'.#3ri9.8\u001f+:#4\u001370'3$+cz=.23e")+config.isReuseAddress() + FileChunk.toString(1581, "-z`*") + isReuseAddress());
			config.setReuseAddress(isReuseAddress());
		
			// The backlog is set without a debug line, unlike the reuse-address value above it.
			config.setBacklog(getAcceptorBackLog());
	
			
			SocketSessionConfig ssc = config.getSessionConfig();

			if (ssc != null)
				applySessionConfig(ssc);
					
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.equals("&)). ->>(\u001d 3:7'\u0015652(-5)f}", 357)+e.toString());
		}
	}
	
	public int getAcceptorBackLog() {
		return acceptorBackLog;
	}
	public void setAcceptorBackLog(int acceptorBackLog) {
		this.acceptorBackLog = acceptorBackLog;
	}
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

}
