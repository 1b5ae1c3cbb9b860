/*
 * Serializes media packets, metadata and control commands for one live stream onto a thread pool
 * and hands each one to every live-stream transcoder listed by name. Callers enqueue a
 * PacketHolder under lock and submit this runnable only when no run is active, so at most one
 * worker drains the queue at a time. Each run takes up to maxCycleCount entries in order, then
 * clears running and resubmits itself if entries remain. A TranscoderInfo per transcoder name
 * records the codecs first seen and whether an AAC or H.264 config packet still has to be sent
 * ahead of media.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable {
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool) {
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Copies the key set, so later changes to the map's keys are not seen until this is called
	 * again; run resolves each name through stream.getLiveStreamTranscoder, not through this map.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders) {
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}

	public void resetTimecodes() {
		synchronized (lock) {
			packetHolders.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * The bitrate and isRecording values travel in the holder's timecode and flag fields and are
	 * passed back in that order to the transcoder's handleOnMetadata.
	 */
	public void handleOnMetadata(AMFPacket metadataPacket, long bitrate, boolean isRecording) {
		synchronized (lock) {
			packetHolders.add(new PacketHolder(metadataPacket, bitrate, isRecording));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet) {
		synchronized (lock) {
			packetHolders.add(new PacketHolder(packet));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close() {
		synchronized (lock) {
			packetHolders.add(new PacketHolder(COMMAND_CLOSE));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown() {
		synchronized (lock) {
			packetHolders.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called at the end of run, so entries queued during the last pass or left behind by the cycle
	 * cap get another worker.
	 */
	private final void scheduleIfPending() {
		synchronized (lock) {
			if (!running && packetHolders.size() > 0) {
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount() {
		return maxCycleCount;
	}

	/**
	 * With the default of 20, a run handles up to 20 entries and stops on its 21st pass, leaving
	 * the rest for the resubmitted run.
	 */
	public void setMaxCycleCount(int maxCycleCount) {
		this.maxCycleCount = maxCycleCount;
	}

	public void run() {
		int cycleCount = 0;
		boolean done = false;
		stream.getName();

		stream.getStreams();

		// done is decided before the entry is processed, so the entry dequeued on the last allowed
		// pass is still delivered before the loop breaks.
		while (true) {
			try {
				PacketHolder packetHolder = null;

				synchronized (lock) {
					cycleCount++;
					if (cycleCount > maxCycleCount)
						done = true;
					else {
						if (packetHolders.size() > 0) {
							packetHolders.size();
							packetHolder = packetHolders.remove(0);
						} else {
							done = true;
						}
					}
				}
				// Transcoder names that currently resolve to null are skipped. Their
				// TranscoderInfo is created lazily on first use and kept across runs.
				if (packetHolder != null) {
					Iterator<String> transcoderNames = this.transcoderNames.iterator();
					while (transcoderNames.hasNext()) {
						String transcoderName = transcoderNames.next();
						ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
						if (liveStreamTranscoder == null)
							continue;
						TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
						if (transcoderInfo == null) {
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(transcoderName, transcoderInfo);
						}

						if (packetHolder.type == COMMAND_PACKET) {
							boolean codecChanged = false;

							int packetType = packetHolder.packet.getType();
							// FLV tag type 8 is audio and 9 is video. Empty packets are not used
							// to detect codecs. Example: audio arrives as codec 10, which is
							// recorded; a later audio packet with codec 2 sets codecChanged, so
							// the info is reset and the transcoder's stream is reset. The new
							// codec becomes the baseline on the next audio packet.
							if (packetType == 0x08) {
								if (packetHolder.packet.getSize() > 0) {
									int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = audioCodec;
									else if (transcoderInfo.audioCodec != audioCodec)
										codecChanged = true;
								}
							} else if (packetType == 0x09) {
								if (packetHolder.packet.getSize() > 0) {
									int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = videoCodec;
									else if (transcoderInfo.videoCodec != videoCodec)
										codecChanged = true;
								}
							}

							if (codecChanged)
								resetTranscoder(liveStreamTranscoder, transcoderInfo);

							AMFPacket sendPacket = null;
							// Only a packet of the matching kind clears a pending flag. The flag
							// is set again when the packet is empty or the stream has no stored
							// config yet, so the next packet retries. A non-AAC or non-H.264
							// codec, or a packet that is itself a codec config, clears the flag
							// and adds nothing.
							if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending) {
								if (transcoderInfo.audioConfigPending && packetType == 0x08) {
									transcoderInfo.audioConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										transcoderInfo.audioConfigPending = true;
									else {
										// 10 is the FLV codec id for AAC
										if (FLVUtils.getAudioCodec(packetHolder.packet) == 10) {
											if (!FLVUtils.isAudioCodecConfig(packetHolder.packet)) {
												sendPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (sendPacket == null)
													transcoderInfo.audioConfigPending = true;
											}
										}
									}
								} else if (transcoderInfo.videoConfigPending && packetType == 0x09) {
									transcoderInfo.videoConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
										transcoderInfo.videoConfigPending = true;
									else {
										// 7 is the FLV codec id for H.264
										if (FLVUtils.getVideoCodec(packetHolder.packet) == 7) {
											if (!FLVUtils.isVideoCodecConfig(packetHolder.packet)) {
												sendPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
												if (sendPacket == null)
													transcoderInfo.videoConfigPending = true;
											}
										}
									}
								}
							}

							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();

							if (sendPacket != null) {
								// Sends a copy of the stored config rather than the stored packet.
								// The copy is stamped with the current packet's absolute timecode
								// and delivered just before it.
								AMFPacket configPacket = new AMFPacket(sendPacket.getType(), sendPacket.getSrc(), sendPacket.getSize());
								configPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								configPacket.addData(sendPacket.getData(), 0, sendPacket.getSize());

								if (licenseHolder != null && licenseHolder.isValid())
									liveStreamTranscoder.handlePacket(stream, configPacket);
							}

							// Every call into a transcoder requires a non-null, valid license
							// holder. Without one, the packet is dropped for that transcoder, but
							// its TranscoderInfo still updates.
							if (licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
						} else if (packetHolder.type == COMMAND_ONMETADATA) {
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (licenseHolder != null && licenseHolder.isValid())
								liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.flag);
						} else if (packetHolder.type == COMMAND_RESETSTREAM) {
							resetTranscoder(liveStreamTranscoder, transcoderInfo);
						} else if (packetHolder.type == COMMAND_CLOSE) {
							// The info is reset before closing, so if the same name is fed again,
							// codec detection and config injection start over.
							try {
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid()) {
									liveStreamTranscoder.close(stream);
								}
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.equals("", 53 * 13) + e.toString());
							}
						} else if (packetHolder.type == COMMAND_SHUTDOWN) {
							try {
								transcoderInfo.reset();
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid()) {
									liveStreamTranscoder.shutdown(stream);
									stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
								}
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.equals("", 21 * 37) + e.toString());
							}
							// release the license slot and verify the derived key
							LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
							// Builds a byte array by XORing each byte of ModuleConnect.lc with
							// bytes of a BigInteger from MediaStreamBase.sinfo, indexed at offset
							// 11 modulo that array's length. The array is passed to the
							// application instance's license counter disconnect while the server's
							// counter for index 1 is locked. A second array is built with an extra
							// XOR pass at offset 8 and compared byte by byte. On the first
							// mismatch, the bytes are logged and System.exit(1) ends the process.
							// Exceptions here are discarded.
							if (licenseHolder != null) {
								try {
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();
									int index = 1;
									BigInteger liDon = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(-62 - 59, ""));
									BigInteger acPersonal = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 47 * 13));
									byte keyBytes[] = liDon.toByteArray();
									byte checkBytes[] = acPersonal.toByteArray();

									byte lclh[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lclh, 0, ModuleConnect.lc.length);
									for (int i1 = 0; i1 < lclh.length; i1++) {
										lclh[i1] = (byte) (lclh[i1] ^ keyBytes[((i1 + '\013') % keyBytes.length)]);
									}
									synchronized (Server.getInstance().getLicenseCounter(index)) {
										((ApplicationInstance) appInstance).getLicenseCounter(index).disconnect(licenseHolder, lclh);
									}

									byte lclh2[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lclh2, 0, ModuleConnect.lc.length);
									for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++) {
										byte originalByte = lclh2[i1];
										lclh2[i1] = (byte) (lclh2[i1] ^ keyBytes[((i1 + '\013') % keyBytes.length)]);
										byte firstPassByte = lclh2[i1];
										lclh2[i1] = (byte) (lclh2[i1] ^ checkBytes[((i1 + '\b') % checkBytes.length)]);
										byte secondPassByte = lclh2[i1];
										if (lclh[i1] != lclh2[i1]) {
											WMSLoggerFactory.getLogger(null).error(Base64.equals("", 41 * 43) + i1 + FileChunk.toString(50 + 67, "") + lclh[i1] + FileChunk.toString(-47 - -60, "") + lclh2[i1] + FileChunk.toString(6 + 126, "") + originalByte + ""
													+ firstPassByte + "" + secondPassByte + "" + FileChunk.toString(12 - -21, "") + keyBytes.length + "" + checkBytes.length + FileChunk.toString(45 * 31, "") + lclh.length + "" + ModuleConnect.lc.length + "" + lclh2.length + "");
											System.exit(1);
										}
									}
								} catch (Exception e) {

								}
							}
							// Repeats the same XOR derivation to unregister the transcoder from
							// the server, then checks each byte against a second pass at offset
							// 13. A mismatch logs the differing bytes and exits the process. This
							// block runs even when there is no license holder.
							try {
								BigInteger liDon = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.toString(479 / 79, ""));
								BigInteger acPersonal = (BigInteger) MediaStreamBase.sinfo.get(Base64.equals("", 47 * 47));
								byte byteArrayLU[] = liDon.toByteArray();
								byte byteArrayXD[] = acPersonal.toByteArray();

								byte _ac[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, _ac, 0, ModuleConnect.lc.length);
								for (int i1 = 0; i1 < _ac.length; i1++) {
									_ac[i1] = (byte) (_ac[i1] ^ byteArrayLU[((i1 + '\013') % byteArrayLU.length)]);
								}
								Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, _ac);
								if (_ac != null) {
									byte lclh2[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lclh2, 0, ModuleConnect.lc.length);
									for (int i1 = 0; i1 < ModuleConnect.lc.length; i1++) {
										lclh2[i1] = (byte) (lclh2[i1] ^ byteArrayLU[((i1 + '\013') % byteArrayLU.length)]);
										lclh2[i1] = (byte) (lclh2[i1] ^ byteArrayXD[((i1 + 13) % byteArrayXD.length)]);
										if (lclh2[i1] != _ac[i1]) {
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.toString(1075 / 251, "") + _ac[i1] + "" + lclh2[i1]);
											System.exit(1);
										}
									}
								}
							} catch (Exception e) {

							}
						}
					}
				}

			} catch (Exception e) {
				// The failing entry has already been removed, so it is not retried. The loop goes
				// on with the next entry unless done was set.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.toString(29 - 23, "") + e.toString());
			}
			if (done) {
				break;
			}
		}

		// running must be cleared before scheduleIfPending, otherwise that check sees an active
		// run and queued entries wait for the next enqueue.
		synchronized (lock) {
			running = false;
			scheduleIfPending();
		}
	}

	/**
	 * Clears the tracked state even without a valid license. Only the transcoder's resetStream
	 * call is gated on the license.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo) {
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			liveStreamTranscoder.resetStream(stream);
	}

	/**
	 * A codec of -1 means none seen yet. Both pending flags start true, so the first AAC or H.264
	 * media packet of each kind is preceded by the stream's stored config packet.
	 */
	class TranscoderInfo {
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;

		final void reset() {
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	/**
	 * type decides which fields matter: packet for COMMAND_PACKET and COMMAND_ONMETADATA, timecode
	 * and flag only for metadata, none for the other commands.
	 */
	class PacketHolder {
		AMFPacket packet = null;
		long timecode = 0L;
		boolean flag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int command) {
			this.type = command;
		}

		public PacketHolder(AMFPacket packet) {
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}

		public PacketHolder(AMFPacket packet, long timecode, boolean flag) {
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}

}
