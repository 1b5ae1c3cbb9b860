/*
 * Binds the Java side of a native transcoding engine. It holds constants for codec sample buffer
 * sizes, decode result bit flags and H.264 types, and native method declarations for licensing,
 * video and audio decoding and encoding, and log retrieval. When the class is first initialized, a
 * static block reads a library list file under Bootstrap's native library path, passes the entries
 * it accepts to System.load, and then calls nativeInitialize on a temporary instance. Besides the
 * long each method returns, values travel through TranscoderLongByReference holders, video frame
 * and parameter objects, and caller-supplied lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * The class has no instance fields, so an instance carries no state of its own; per-session
 * context reaches the native side only through the objID arguments.
 */
@SuppressWarnings("unused")
public class TranscoderSessionNative
{
	// constants
	
	// codecs
	public final static long AAC_SAMPLEBUFFER_SIZE = 1024;
	public final static long MP3_SAMPLEBUFFER_SIZE = 2048;
	
	// object types
	public final static long CODEC_IMPL_DEFAULT = 0;
	
	// decoder result
	public final static long DECODERESULT_FRAMEDONE = 0x01;
	/**
	 * The decode result values are separate bits from 0x01 to 0x40, so one result can combine
	 * several and is tested with a bitwise AND; for example 0x06 is FRAMEREADY together with
	 * FRAMEVALID.
	 */
	public final static long DECODERESULT_FRAMEREADY = 0x02;
	public final static long DECODERESULT_FRAMEVALID = 0x04;
	public final static long DECODERESULT_FRAMESKIP = 0x08;
	public final static long DECODERESULT_FRAMEERROR = 0x10;
	public final static long DECODERESULT_SEQHEADER = 0x20;
	public final static long DECODERESULT_ERROR = 0x40;
	
	// H.264 Type
	public final static long H264_BASELINE = 0;
	public final static long H264_CIF = 1;
	public final static long H264_MAIN = 2;
	public final static long H264_SVCD = 3;
	public final static long H264_D1 = 4;
	public final static long H264_HIGH = 5;
	public final static long H264_DVD = 6;							
	public final static long H264_HD_DVD = 7;
	public final static long H264_BD = 8;
	public final static long H264_BD_HDMV = 9;
	public final static long H264_PSP = 10;
	public final static long H264_HDTV_720p = 11;
	public final static long H264_HDTV_1080i = 12;
	public final static long H264_iPOD = 13;
	public final static long H264_AVCHD = 14;
	public final static long H264_iPOD_640x480 = 15;
	public final static long H264_1SEG = 16;
	public final static long H264_INTRA_HIGH_10 = 17;			// IFrame Only
	public final static long H264_INTRA_CLASS_50 = 18;			// IFrame Only
	public final static long H264_INTRA_CLASS_100 = 19;		// IFrame Only
	public final static long H264_PSP_480x270 = 20;
	public final static long H264_PSP_640x480 = 21;
	public final static long H264_DIVX = 22;
	public final static long H264_FLASH_LOWRES = 23;
	public final static long H264_FLASH_HIGHRES = 24;
	public final static long H264_3GP = 25;
	public final static long H264_SILVERLIGHT = 26;
	/**
	 * The H.264 types run without gaps from 0 to 26, and this value of 27 sits one past the last
	 * of them; H264_HD_DVD_BD_MV at 64 lies outside that range.
	 */
	public final static long H264_LAST_H264_TYPE = 27;		
	public final static long H264_HD_DVD_BD_MV = 64;
	
	/**
	 * Acts as a run-once guard: true means loading has not been attempted yet, and the static
	 * block clears it before doing any work.
	 */
	private static boolean nativeLibsLoaded = true;
	private static Object initLock = new Object();
	
