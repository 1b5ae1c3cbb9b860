/*
 * Scans DVR storage for archived stream containers, groups them by base stream name into sorted
 * version sets, and hands each version's manifest to the stream version handler. init must run
 * first, because it copies the manager, base stream name, application instance, version handler,
 * storage directory and file-system class that every later step reads. loadArchivedRecordings
 * drives the flow. discoverStreams lists and validates containers and renames malformed ones
 * through handleBadDvrFolder, then loadStreamVersions loads the manifests and lets the handler
 * choose the recording and playback stores. shouldLoadStream and shouldLoadStreamVersion accept
 * everything here and can be overridden to filter.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader
  implements IDvrRecordingsLoader
{
  private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;
  protected IApplicationInstance appInstance;
  protected IDvrStreamManager dvrMgr;
  protected IDvrStreamVersionHandler streamVersionHandler;
  protected String dvrStorageDir;
  protected String fileSystemClass;
  protected String streamName;

  /**
   * Copies configuration from the manager once. The setters below can replace the storage
   * directory, file-system class or version handler afterwards, and the new values take effect on
   * the next load because every step reads them through the getters.
   */
  public void init(IDvrStreamManager mgr)
  {
    this.dvrMgr = mgr;
    this.streamName = mgr.getStreamBaseName();
    this.appInstance = mgr.getApplicationInstance();
    this.streamVersionHandler = mgr.getStreamVersionHandler();

    this.dvrStorageDir = mgr.getDvrStorageDir();

    this.fileSystemClass = mgr.getDvrFileSystemClass();
  }

  public void loadArchivedRecordings()
  {
    // Keys are base stream names in sorted order and values are the version numbers found on disk,
    // in ascending order. The map is empty when storage holds no containers.
    SortedMap streamVersionMap = discoverStreams();
    for (Map.Entry entry : (java.util.Set<Map.Entry>)streamVersionMap.entrySet())
    {
      String archivedStream = (String)entry.getKey();
      SortedSet versions = (SortedSet)entry.getValue();
      // A rejected stream is only logged at info level and none of its versions are touched.
      // Accepted versions are loaded under this manager's own streamName, which loadStreamVersions
      // uses for every version.
      if (!shouldLoadStream(archivedStream, versions))
      {
        WMSLoggerFactory.getLogger(loggerClass).info(
          String.format(Base64.equals("", 11 * 27), 
          new Object[] { Base64.equals("", -47 - -40), this.appInstance.getContextStr(), archivedStream }));
      }
      else
        loadStreamVersions(versions);
    }
  }

  /**
   * Versions are visited in ascending order because the set is sorted. Store selection runs once,
   * after every version has been handled.
   */
  protected void loadStreamVersions(SortedSet<Integer> versions)
  {
    // Read through the getter, so a subclass override or a value set with setStreamVersionHandler
    // is used.
    IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
    for (Integer version : versions)
    {
      if (!shouldLoadStreamVersion(this.streamName, version, versions))
      {
        WMSLoggerFactory.getLogger(loggerClass).info(
          String.format(FileChunk.toString(19 - -5, ""), 
          new Object[] { FileChunk.toString(910 / 145, ""), this.appInstance.getContextStr(), this.streamName, version }));
      }
      else {
        // The store name is the base name with the version number appended, and it names the
        // container whose manifest is read.
        String streamStoreName = this.streamName + "" + String.valueOf(version);
        DvrManifestHolder manifest = loadManifest(streamStoreName);
        // Without a manifest the version is skipped with a warning, and the handler never learns
        // of it.
        if (manifest == null)
        {
          WMSLoggerFactory.getLogger(loggerClass).warn(
            String.format(FileChunk.toString(89 - 30, ""), 
            new Object[] { FileChunk.toString(39 * 61, ""), this.appInstance.getContextStr(), this.streamName, version }));
        }
        else {
          // The handler receives the whole version set so that it can relate this version to the
          // others.
          versionHandler.handleArchivedStream(this.dvrMgr, this.streamName, streamStoreName, versions, manifest);
        }
      }
    }
    // Stores are chosen only when the manager already holds at least one stream store after the
    // loop.
    if ((!this.dvrMgr.getStreamStores().isEmpty()) && (versionHandler != null))
    {
      IDvrStreamStore stream;
      // A recording store is picked only when the manager can record, and that store also becomes
      // the default streaming store.
      if (this.dvrMgr.canRecord())
      {
        stream = versionHandler.determineExistingStoreForRecording(this.dvrMgr, this.streamName);
        if (stream != null)
        {
          this.dvrMgr.setRecordingStreamStore(stream);
          this.dvrMgr.setDefaultStreamingStore(stream);
        }
      }

      // Runs after the recording choice, so a non-null playback store replaces that default. A
      // null result leaves the recording store as the default.
      stream = versionHandler.determineExistingStoreForPlaying(this.dvrMgr, this.streamName);
      if (stream != null)
        this.dvrMgr.setDefaultStreamingStore(stream);
    }
  }

  /**
   * Hook that accepts every stream in this class.
   */
  public boolean shouldLoadStream(String archivedStream, SortedSet<Integer> versions)
  {
    return true;
  }

  public boolean shouldLoadStreamVersion(String archivedStream, Integer version, SortedSet<Integer> allVersions)
  {
    return true;
  }

  /**
   * The file system is rooted at the storage directory for the application context. Each listed
   * container must pass the name filter, contain the expected entry, and yield both a base name
   * and a non-negative version through the '.'-based parsers in DvrStreamManagerUtils.
   */
  protected SortedMap<String, SortedSet<Integer>> discoverStreams() {
    SortedMap streamVersionMap = new TreeMap();

    String contextStr = this.appInstance.getContextStr();
    IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
    String[] versionedStreams = fileSystem.listContainers();
    // A null or empty listing returns the empty map and renames nothing.
    if ((versionedStreams == null) || (versionedStreams.length <= 0))
    {
      return streamVersionMap;
    }

    for (String versionedStream : versionedStreams)
    {
      // Names that do not belong to this stream are skipped silently and are not renamed.
      if (!isValidStreamStoreName(this.streamName, versionedStream)) {
        continue;
      }

      String streamBase = null;
      int streamVersion = -1;
      boolean badDvrFolder = false;

      // The container counts as valid only if this particular path inside it exists. Otherwise it
      // is treated as bad and renamed.
      if (!fileSystem.doesStreamContainerExist(contextStr + "" + versionedStream + "" + Base64.equals("", 38 + 50)))
      {
        WMSLoggerFactory.getLogger(loggerClass).error(
          String.format(Base64.equals("", 532 / 103), 
          new Object[] { Base64.equals("", 356 / 69), contextStr, versionedStream }));
        badDvrFolder = true;
      }
      else
      {
        streamBase = DvrStreamManagerUtils.parseVersionedStreamForBase(versionedStream);
        if (streamBase == null)
        {
          WMSLoggerFactory.getLogger(loggerClass).warn(
            String.format(FileChunk.toString(15 + 1, ""), 
            new Object[] { Base64.equals("", 832 / 119), contextStr, versionedStream }));
          badDvrFolder = true;
        }
        else {
          streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStream);
          // The version parser returns -1 when parsing fails, so a negative value marks the folder
          // as bad.
          if (streamVersion < 0) {
            WMSLoggerFactory.getLogger(loggerClass).warn(
              String.format(Base64.equals("", 26 - -7), 
              new Object[] { FileChunk.toString(27 * 13, ""), contextStr, versionedStream }));
            badDvrFolder = true;
          }
        }
      }

      // Bad folders are renamed and never enter the map, so no version is loaded from them.
      if (badDvrFolder)
      {
        handleBadDvrFolder(fileSystem, contextStr, versionedStream);
      }
      else
      {
        // Repeated versions for one base collapse, because the values are TreeSets.
        if (!streamVersionMap.containsKey(streamBase))
        {
          streamVersionMap.put(streamBase, new TreeSet());

        }

        SortedSet versions = (SortedSet)streamVersionMap.get(streamBase);
        versions.add(Integer.valueOf(streamVersion));
      }
    }
    return streamVersionMap;
  }

  protected boolean isValidStreamStoreName(String streamBase, String versionedName)
  {
    // Names that do not start with the base stream name are rejected before the suffix is checked.
    if (!versionedName.startsWith(streamBase + ""))
    {
      return false;
    }

    int idx = versionedName.lastIndexOf("");
    if (idx == -1)
    {
      return false;
    }

    String versionStr = versionedName.substring(idx + 1);
    return versionStr.matches(FileChunk.toString(115 + 25, ""));
  }

  /**
   * A failed rename is only logged, and the folder stays under its old name.
   */
  protected void handleBadDvrFolder(IDvrFileSystem fileSystem, String contextStr, String versionedStream)
  {
    String newFolder = determineNewBadFolderName(fileSystem, versionedStream);
    WMSLoggerFactory.getLogger(loggerClass).error(
      String.format(FileChunk.toString(9 * 11, ""), 
      new Object[] { Base64.equals("", 9 + 7), contextStr, versionedStream, newFolder }));
    if (!fileSystem.rename(versionedStream, newFolder))
      WMSLoggerFactory.getLogger(loggerClass).error(
        String.format(FileChunk.toString(348 / 67, ""), 
        new Object[] { Base64.equals("", 21 - -24), contextStr, versionedStream, newFolder }));
  }

  /**
   * The plain suffixed name is tried first, then the same suffix with a counter starting at 0.
   * Example: if the suffixed name and counters 0 and 1 already exist, the loop stops at 2 and that
   * name is returned. The loop keeps going for as long as names exist.
   */
  protected String determineNewBadFolderName(IDvrFileSystem fileSystem, String versionedStream)
  {
    String baseName = versionedStream + Base64.equals("", 695 / 225);
    if (!fileSystem.exists(baseName))
    {
      return baseName;
    }

    // append an increasing counter until a free name is found
    int count = 0;
    while (true)
    {
      String name = versionedStream + Base64.equals("", 50 - 35) + count;
      if (!fileSystem.exists(name))
      {
        break;
      }
      count++;
    }

    // Rebuilt with the same count that the loop found free, so it equals the name just checked.
    return versionedStream + Base64.equals("", 50 - 35) + count;
  }

  private final DvrManifestHolder loadManifest(String streamStoreName)
  {
    // This file system is rooted at the store's own directory, context plus separator plus store
    // name, rather than at the storage root that discoverStreams used.
    IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(this.appInstance, getFileSystemClass(), getDvrStorageDirectory(), this.appInstance.getContextStr() + IDvrFileSystem.separator + streamStoreName);

    DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(this.appInstance, fileSystem);
    // Null when the parser finds no primary manifest, and the caller then skips the version.
    DvrManifestHolder holder = parser.retrieveManifest();
    if (holder != null)
    {
      holder.getPropertyBoolean(Base64.equals("", 1016 / 203), false);
      holder.getPropertyBoolean(FileChunk.toString(50 - -40, ""), false);
    }

    return holder;
  }

  public IApplicationInstance getAppInstance()
  {
    return this.appInstance;
  }

  public IDvrStreamVersionHandler getStreamVersionHandler()
  {
    return this.streamVersionHandler;
  }

  public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
  {
    this.streamVersionHandler = streamVersionHandler;
  }

  public void setDvrStorageDirectory(String dvrStorageDir)
  {
    this.dvrStorageDir = dvrStorageDir;
  }

  public String getDvrStorageDirectory()
  {
    return this.dvrStorageDir;
  }

  public void setFileSystemClass(String fsClass)
  {
    this.fileSystemClass = fsClass;
  }

  public String getFileSystemClass()
  {
    return this.fileSystemClass;
  }
}
