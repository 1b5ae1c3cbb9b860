/*
 * Holds five flags for a DVR stream store (recording, paused, live, can-record, can-play) and
 * converts them to and from two bytes. serialize writes a format byte of 1 followed by a bit mask.
 * deserialize reads the same two bytes in the same order and decodes the mask, so both methods
 * must keep the same bit assignments. canRecord and isCanRecord, and likewise canPlay and
 * isCanPlay, return the same field.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
  private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;
  private boolean recording;
  private boolean recordingPaused;
  private boolean live;
  private boolean canRecordFlag;
  private boolean canPlayFlag;

  public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecordFlag, boolean canPlayFlag)
  {
    this.recording = recording;
    this.recordingPaused = recordingPaused;
    this.live = live;
    this.canRecordFlag = canRecordFlag;
    this.canPlayFlag = canPlayFlag;
  }

  public boolean isCanRecord()
  {
    return this.canRecordFlag;
  }

  public void setCanRecord(boolean canRecordFlag)
  {
    this.canRecordFlag = canRecordFlag;
  }

  public boolean isCanPlay()
  {
    return this.canPlayFlag;
  }

  public void setCanPlay(boolean canPlayFlag)
  {
    this.canPlayFlag = canPlayFlag;
  }

  public void setRecording(boolean recording)
  {
    this.recording = recording;
  }

  public void setRecordingPaused(boolean recordingPaused)
  {
    this.recordingPaused = recordingPaused;
  }

  public void setLive(boolean live)
  {
    this.live = live;
  }

  public boolean isRecording()
  {
    return this.recording;
  }

  public boolean isRecordingPaused()
  {
    return this.recordingPaused;
  }

  public boolean isLive()
  {
    return this.live;
  }

  public boolean canRecord()
  {
    return this.canRecordFlag;
  }

  public boolean canPlay()
  {
    return this.canPlayFlag;
  }

  /**
   * Example: with recording, live and canPlay set, the result is {1, 21}, because 1 + 4 + 16 = 21.
   */
  public byte[] serialize()
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    serialize(new DataOutputStream(baos));
    return baos.toByteArray();
  }

  public void serialize(DataOutputStream dos)
  {
    try
    {
      // version byte followed by a bit mask of the state flags
      dos.writeByte(1);
      // Bit values are recording 1, paused 2, live 4, canRecord 8 and canPlay 16. The largest sum
      // is 31, so the byte cast never overflows.
      byte flags = 0;
      if (this.recording)
        flags = 1;
      if (this.recordingPaused)
        flags = (byte)(flags + 2);
      if (this.live)
        flags = (byte)(flags + 4);
      if (this.canRecordFlag)
        flags = (byte)(flags + 8);
      if (this.canPlayFlag)
        flags = (byte)(flags + 16);
      dos.writeByte(flags);
    }
    catch (Exception serEx)
    {
      // Write errors are logged and swallowed, so the caller gets whatever bytes were already
      // written.
      WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", 494 / 129) + serEx.toString());
      serEx.printStackTrace();
    }
  }

  public static DvrStreamStoreState deserialize(byte[] rawdata)
  {
    return deserialize(ByteBuffer.wrap(rawdata));
  }

  /**
   * Reads two bytes from the buffer's current position and advances it. The first byte is read but
   * takes no part in decoding. A buffer shorter than two bytes throws BufferUnderflowException,
   * which is logged, and null is returned.
   */
  public static DvrStreamStoreState deserialize(ByteBuffer bb)
  {
    try
    {
      int version = bb.get();
      byte maskedSettings = bb.get();
      // Example: a mask of 21 sets recording, live and canPlay and leaves the other two flags
      // false.
      boolean recording = (maskedSettings & 0x1) != 0;
      boolean recordingPaused = (maskedSettings & 0x2) != 0;
      boolean live = (maskedSettings & 0x4) != 0;
      boolean canRecord = (maskedSettings & 0x8) != 0;
      boolean canPlay = (maskedSettings & 0x10) != 0;
      return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals("", 14 - -12) + e.toString());
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public String toString()
  {
    // The five flags are passed in field order, matching the order used for the bit mask.
    return String.format(FileChunk.toString(47 * 37, ""), new Object[] { Boolean.valueOf(this.recording), 
      Boolean.valueOf(this.recordingPaused), Boolean.valueOf(this.live), 
      Boolean.valueOf(this.canRecordFlag), Boolean.valueOf(this.canPlayFlag) });
  }
}