	// loads the native libraries listed in the library list file once per class load
	static
	{
		// The flag is tested and cleared inside initLock, so the loading sequence below runs at
		// most once even if this block is entered more than once.
		synchronized(initLock)
		{
			if (nativeLibsLoaded)
			{
				nativeLibsLoaded = false;
								
				// Paths are built by plain string concatenation, so any separator has to come from
				// this value or from the text appended to it.
				final String nativeLibPath = Bootstrap.getNativeLibPath();
				BufferedReader libListReader = null;
				
				try
				{
					File libListFile = new File(nativeLibPath + FileChunk.toString(-61 - 40, ""));
					// A missing list file only logs a warning, and nativeInitialize at the end
					// still runs.
					if (!libListFile.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.toString(11 * 61, "") + nativeLibPath);
					else
					{	
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.equals("", -55 - 39) + nativeLibPath + Base64.equals("", 1483 / 225));
						// The reader is closed in the separate try further down rather than in
						// this block, so it is closed whether the loop finishes or throws partway.
						libListReader = new BufferedReader(new FileReader(libListFile));
						String libName = null;
		
						while ((libName = libListReader.readLine()) != null)
						{
							libName = libName.trim();
							// Each line is trimmed first, and lines that are empty or that pass
							// the startsWith test are skipped.
							if (libName.startsWith("") || libName.length() == 0)
								continue;

							// Names that pass the startsWith test are used as given; all other
							// names get nativeLibPath prepended.
							String libPath = libName;
							if (!libName.startsWith(""))
								libPath = nativeLibPath + "" + libName;
	
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(Base64.equals("", 78 - 37) + libPath);							
							// Each load has its own try, so a load that throws an Exception is
							// logged with its name and the loop goes on to the next line.
							try
							{
								System.load(libPath);
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.equals("", -37 - 52) + nativeLibPath + "" + libName);							
							}
						}
						
					}					

				}
				catch(Exception e)
				{
					// Any other failure while opening or reading the list is logged here, and
					// execution still falls through to the close step and to nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.toString(57 * 9, "") + nativeLibPath);
				}
								
				try
				{
					// The reader is still null when the list file is missing or could not be
					// opened, so there is nothing to close in those cases.
					if (libListReader != null)
						libListReader.close();
					libListReader = null;
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.equals("", 55 * 25) + e.toString());
				}
				
				// nativeInitialize is an instance method, so a throwaway instance is created only
				// to call it, and its result is ignored. If no loaded library supplies this
				// method, the JVM throws UnsatisfiedLinkError here and class initialization fails.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}	
	
	public native long nativeInitialize();
	/**
	 * Apart from this method and nativeInitialize, every native method takes a long objID as its
	 * first argument.
	 */
	public native long createInstance();
	public native long destroyInstance(long objID);
	
	// license
	public native long getLicenseChallenge(long objID, TranscoderLongByReference chLen);
	public native long setLicenseResponse(long objID, long resLen);

	// video decode
	public native long videoDecoderCreate(long objID, long codec, long width, long height);
	/**
	 * This overload differs from the one above by taking an implementation ID in place of width
	 * and height.
	 */
	public native long videoDecoderCreate(long objID, long codec, long implID);
	public native long videoDecoderBuffersCreate(long objID, long decodeCnt) ;
	public native long videoDecoderBufferGetVideoFrame(long objID, long decoderIdx, TranscoderNativeVideoFrame videoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long objID, long decoderIdx, TranscoderNativeVideoFrame overlayVideoFrame);
	public native long videoDecoderSetGPUID(long objID, long gpuID);
	public native long videoDecoderSetParameterValues(long objID, TranscoderNativeParameterValue parameterValues[]);
	public native long videoDecoderGetParameterValues(long objID, TranscoderNativeParameterValue parameterValues[]);
	public native long videoDecoderInitialize(long objID);
	public native long videoDecoderDecodeCodecConfig(long objID, byte[] data, long size, long timestamp);
	public native long videoDecoderAddFrame(long objID, byte[] data, long size, long timestamp, long offset, long frameIdx);
	/**
	 * pResult is a holder the native side can write into, in addition to the long it returns.
	 */
	public native long videoDecoderDecode(long objID, long inFrameIdx, TranscoderLongByReference pResult);
	public native long videoDecoderTransferFrame(long objID, long decoderIdx, long doVideoCopy);

