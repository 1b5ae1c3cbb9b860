/*
 * Creates a media stream of a named type from the virtual host's stream type definitions. It
 * instantiates the definition's class reflectively, sets the stream type and the application's
 * packetizer, transcoder and DVR recorder lists, and then calls init with the map, id and the
 * definition's properties. When the definition names a play class, it then creates that player,
 * initializes it with the stream and map, and attaches it. Unknown types and exceptions are
 * logged, and the method returns whatever stream exists at that point, which may be null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory 
{
    
    public static IMediaStream createStream(String streamType, MediaStreamMap streamMap, int streamId)
    {
        IMediaStream mediaStream = null; 
        
        IApplicationInstance appInstance = streamMap.getAppInstance();
        // The stream type is looked up through the application's virtual host, so the set of types
        // is per virtual host.
        StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        
        if (streamItem != null)
        {
            try
            {
                Class<?> streamBase = Class.forName(streamItem.getBaseClass());
                if(streamBase == null)
                {
                    WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(64+126, "") + streamItem.getBaseClass());
                }
                else
                {
                    mediaStream = (IMediaStream)streamBase.newInstance();

                    if (mediaStream == null)
                    {
                        WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(80-70, "") + streamItem.getBaseClass());
                    }
                    else
                    {
                        // The stream type and the three lists are set before init runs.
                        mediaStream.setStreamType(streamType);

                        mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
                        mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
                        mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
                        // init receives the stream type definition's properties, not a copy made
                        // here.
                        mediaStream.init(streamMap, streamId, streamItem.getProperties());
                        String playClassName = streamItem.getPlayClass();
                        // A null or empty play class leaves the stream without a player, which is
                        // not an error.
                        if (playClassName != null && playClassName.length() != 0)
                        {
                            Class<?> playClassBase = Class.forName(playClassName);
                            if(playClassBase == null)
                            {
                                WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals("", 248/51) + playClassName);     
                          }
                            else
                            {
                                // now, we add the player object
                                IMediaStreamPlay playObj = (IMediaStreamPlay)playClassBase.newInstance();
                                if (playObj == null)
                                {
                                    WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(48-(-52), "") + playClassName);     
                                }
                                else
                                {
                                    // now init() it and assign to stream
                                    playObj.init(mediaStream, streamMap);
                                    // The player is attached only after its init has received the
                                    // stream and map.
                                    mediaStream.setPlayer(playObj);
                                }
                            }
                        }
                    }
                }
            }
             catch (Exception e)
               {
                   // Because the stream is created before the player, a failure on the play class
                   // (for example, a class that does not exist) lands here after mediaStream was
                   // assigned, so the caller gets an initialized stream without a player.
                   WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.equals("", 34-11) + streamType + FileChunk.toString(35-46, "") + e.toString());             
                   e.printStackTrace();
               }
        }
        else
        {
            // An unknown stream type returns null without trying to load any class.
            WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.toString(86-35, "") + streamType);        
        }

        return mediaStream;
    }
}
