/*
 * Keeps the per-application registry of MediaCasterStreamItem objects, keyed by an id built from
 * stream name, packetizer and repeater id, plus a second map from a player's stream-source key to
 * the id of the item that player is attached to. Both maps are guarded by the application
 * instance's clients read/write lock, which is also handed out through getLock. Callers obtain
 * items through the acquire variants, which create on demand via getOrCreateItem and then raise
 * the item's own count, and give them back through release, which can drop an unused item.
 * doWatchdog periodically removes items that report themselves finished, while registerPlayer and
 * unregisterPlayer move players between items and keep the source map in step.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
    private IApplicationInstance appInstance                    = null;
    /**
     * Items by id from MediaCasterItem.getIdString; an entry whose isValid is false is replaced on
     * the next getOrCreateItem for that id.
     */
    private Map<String, MediaCasterStreamItem> mediaCasters     = new HashMap<String, MediaCasterStreamItem>();
    /**
     * Maps a key from getStreamSourceKey to the id the player was last registered under; only keys
     * above zero are ever stored.
     */
    private Map<Long,String> streamSrcToMediaCasterIds          = new HashMap<Long,String>();
    /**
     * Not a private lock: it is the application's clients lock, so every lock taken here also
     * contends with other holders of that lock.
     */
    private WMSReadWriteLock lock                               = null;
    /**
     * Raised under the write lock before each new item, so every item gets a distinct number;
     * doWatchdog uses it to tell a replacement item from the one it checked.
     */
    private long lastUniqueId = 0;
	private MediaCasterStreamManager streamManager                   = null;
    
    public MediaCasterStreamMap(IApplicationInstance appInstance)
    {
        streamManager = new MediaCasterStreamManager(this);
        
        this.appInstance = appInstance;
        lock = appInstance.getClientsLockObj();
    }
    
    public WMSReadWriteLock getLock()
    {
        return lock;
    }
    
    public MediaCasterStreamManager getStreamManager()
    {
        return streamManager;
    }
    
    public IApplicationInstance getApplicationInstance()
    {
        return appInstance;
    }
    
    /**
     * Returns 0 if reading the map throws, after logging.
     */
    public int getMediaCasterCount()
    {
        int count = 0;
        
        lock.readLock().lock();
        
        try
        {
            count = mediaCasters.size();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(108 - 9, "")+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return count;
    }
    
    /**
     * Takes a snapshot under the read lock so each item's doWatchdog runs without holding the
     * shared lock, then removes finished items under the write lock.
     */
    public void doWatchdog()
    {
        List<MediaCasterStreamItem> mediaCastersCopy = null;
        
        lock.readLock().lock();
        
        try
        {
            mediaCastersCopy = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(123 - 56, "")+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        List<MediaCasterStreamItem> mediaCastersToRemove = new ArrayList<MediaCasterStreamItem>();

        if (mediaCastersCopy != null)
        {
        	// The validator callbacks bracket the pass and are only called when a snapshot was
        	// taken.
        	IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
        	if (validator != null)
        		validator.onValidateMediaCastersStart(appInstance);

        	for(MediaCasterStreamItem mediaCaster : mediaCastersCopy)
            {
                // A true result means the item is finished and should leave the map.
                if (mediaCaster.doWatchdog())
                {
                    mediaCastersToRemove.add(mediaCaster);
                }
            }
        	
        	if (validator != null)
        		validator.onValidateMediaCastersStop(appInstance);

        }
        
        if (mediaCastersToRemove.size() > 0)
        {
            lock.writeLock().lock();
            
            try
            {
                for(MediaCasterStreamItem removedMediaCaster : mediaCastersToRemove)
                {
                    String mediaCasterId = removedMediaCaster.getMediaCasterId();
                    
                    MediaCasterStreamItem mediaCasterInMap = mediaCasters.get(mediaCasterId);
                    if (mediaCasterInMap != null)
                    {
                        // Removes only if the map still holds the same item: if id "live" was
                        // checked as uniqueId 3 but getOrCreateItem has since put uniqueId 4
                        // there, the newer item stays.
                        if (mediaCasterInMap.getUniqueId() == removedMediaCaster.getUniqueId())
                            mediaCasters.remove(mediaCasterId);
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(405 / 74, "")+e.toString());
            }
            finally
            {
                lock.writeLock().unlock();
            }
        }
    }
    
    /**
     * Empties both maps under the write lock first, then shuts the items down after the lock is
     * released; each shutdown has its own try so one failure does not stop the rest.
     */
    public void shutdown(boolean closePlayers)
    {
        List<MediaCasterStreamItem> mediaCastersCopy = null;
        
        lock.writeLock().lock();
        
        try
        {
            mediaCastersCopy = new ArrayList<MediaCasterStreamItem>();
            mediaCastersCopy.addAll(mediaCasters.values());
            // Later getOrCreateItem calls can still create fresh items after this point.
            mediaCasters.clear();
            streamSrcToMediaCasterIds.clear();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(58 - 46, "")+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
        
        if (mediaCastersCopy != null)
        {
            for(MediaCasterStreamItem mediaCaster : mediaCastersCopy)
            {
                try
                {
					mediaCaster.shutdown(closePlayers);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(55 * 45, "")+e.toString());
                }
            }
        }
    }

    private final String buildMediaCasterId(String streamName, String streamPacketizer, String streamRepeaterId, MediaCasterItem mediaCasterItem)
    {
    	return MediaCasterItem.getIdString(streamName, streamPacketizer, streamRepeaterId);
    }

    /**
     * Returns a copy of the ids so callers can iterate without the lock; the list is empty if
     * reading fails.
     */
    public List<String> getMediaCasterNames()
    {
        List<String> ret = new ArrayList<String>();
        
        lock.readLock().lock();
        
        try
        {
            ret.addAll(mediaCasters.keySet());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 107 + 98)+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return ret;
    }

    /**
     * Runs entirely under the write lock so two callers asking for the same id never both create
     * an item. It does not acquire the item; callers do that after the lock is released. Returns
     * null only when creation throws.
     */
    private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String streamExt, MediaCasterItem def, String streamPacketizer, String streamRepeaterId)
    {
    	MediaCasterStreamItem mediaCaster = null;
        
        lock.writeLock().lock();
        
        try
        {
        	mediaCaster = mediaCasters.get(mediaCasterId);
            // An invalidated item counts as absent and is overwritten by a new one.
            if (mediaCaster != null && !mediaCaster.isValid())
            	mediaCaster = null;
            if (mediaCaster == null)
            {
                lastUniqueId++;
                mediaCaster = new MediaCasterStreamItem(lastUniqueId);
                // The new item receives this map as its owner, along with the definition, which
                // may be null on the acquire(name) paths.
                mediaCaster.init(mediaCasterId, streamExt, def, this, streamPacketizer, streamRepeaterId);
                mediaCasters.put(mediaCasterId, mediaCaster);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", -31 - 56)+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
        
        return mediaCaster;
    }
  
   /**
    * Get the MediaCasterStreamItem registered under the given name
    * @param String name The MediaCaster id
    * @return MediaCasterStreamItem
    */
    public MediaCasterStreamItem getMediaCaster(String name)
    {
        return getMediaCaster(name, null, null);
    }
    
    /**
     * Read-only lookup that never creates; the id is built with the same getIdString formula as
     * getPlayMediaCasterId.
     */
    public MediaCasterStreamItem getMediaCaster(String name, String streamPacketizer, String streamRepeaterId)
    {
        String mediaCasterId = MediaCasterItem.getIdString(name, streamPacketizer, streamRepeaterId);
        MediaCasterStreamItem mediaCaster = null;
        
        lock.readLock().lock();
        
        try
        {
            mediaCaster = mediaCasters.get(mediaCasterId);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 3 * 39)+ mediaCasterId + Base64.equals("", -63 - -62)+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return mediaCaster;
    }
   /**
    * Get or create the MediaCasterStreamItem for the given name and acquire it
    * @param String name The MediaCaster id
    * @return MediaCasterStreamItem
    */
    public MediaCasterStreamItem acquire(String name, String streamPacketizer, String streamRepeaterId)
    {
        return acquire(name, streamPacketizer, streamRepeaterId, (String)null);
    }
    
    public MediaCasterStreamItem acquire(String name)
    {
        return acquire(name, null, null, (String)null);
    }
    
    public MediaCasterStreamItem acquire(String name, MediaCasterItem mediaCasterItem)
    {
        return acquire(name, null, null, mediaCasterItem);
    }
    
    /**
     * Splits the name into base name and extension with ModuleUtils.decodeStreamExtension, builds
     * the id, gets or creates the item, then raises the item's count outside the map lock.
     */
    public MediaCasterStreamItem acquire(String name, String streamPacketizer, String streamRepeaterId, MediaCasterItem mediaCasterItem)
    {
        MediaCasterStreamItem mediaCaster = null;
        
        String[] nameAndExt = ModuleUtils.decodeStreamExtension(name, Base64.equals("", -62 - -9));
        
        String mediaCasterName = nameAndExt[0];
        String streamExt = nameAndExt[1];
        
        boolean useO = mediaCasterName.indexOf(FileChunk.toString(635 / 123, "")) >= 0;
        int endO = mediaCasterName.indexOf("");
        
        if (!useO && endO >= 0)
        {
            String streamArgString = mediaCasterName.substring(endO + 1);
            mediaCasterName = mediaCasterName.substring(0, endO);
        }

    	String mediaCasterId = buildMediaCasterId(mediaCasterName, streamPacketizer, streamRepeaterId, mediaCasterItem);
		mediaCaster = getOrCreateItem(mediaCasterId, streamExt, mediaCasterItem, streamPacketizer, streamRepeaterId);
        
        // Null here means getOrCreateItem failed, and it is passed back unchanged.
        if (mediaCaster != null)
        	mediaCaster.acquire();

        return mediaCaster;
    }
    
    /**
     * Same lookup and creation path as acquire, but finishes with the item's acquireAndRelease
     * instead of acquire.
     */
    public MediaCasterStreamItem acquireAndRelease(String name, String streamPacketizer, String streamRepeaterId, MediaCasterItem mediaCasterItem)
    {
        MediaCasterStreamItem mediaCaster = null;
        
        String[] nameAndExt = ModuleUtils.decodeStreamExtension(name, Base64.equals("", 1072 / 212));
        
        String mediaCasterName = nameAndExt[0];
        String streamExt = nameAndExt[1];
        
        boolean useO = mediaCasterName.indexOf(FileChunk.toString(-7 - 48, "")) >= 0;
        int endO = mediaCasterName.indexOf("");
        
        if (!useO && endO >= 0)
        {
            String streamArgString = mediaCasterName.substring(endO + 1);
            mediaCasterName = mediaCasterName.substring(0, endO);
        }

        String mediaCasterId = buildMediaCasterId(mediaCasterName, streamPacketizer, streamRepeaterId, mediaCasterItem);
    	mediaCaster = getOrCreateItem(mediaCasterId, streamExt, mediaCasterItem, streamPacketizer, streamRepeaterId);
        
        if (mediaCaster != null)
        	mediaCaster.acquireAndRelease();

        return mediaCaster;
    }
    
   /**
    * Get or create the MediaCasterStreamItem for the given name, using the default MediaCaster of the stream type, and acquire it
    * @param String name The MediaCaster id
    * @return MediaCasterStreamItem
    */
    public MediaCasterStreamItem acquire(String name, String streamType)
    {
        return acquire(name, null, null, streamType);
    }
    
    /**
     * Resolves the definition in three steps: stream type to stream definition in the vhost, a
     * property of that definition to a media caster definition name, that name to a
     * MediaCasterItem in the vhost list. A failure at any step is logged and null is returned
     * without creating an item.
     */
    public MediaCasterStreamItem acquire(String name, String streamPacketizer, String streamRepeaterId, String streamType)
    {
        MediaCasterStreamItem mediaCaster = null;
        
        String[] nameAndExt = ModuleUtils.decodeStreamExtension(name, Base64.equals("", 49 * 29));
        
        String mediaCasterName = nameAndExt[0];
        String streamExt = nameAndExt[1];
        
        boolean useO = mediaCasterName.indexOf(FileChunk.toString(47 * 27, "")) >= 0;
        int endO = mediaCasterName.indexOf("");
        
        if (!useO && endO >= 0)
        {
            String streamArgString = mediaCasterName.substring(endO + 1);
            mediaCasterName = mediaCasterName.substring(0, endO);
        }
        
        IVHost vHost = appInstance.getVHost(); 
        
        // A null stream type means the application's configured stream type.
        if (streamType == null)
        	streamType = appInstance.getStreamType();
        StreamItem sh = vHost.getStreamTypes().getStreamDef(streamType);
        
        if (sh == null)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(1128 / 172, "")+streamType);
        }
        else
        {
	        String mediaCasterDefName = null;
	        WMSProperties streamProps = sh.getProperties();
	        // A stream definition without properties leaves the name null and ends in the error
	        // branch below.
	        if (streamProps != null)
	        	mediaCasterDefName = streamProps.getPropertyStr(Base64.equals("", 21 + 57), mediaCasterDefName);
	        
	        if (mediaCasterDefName == null)
	        {
	            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 13 * 21)+streamType);
	        }
	        else
	        {
	            MediaCasterItem mediaCasterDef = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
	            if (mediaCasterDef == null)
	            {
	                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 53 - -54)+mediaCasterDefName);
	            }
	            else
	            {
			    	String mediaCasterId = buildMediaCasterId(mediaCasterName, streamPacketizer, streamRepeaterId, mediaCasterDef);
	        		mediaCaster = getOrCreateItem(mediaCasterId, streamExt, mediaCasterDef, streamPacketizer, streamRepeaterId);

                    if (mediaCaster != null)
                    	mediaCaster.acquire();
	            }
	        }
        }
        
        return mediaCaster;
    }
    
   /**
    * Release a MediaCasterStreamItem.
    * This reduces the lock in the MediaCasterStreamItem by 1. 
    * @param MediaCasterStreamItem mediaCaster the MediaCasterStreamItem.
    */
    public void release(MediaCasterStreamItem mediaCaster)
    {
        mediaCaster.release();
    }

    /**
     * Release, count check and removal happen under one write lock, so getOrCreateItem cannot hand
     * out the item between the check and the removal.
     */
    public void release(MediaCasterStreamItem mediaCaster, boolean removeIfUnused)
    {
        boolean remove = false;
        
        lock.writeLock().lock();
        
        try
        {
        	mediaCaster.release();
            
            if (removeIfUnused && mediaCaster.getLockCount() == 0)
            {
            	// Marking it invalid means any caller still holding the reference, or a stale map
            	// entry, is treated as gone.
            	mediaCaster.setValid(false);
                mediaCasters.remove(mediaCaster.getMediaCasterId());
                remove = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 1145 / 246)+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
        
        if (remove)
        {
        	// Shutdown runs only after the shared lock is released.
        	mediaCaster.shutdown(false);
        }
    }
    
    /**
     * Drops whatever entry currently holds this item's id; it neither shuts the item down nor
     * touches the source map.
     */
    public void remove(MediaCasterStreamItem mediaCaster)
    {
        lock.writeLock().lock();
        
        try
        {
            mediaCasters.remove(mediaCaster.getMediaCasterId());
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 55 - 35)+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Keys of zero or below, including the -1 from getStreamSourceKey, are never looked up and
     * give null.
     */
    public String streamSrcToMediaCaster(long streamSrc)
    {
        if (streamSrc <= 0)
            return null;
        
        String mediaCasterId = null;
        
        lock.readLock().lock();
        
        try
        {
            mediaCasterId = streamSrcToMediaCasterIds.get(new Long(streamSrc));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.toString(374 / 78, "")+e.toString());
        }
        finally
        {
            lock.readLock().unlock();
        }
        
        return mediaCasterId;
    }
    
    public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
    {
        if (streamSrc <= 0)
            return;
        
        lock.writeLock().lock();
        
        try
        {
            streamSrcToMediaCasterIds.put(new Long(streamSrc), mediaCasterId);
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 53 * 61)+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    public void clearStreamSrcToMediaCaster(long streamSrc)
    {
        if (streamSrc <= 0)
            return;
        
        lock.writeLock().lock();
        
        try
        {
            streamSrcToMediaCasterIds.remove(new Long(streamSrc));
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.equals("", 828 / 176)+e.toString());
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }
    
    /**
     * Puts the client id in the upper 32 bits and adds the stream source: source 7 with client id
     * 2 gives (2 << 32) + 7 = 8589934599. With no client the key is just the source, and with no
     * player or parent stream it is -1.
     */
    private final long getStreamSourceKey(IMediaStreamPlay player)
    {
        long key = -1;
        if (player != null)
        {
            IMediaStream stream = player.getParent();
            if (stream != null)
            {
                key = stream.getSrc();
                IClient client = stream.getClient();
                if (client != null)
                	key += ((long)client.getClientId() << 32);
            }
        }
        
        return key;
    }
    
    /**
     * A null on either side counts as unequal, so a player with no recorded source is always
     * registered.
     */
    private final boolean idsEqual(String idA, String idB)
    {
        if (idA == null)
            return false;

        if (idB == null)
            return false;
        
        return idA.equals(idB);
    }

    /**
     * Does nothing when the recorded id for this player's source already equals its current id.
     * Otherwise the player is unregistered from the old item, registered with the new one, and the
     * source map is pointed at the new id. For example, a player moving from "a" to "b" leaves
     * item "a", joins item "b", and its key then maps to "b".
     */
    public void registerPlayer(IMediaStreamPlay player, MediaCasterItem mediaCasterItem)
    {
        long streamSourceKey = getStreamSourceKey(player);
        String sourceMediaCasterId = streamSrcToMediaCaster(streamSourceKey);
        String playerMediaCasterId = getPlayMediaCasterId(player, mediaCasterItem);
        String streamExt = player.getParent().getExt();
        String streamPacketizer = player.getParent().getLiveStreamPacketizer();
        String streamRepeaterId = player.getParent().getLiveStreamRepeater();
        
        if (!idsEqual(sourceMediaCasterId, playerMediaCasterId))
        {
            MediaCasterStreamItem mediaCaster = null;
            
            if (sourceMediaCasterId != null)
            {
            	// Goes through getOrCreateItem, so an old item that has left the map is recreated
            	// just to unregister the player, using the current stream's extension and
            	// settings.
            	mediaCaster = getOrCreateItem(sourceMediaCasterId, streamExt, mediaCasterItem, streamPacketizer, streamRepeaterId);
                
                if (mediaCaster != null)
                	mediaCaster.unregisterPlayer(player);
            }
            
        	mediaCaster = getOrCreateItem(playerMediaCasterId, streamExt, mediaCasterItem, streamPacketizer, streamRepeaterId);
            
            if (mediaCaster != null)
            	mediaCaster.registerPlayer(player);

            addStreamSrcToMediaCaster(streamSourceKey, playerMediaCasterId);
        }
    }
    
    /**
     * Looks the item up by the player's current id rather than the recorded one, and clears the
     * source entry either way.
     */
    public void unregisterPlayer(IMediaStreamPlay player, MediaCasterItem def)
    {
        long streamSourceKey = getStreamSourceKey(player);
        String playerMediaCasterId = getPlayMediaCasterId(player, def);
        String streamExt = player.getParent().getExt();
        String streamPacketizer = player.getParent().getLiveStreamPacketizer();
        String streamRepeaterId = player.getParent().getLiveStreamRepeater();
        
        MediaCasterStreamItem mediaCaster = getOrCreateItem(playerMediaCasterId, streamExt, def, streamPacketizer, streamRepeaterId);
        
        if (mediaCaster != null)
        	mediaCaster.unregisterPlayer(player);
        
        clearStreamSrcToMediaCaster(streamSourceKey);
    }

    /**
     * Builds the id from the parent stream's name, packetizer and repeater with the same formula
     * as getMediaCaster, so the two lookups meet on the same key.
     */
    private final String getPlayMediaCasterId(IMediaStreamPlay player, MediaCasterItem def)
    {
    	IMediaStream stream = player.getParent();
    	return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
    }

}