	// video encode
	public native long videoEncoderBufferSetsCreate(long objID, long encodeCnt);
	public native long videoEncoderBufferAdd(long objID, long width, long height, long alignment, long encodeCnt, TranscoderLongByReference pResult);
	/**
	 * This overload of videoEncoderBufferAdd drops the alignment argument and takes a frame count
	 * instead of encodeCnt.
	 */
	public native long videoEncoderBufferAdd(long objID, long width, long height, long frameCount, TranscoderLongByReference pResult);
	public native long videoEncoderBufferGetVideoFrame(long objID, long encoderIdx, long bufferIdx, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long objID, long encoderIdx, long bufferIdx, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetCrop(long objID, long encoderIdx, long crop[]);
	public native long videoEncoderBufferSetSourceRect(long objID, long encoderIdx, long sourceRect[]);
	public native long videoEncoderAdd(long objID, long gpuID, long codec, TranscoderLongByReference pResult);
	public native long videoEncoderSetDefaults(long objID, long encoderIdx, long codec, long passCount);
	public native long videoEncoderSetBitrate(long objID, long encoderIdx, long bitrate);
	public native long videoEncoderSetFrameSize(long objID, long encoderIdx, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long objID, long encoderIdx, long followCnt);
	public native long videoEncoderSetFrameRate(long objID, long encoderIdx, double frameRate);
	public native long videoEncoderSetGPUID(long objID, long encoderIdx, long gpuID);
	public native long videoEncoderGetParameterValues(long objID, long encoderIdx, TranscoderNativeParameterValue parameterValues[]);
	public native long videoEncoderSetParameterValues(long objID, long encoderIdx, TranscoderNativeParameterValue parameterValues[]);
	public native long videoEncoderInitialize(long objID, long encoderIdx);
	public native long videoEncoderAddFrame(long objID, long encoderIdx, long bufferSetIdx, long bufferIdx, long frameIdx);
	/**
	 * listPackets is a caller-owned list passed by reference, so the native side can add packets
	 * to it.
	 */
	public native long videoEncoderGetEncodedFrames(long objID, long encoderIdx, List<TranscoderPacket> listPackets);
		
	// audio decode
	public native long audioDecoderCreate(long objID, long codec, long channelCount, long configSize);
	public native long audioDecoderCreate(long objID, long codec, long hwImplID);
	public native long audioDecoderSetParameterValues(long objID, TranscoderNativeParameterValue parameterValues[]);
	public native long audioDecoderGetParameterValues(long objID, TranscoderNativeParameterValue parameterValues[]);
	public native long audioDecoderInitialize(long objID);
	public native long audioDecoderDecodeCodecConfig(long objID, byte[] audioSpecificConfigData, long configSize, long frameSize);
	public native long audioDecoderIsFirstFrameDecoded(long objID);
	public native long audioDecoderDecodeFirstFrame(long objID, byte[] data, long timestamp, long size);
	/**
	 * Decoded samples go into the caller-supplied outBuffer starting at outOffset, and the caller
	 * sizes the buffer for sampleCount.
	 */
	public native long audioDecoderDecodeFrame(long objID, byte[] outBuffer, long outOffset, long sampleCount, long timestamp, long clip);
	public native long audioDecoderResetDecodedFrameState(long objID);
	public native long audioDecoderGetSampleRate(long objID, TranscoderLongByReference pSampleRate);
	public native long audioDecoderGetChannels(long objID, TranscoderLongByReference pChannel);
	public native long audioDecoderBuffersCreate(long objID, long decodeCnt);
	public native long audioDecoderBuffersAllocate(long objID, long size, long hwFlags, long arch);

	// audio encode
	public native long audioEncoderAdd(long objID, long codec, long configSize, TranscoderLongByReference pResult);
	public native long audioEncoderSetSampleRate(long objID, long encoderIdx, long sampleRate);
	public native long audioEncoderSetChannels(long objID, long encoderIdx, long channelCount);
	public native long audioEncoderSetQuality(long objID, long encoderIdx, double quality);
	public native long audioEncoderSetBitrate(long objID, long encoderIdx, long bitrate);
	public native long audioEncoderSetParameterValues(long objID, long encoderIdx, TranscoderNativeParameterValue parameterValues[]);
	public native long audioEncoderGetParameterValues(long objID, long encoderIdx, TranscoderNativeParameterValue parameterValues[]);
	public native long audioEncoderInitialize(long objID, long encoderIdx);
	public native long audioEncoderGetHeaders(long objID, long encoderIdx, List<TranscoderPacket> listPackets);
	public native long audioEncoderAddSampleBuffer(long objID, long encoderIdx, long sampleCount, List<TranscoderPacket> listPackets);
	
	// logging
	public native long getLogStatements(long objID, List<TranscoderLogStatement> lstLog);
	
}
