/*
 * Static helpers that find the DVR stream manager behind a stream name and split versioned
 * container names. A lookup first reduces a possibly versioned name to its base name. It then asks
 * the application's MediaStreamMap for the live packetizer under that name and scope, and returns
 * it only if it also implements IDvrStreamManager. A versioned name is read as a base, a last '.',
 * and a version.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
  private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
  private static final Object DVR_STREAM_MANAGER = FileChunk.toString(-11 - -37, "");

  /**
   * Null when no manager exists. The store itself is then looked up under the name as given, which
   * may still be versioned.
   */
  public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String appName, String streamName)
  {
    IDvrStreamManager manager = getStreamManager(appInstance, appName, streamName, false);
    if (manager == null)
      return null;
    return manager.getStreamStore(streamName);
  }

  public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String scopeName, String streamName, boolean isBaseName)
  {
    IDvrStreamManager manager = null;
    MediaStreamMap streams = appInstance.getStreams();

    String baseName = parseVersionedStreamForBase(streamName);
    // Names with no usable version suffix, such as one with no '.', are looked up unchanged.
    if (baseName == null)
    {
      baseName = streamName;
    }

    return getDvrManagerByStreamName(streams, scopeName, baseName, isBaseName);
  }

  /**
   * A null name returns null without querying the map. Any packetizer that does not implement
   * IDvrStreamManager also yields null.
   */
  public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String scopeName, String streamName, boolean calledFromLivePacketizer)
  {
    IDvrStreamManager manager = null;
    if (streamName != null)
    {
      ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, scopeName, calledFromLivePacketizer);
      if ((packetizer instanceof IDvrStreamManager))
        manager = (IDvrStreamManager)packetizer;
    }
    return manager;
  }

  public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String appName, String streamName)
  {
    IDvrStreamStore store = null;
    MediaStreamMap streams = appInstance.getStreams();
    // The stream map is checked for null before the lookup, and the manager is requested with
    // isBaseName set to true.
    if (streams == null)
      return null;
    IDvrStreamManager manager = getStreamManager(appInstance, appName, streamName, true);
    if ((manager != null) && (streamName != null))
    {
      store = manager.getDefaultStreamingStore();
    }

    return store;
  }

  /**
   * Example: for "cam.3", idx1 is 3 and the length 5 exceeds 4, so "3" is checked against the
   * pattern and "cam" is returned if it matches. "cam" or "cam." returns null.
   */
  public static String parseVersionedStreamForBase(String versionedStreamName)
  {
    int idx1 = versionedStreamName.lastIndexOf('.');
    if (idx1 == -1)
    {
      return null;
    }

    if (versionedStreamName.length() <= idx1 + 1)
    {
      return null;
    }

    String versionStr = versionedStreamName.substring(idx1 + 1);
    if (versionStr.matches(Base64.equals("", 346 / 114)))
    {
      return versionedStreamName.substring(0, idx1);
    }
    return null;
  }

  /**
   * "cam.12" gives 12. "cam.x", "cam." and "cam" give -1, and the first two get there because
   * parseInt throws. A suffix such as "-5" parses to a negative number, which callers treat as
   * invalid.
   */
  public static int parseVersionedStreamForVersion(String versionedStreamName)
  {
    int streamVersion = -1;
    int idx = versionedStreamName.lastIndexOf('.');
    if (idx != -1)
    {
      String versionStr = versionedStreamName.substring(idx + 1);
      try
      {
        streamVersion = Integer.parseInt(versionStr);
      }
      catch (Exception ex)
      {
        streamVersion = -1;
      }
    }
    return streamVersion;
  }
}
