/*
 * Contract of an outgoing connection, in four groups. It covers its identity (connection and
 * client ids) and the streams registered as played over it. It covers calls with result callbacks,
 * pings, and idle and validation checks. It also covers per-connection parsing state shared by the
 * reading and writing code across messages: the received chunk size, the queued response
 * functions, the partial request functions and the leftover bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outgoing RTMP connection from this server to another one.
 */
public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public String getStreamType();
	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj);
	public void call(String method, INetConnectionCallResult result, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult result, Object... params);
	/**
	 * Returns the ping id that a later handlePingResult uses to find this result.
	 */
	public int ping(INetConnectionPingResult result);
	public void handlePingResult(int pingId, boolean isPong);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void close();

	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public INetConnectionIdle getIdleHandler();
	public long getIdleFrequency();
	public void doIdle();

	public int getObjectEncoding();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public List getReqAMFObjs();
	public List getRespFunctions();
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public byte[] getLeftOverData();
	/**
	 * Keeps its own copy of length bytes starting at offset, held until clearLeftOverData drops
	 * it.
	 */
	public void setLeftOverData(byte[] data, int offset, int length);
	public void clearLeftOverData();
}
