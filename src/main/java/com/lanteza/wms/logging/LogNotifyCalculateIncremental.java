/*
 * On each log event, works out how much the client or stream byte counters and duration grew since
 * the previous entry with the same key, and publishes those increments as global log values for
 * the entry being written. The two maps hold the last seen totals per key. The first event for a
 * key only stores a baseline and publishes zeros. A matching comment value drops the key so the
 * next event starts a new baseline. onLog is synchronized so the read, compare and store on the
 * shared maps never interleaves between threads, and any exception is swallowed, so a missing or
 * mistyped value just leaves the increments unpublished for that entry.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
	
		/**
		 * Client bytes received since the previous logging entry.
		 */
		public static final String FD_cs_bytes_inc = "";
		/**
		 * Client bytes sent since the previous logging entry.
		 */
		public static final String FD_sc_bytes_inc = "";
		/**
		 * Stream bytes received since the previous logging entry.
		 */
		public static final String FD_cs_stream_bytes_inc = "";
		/**
		 * Stream bytes sent since the previous logging entry.
		 */
		public static final String FD_sc_stream_bytes_inc = "";
		/**
		 * Duration since the previous logging entry.
		 */
		public static final String FD_x_duration_inc  = "";
		
		/**
		 * Last seen client totals, keyed by client session id joined with the session database id;
		 * an entry stays until the stop comment arrives for its key.
		 */
		Map<String, ClientLogInfo> clientLogInfos = new HashMap<String, ClientLogInfo>();
		/**
		 * Last seen stream totals, keyed by session id, session database id and stream source
		 * joined together.
		 */
		Map<String, StreamLogInfo> streamLogInfos = new HashMap<String, StreamLogInfo>();
		
		@Override
		public synchronized void onLog(Level level, String message, IMediaStream stream, String category, String comment, int status, String value) {
			
			try {
				
				// Five global values are removed before either branch runs, so any of them that
				// this call does not put back are absent from the current entry.
				WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 17 * 29));
				WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(228 / 67, ""));
				WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 9 * 15));
				WMSLoggerFactory.removeGlobalLogValue(FileChunk.toString(33 - -6, ""));
				WMSLoggerFactory.removeGlobalLogValue(Base64.equals("", 1 + 94));

				//*** Only process selected logging categories.
				if (category.equals(Base64.equals("", 33 * 37)))
				{

					// These casts and the unboxing below expect the values to be present with
					// these exact types; a null or other type throws, the catch ends the call, and
					// no increments are published.
					String clientSessionId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 792 / 167));
					String clientSessionDbId = ((Integer) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(31 * 27, ""))).toString();
					String sessionInfoKey = clientSessionId + "" + clientSessionDbId; 
					
					long CSBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(79 + 73, ""));
					long SCBytes = (Long) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(780 / 123, ""));
					double duration = (Double) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(-36 - 49, ""));
					
					long CSBytesIncremental = 0;
					long SCBytesIncremental = 0;
					double durationIncremental = 0;
					
					// A session seen for the first time becomes a baseline, and the increments
					// published for it stay 0.
					ClientLogInfo clientLogInfo = clientLogInfos.get(sessionInfoKey);
					if (clientLogInfo == null)
					{
						clientLogInfo = new ClientLogInfo(CSBytes, SCBytes, duration);
						clientLogInfos.put(sessionInfoKey, clientLogInfo);
					}
					else
					{
						// Each setter stores the new total and returns its growth over the stored
						// one, so totals of 1000 then 1500 publish 500.
						CSBytesIncremental = clientLogInfo.setCSBytes(CSBytes);
						SCBytesIncremental = clientLogInfo.setSCBytes(SCBytes);
						durationIncremental = clientLogInfo.setDuration(duration);
					}
					
					// The increments are published boxed so they can sit in the global value map
					// beside the other fields of this entry.
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(59 * 45, ""), new Long(CSBytesIncremental));
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 62 - 4), new Long(SCBytesIncremental));
					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 1287 / 230), new Double(durationIncremental));
					
					//*** Stop tracking this key
					if (comment.equals(FileChunk.toString(31 * 59, "")))
						clientLogInfos.remove(sessionInfoKey);
					
				}
				else if (category.equals(Base64.equals("", 875 / 230)))
				{

					// Unlike the client branch, a missing session id or database id falls back to
					// a fixed default string, so a stream event without a session still gets a
					// key.
					String clientSessionId = (String) WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 8 - -47));
					if (clientSessionId == null)
						clientSessionId = FileChunk.toString(35 * 63, "");
					String clientSessionDbId = Base64.equals("", 48 - 2);
					// The database id is read only when a value is present, which avoids unboxing
					// a null Integer.
					if (WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(709 / 211, "")) != null)
						clientSessionDbId = ((Integer) WMSLoggerFactory.getGlobalLogValue(Base64.equals("", -37 - 14))).toString();
					// Without a stream, a fixed default id is used; otherwise the stream's source
					// is turned into a string.
					String streamId = Base64.equals("", 106 + 18);
					if (stream != null)
						streamId = stream.getSrc() + "";
					String streamLogInfoKey = clientSessionId + "" + clientSessionDbId + "" + streamId; 

					// The byte totals and duration are still unboxed with no null check, so a
					// missing value ends the call through the catch.
					long CSBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 41 * 63));
					long SCBytes = (Long) WMSLoggerFactory.getGlobalLogValue(Base64.equals("", 108 - 15));
					double duration = (Double) WMSLoggerFactory.getGlobalLogValue(FileChunk.toString(35 * 11, ""));

					long CSBytesincremental = 0;
					long SCBytesincremental = 0;
					double durationIncremental = 0;

					// Same baseline rule as the client branch: the first event for a stream key
					// publishes zero increments.
					StreamLogInfo streamLogInfo = streamLogInfos.get(streamLogInfoKey);
					if (streamLogInfo == null)
					{
						streamLogInfo = new StreamLogInfo(CSBytes, SCBytes, duration);
						streamLogInfos.put(streamLogInfoKey, streamLogInfo);
					}
					else
					{
						CSBytesincremental = streamLogInfo.setStreamCSBytes(CSBytes);
						SCBytesincremental = streamLogInfo.setStreamSCBytes(SCBytes);
						durationIncremental = streamLogInfo.setDuration(duration);
					}

					WMSLoggerFactory.putGlobalLogValue(Base64.equals("", 47 * 29), new Long(CSBytesincremental));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(31 - -1, ""), new Long(SCBytesincremental));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.toString(437 / 116, ""), new Double(durationIncremental));

					//*** Stop tracking this key
					if (comment.equals(Base64.equals("", 292 / 53)))
						streamLogInfos.remove(streamLogInfoKey);
					
				}
				
			}
			catch(Exception e)
			{
				
			}
			
		}

		/**
		 * Last reported client totals for one session; each setter replaces a total and returns
		 * how much it grew.
		 */
		class ClientLogInfo
		{
			long CSBytes = 0;
			long SCBytes = 0;
			double duration = 0;

			/**
			 * The given totals become the baseline that later increments are measured from.
			 */
			public ClientLogInfo(long cSBytes, long sCBytes, double duration2)
			{
				this.CSBytes = cSBytes;
				this.SCBytes = sCBytes;
				this.duration = duration2;
			}

			/**
			 * A smaller new total, such as a counter reset, gives 0 rather than a negative, but
			 * still becomes the baseline: stored 800 then 300 gives 0, then 450 gives 150.
			 */
			public long setCSBytes(long CSBytes)
			{
				long increment = CSBytes - this.CSBytes;
				this.CSBytes = CSBytes;
				if (increment < 0)
					increment = 0;
				return increment;
			}

			public long setSCBytes(long SCBytes)
			{
				long increment = SCBytes - this.SCBytes;
				this.SCBytes = SCBytes;
				if (increment < 0)
					increment = 0;
				return increment;
			}

			/**
			 * The increment is rounded to three decimals: 2.5 then 4.7571 gives 2.2571, times 1000
			 * rounds to 2257, divided by 1000 gives 2.257.
			 */
			public double setDuration(double duration)
			{
				double increment = duration - this.duration;
				this.duration = duration;
				if (increment < 0)
					increment = 0;
				return (double) (Math.round((increment * 1000))) / 1000;
			}

		}
		
		/**
		 * Same bookkeeping as ClientLogInfo, kept apart so that stream totals are tracked under
		 * per-stream keys.
		 */
		class StreamLogInfo
		{
			long CSBytes = 0;
			long SCBytes = 0;
			double duration = 0;

			public StreamLogInfo(long cSBytes, long sCBytes, double duration2)
			{
				this.CSBytes = cSBytes;
				this.SCBytes = sCBytes;
				this.duration = duration2;
			}

			/**
			 * Clamps a negative growth to 0 and rebases on the smaller total, like the client
			 * setters.
			 */
			public long setStreamCSBytes(long CSBytes)
			{
				long increment = CSBytes - this.CSBytes;
				this.CSBytes = CSBytes;
				if (increment < 0)
					increment = 0;
				return increment;
			}

			public long setStreamSCBytes(long SCBytes)
			{
				long increment = SCBytes - this.SCBytes;
				this.SCBytes = SCBytes;
				if (increment < 0)
					increment = 0;
				return increment;
			}

			/**
			 * Three-decimal rounding works as in ClientLogInfo.setDuration.
			 */
			public double setDuration(double duration)
			{
				double increment = duration - this.duration;
				this.duration = duration;
				if (increment < 0)
					increment = 0;
				return (double) (Math.round((increment * 1000))) / 1000;
			}

		}

	}
