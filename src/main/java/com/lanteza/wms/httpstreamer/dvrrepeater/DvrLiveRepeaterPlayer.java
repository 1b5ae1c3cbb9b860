/*
 * A live player that relays a DVR stream's repeater items to the client as RTMP-style chunked
 * packets. On the first play it locks the repeater streams if the repeater packetizer existed at
 * init, and close releases that lock. Each play call looks up the stream's packetizer and, when it
 * is a DVR stream manager with a playable default store (plus a shared secret if the store is
 * encrypted), fetches the items after lastSequence, or the initial items when the packetizer id
 * changed. It serializes them and writes each one through packetOutput. The warnMissing and
 * warnEncryption flags limit each kind of warning to one per failure streak.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer {

	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	
	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to ask the manager for next; reset to -1 whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for chunk headers, sized to the client's send chunk size; packetOutput writes
	 * header bytes up to index 11 into it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Compared with the packetizer's current id on each play call to detect that the packetizer
	 * was replaced.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Evaluated once in init for repeaterName; it decides only whether the first play takes the
	 * repeater lock.
	 */
	private boolean packetizerExists = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	private boolean warnMissing = true;
	private boolean warnEncryption = true;
	
	@Override
	public void init(IMediaStream mediaStream, MediaStreamMap streamMap)
	{
		super.init(mediaStream, streamMap);
		this.mediaStream = mediaStream;
		this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
		this.repeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = streamMap.getAppInstance();
		packetizerExists = appInstance.containsLiveStreamPacketizer(this.repeaterName);
	}
	
	@Override
	public void close()
	{
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * The buffer only ever grows; a new array is allocated only when none exists or it is too
	 * small, and old contents are not kept.
	 */
	protected void checkWorkBuffer(int workBufferLen)
	{
		boolean allocateWorkBuffer = false;
		if (workBuffer == null)
			allocateWorkBuffer = true;
		else if (workBuffer.length < workBufferLen)
			allocateWorkBuffer = true;
		
		if (allocateWorkBuffer)
			workBuffer = new byte[workBufferLen];
	}
	
	@Override
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj,
			AMFObj videoObj, AMFObj dataObj, long[] totals) {
        // This overload writes nothing and always reports zero bytes.
        return 0;
	}

	/**
	 * Returns the bytes written during this call; it is 0 when the packetizer is missing, the
	 * store cannot play, a required secret is absent, or there are no new items.
	 */
	@Override
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj,
			AMFObj dataObj, long[] totals) {
		int outputLen = 0;
	
		if(firstPlay)
		{
			if(packetizerExists)
			{
				String streamName = mediaStream.getName();
				String canonicalStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);	
				String clientInstanceId = Base64.equals("",53-24);
				streamLock.lockRepeaterStreams(canonicalStreamName, appInstance, packetizerName, repeaterName, clientInstanceId);	
			}
			// Cleared even when no lock was taken, so the lock is attempted at most once per
			// player.
			firstPlay = false;
		}

		Client client = (Client)mediaStream.getClient();
		// Read on every call, so a changed client chunk size applies from the next batch on.
		sendChunkSize = client.getSendChunkSize();
			
		checkWorkBuffer(sendChunkSize);	
					
		try
		{
			String streamName = mediaStream.getName();
			MediaStreamMap streams = mediaStream.getStreams();
			ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
		    if(livePacketizer == null)
		    {	
		    	if(warnMissing)
		    	{
		            String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		    		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		    		logger.warn(String.format(Base64.equals("",1088/212), FileChunk.toString(1159/238,""), contextStr, packetizerName));
		    		warnMissing = false;
		    	}
		    }
		    else if(livePacketizer instanceof DvrStreamManagerBase)
		    {
		    	// changes in the live packetizer id will reset the last sequence
		    	IDvrStreamManager dvrManager = (IDvrStreamManager)livePacketizer;
		    	
		    	// get the default dvr store to use for playback
		    	IDvrStreamStore outputStore = dvrManager.getDefaultStreamingStore();
		    	
		    	// quick check if the store supports playback
		    	if(outputStore == null || !outputStore.canPlay())
		    	{
		    		if(warnMissing)
			    	{
			            String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			    		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			    		logger.warn(String.format(FileChunk.toString(57*47,""), Base64.equals("",114-59), contextStr, outputStore));
			    	}
		    		
		    		// warn only once until playback works again
		    		warnMissing = false;
		    	}
		    	else
			    {
			    	String encryptionSecret = dvrManager.getEncryptionRepeaterSharedSecret();
			    	// An encrypted store with no repeater secret is not relayed at all, and an
			    	// error is logged once until a later call succeeds.
			    	if(StringUtils.isEmpty(encryptionSecret) && outputStore.hasEncryption())
			    	{
			    		if(warnEncryption)
				    	{
				            String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
				    		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				    		logger.error(String.format(FileChunk.toString(47*29,""), FileChunk.toString(1311/193,""), contextStr, FileChunk.toString(118+126,"")));
				    	}
			    		warnEncryption = false;
			    	}
			    	else
			    	{
			    		// Re-arming both flags means a later failure is reported again.
			    		warnMissing = true;
			    		warnEncryption = true;
	
			    		List<DvrRepeaterHolder> repeaterItems = new ArrayList<DvrRepeaterHolder>();
			    	
			    		int liveStreamPacketizerId = livePacketizer.getLiveStreamPacketizerId();
			    		if(lastPacketizerId != liveStreamPacketizerId)
			    		{
			    			lastSequence = -1;
			    			// A fresh sequence starts with a repeater message whose kind depends
			    			// on whether an earlier id was seen; on the first call
			    			// lastPacketizerId is -1, so the second choice is used.
			    			DvrRepeaterHolder newStreamHolder = DvrRepeaterHolder.createRepeaterMessage(lastPacketizerId > 0 ? FileChunk.toString(707/113,"") : Base64.equals("",761/221));
			    			repeaterItems.add(newStreamHolder);
			    			dvrManager.getInitialRepeaterItems(repeaterItems);
			    		}
			    		else
			    		{
			    			// get the repeater items after the last sequence sent
			    			dvrManager.getRepeaterItemsDvr(repeaterItems, lastSequence);
			    		}
			    		lastPacketizerId = liveStreamPacketizerId;
			    		
			    		int count = repeaterItems.size();
			    		if(count > 0)
			    		{
			    			// send the items out
			    			outputLen += sendRepeaterItems(repeaterItems, encryptionSecret, out, audioObj, videoObj, dataObj, totals);
			    			// The next request starts one past the last item in this batch; for
			    			// example, a last sequence of 41 makes lastSequence 42. It advances
			    			// even if sendRepeaterItems stopped early, because that method catches
			    			// its own errors.
			    			lastSequence = repeaterItems.get(count-1).getSequence()+1;
			    		}
			    	}
			    }
		    }		    
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(Base64.equals("",46+71)+e.toString());
			e.printStackTrace();
		}
		
		return outputLen;
	}
	
	/**
	 * Items that serialize to null are skipped, and an exception ends the rest of the batch. Every
	 * packet shares videoObj's header state and the same work buffer, whatever its type.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterHolders, String encryptionSecret, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] totals)
	{
		int totalPlayListLen = 0;
		try
		{
			for(DvrRepeaterHolder item : repeaterHolders)
			{
				DvrRepeaterHolderSerialized packet = item.serialize(encryptionSecret);
				if(packet == null)
					continue;

				totalPlayListLen += packetOutput(out, packet.getHeader(), packet.getHoffset(), packet.getHlen(), packet.getData(), packet.getDoffset(), packet.getDlen(), packet.getTimecode(), packet.getType(), videoObj, workBuffer, sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(Base64.equals("",43*51)+e.toString());
		}
		return totalPlayListLen;
	}
	
    /**
     * Writes one message as an RTMP-style chunk header followed by the header bytes hd and then
     * the payload data, split into chunks of at most MAX_SEND bytes. It returns the number of
     * bytes written. amfObj carries the per-chunk-stream state (last absolute timecode, source,
     * size, type), which decides how compact the next header can be.
     */
    public int packetOutput(OutputStream out, byte[] hd, int hoff, int hlen, byte[] data, int doff, int dlen, long ts, int pkt_type, AMFObj amfObj, byte[] chunk, int MAX_SEND) {
        int size = 0;
        try {

            // The chunk stream id; values of 64 and above need a two- or three-byte basic header.
            int basesize = amfObj.getId();
            int src = 1;
            int temp;

            int totalLen = hlen + dlen;
           
            // a new stream, a new stream id or a timecode going backwards gets an absolute timecode
            boolean full = amfObj.isNew();
            
            IFasterByteArrayWriteReference fastOut = null;
            if (out instanceof IFasterByteArrayWriteReference)
            	fastOut = (IFasterByteArrayWriteReference)out;
            
            if (!full)
                full = ts < amfObj.getAbsTimecode() || amfObj.getSrc() != src;
            // For example, with a previous absolute timecode of 1000 and ts 1040, a delta of 40 is
            // sent; a full header sends 1040 itself.
            long tsdiff = full ? ts : ts - amfObj.getAbsTimecode();
            amfObj.setAbsTimecodeLong(ts);

            boolean fullHeader = full;
            amfObj.setNew(false);

            // header bytes: 0 id, 1-3 timecode, 4-7 length and type, 8-11 source
            int headerLen = 1;
            chunk[0] = (byte) (0xff & (basesize));

            // check for source stream change
            if (fullHeader || (amfObj.getSrc() != src)) {
                chunk[8] = (byte) (0xff & src);
                chunk[9] = (byte) (0xff & (src >> 8));
                chunk[10] = (byte) (0xff & (src >> 16));
                chunk[11] = (byte) (0xff & (src >> 24));

                amfObj.setSrc(src);
                headerLen += 4;
                fullHeader = true;
            }

            // the length and type are always sent
            if (!fullHeader && amfObj.getSize() == totalLen) {
            }
            chunk[4] = (byte) (0xff & (totalLen >> 16));
            chunk[5] = (byte) (0xff & (totalLen >> 8));
            chunk[6] = (byte) (0xff & totalLen);
            chunk[7] = (byte) pkt_type;
            amfObj.setSize(totalLen);
            amfObj.setType(pkt_type);
            headerLen += 4;

            boolean changepattern = true;
            boolean extts = false;

            if (changepattern
                    || (amfObj.getTimecode() != tsdiff)
                    || amfObj.isLastSentAbsTimecode()) {
                // 3 byte timestamp
                long tssend = 0xffffffL & tsdiff;
                // The all-ones 24-bit value is sent as 0 instead.
                if (tssend == 0x00ffffffL) {
                    tssend = 0L;
                }
                chunk[1] = (byte) (0xffL & (tssend >> 16));
                chunk[2] = (byte) (0xffL & (tssend >> 8));
                chunk[3] = (byte) (0xffL & (tssend));
                // After a full header the stored delta is 0, because the timestamp sent was
                // absolute.
                amfObj.setTimecode(full ? 0L : tsdiff);
                headerLen += 3;
            }
            if (AMFObj.AMFDEBUGHEADERSIZE)
            {
            	String msg = FileChunk.toString(39*43,"")+headerLen;
            	if (headerLen <= 4)
            		WMSLoggerFactory.getLogger(null).error(msg);
            	else
            		WMSLoggerFactory.getLogger(null).info(msg);
            }

            amfObj.setLastSentAbsTimecode(full);
            
            // The basic header carries the fmt in its top two bits and 0 or 1 in the low bits for
            // a two- or three-byte form. For id 70, i is 6 and the bytes are fmt<<6 followed by 6;
            // ids above 319 add the high byte of i.
            if (basesize>= 64)
            {
                
                int i = basesize - 64;
                
                if (i > 255)
                    temp = 3;
                else
                 temp = 2;
                byte buff[] = new byte[temp];
                
                switch(headerLen)
                {
                case 1:
                    buff[0] = (byte) ((3 << 6) + (temp - 2));
                    break;
                case 4:
                    buff[0] = (byte) ((2 << 6) + (temp - 2));
                    break;
                case 8:
                    buff[0] = (byte) ((1 << 6) + (temp - 2));
                    break;
                case 12:
                    buff[0] = (byte) ((0 << 6) + (temp - 2));
                    break;
                }
                buff[1] = (byte) (0xff & i);
                if (temp == 3)
                    buff[2] = (byte) (0xff & (i >> 8));
                if(fastOut != null)
                {
                	fastOut.write(buff,0,temp,true);
                	// The fast writer gets exact-length copies instead of offsets into the shared
                	// chunk array.
                	byte[] todoBuffer = new byte[headerLen-1];
                    System.arraycopy(chunk, 1, todoBuffer, 0, headerLen-1);
                	fastOut.write(todoBuffer,0,todoBuffer.length,true);
                }
                else
                {
                	out.write(buff,0,temp);
                	out.write(chunk,1,headerLen-1);
                }
                // The basic header's temp bytes replace chunk[0], hence the minus one.
                size += headerLen + temp - 1;
            }
            else
            {
                switch(headerLen)
                {
                case 1:
                    // With headerLen 8 the id byte gets 64, and with 12 it stays unchanged,
                    // selecting the delta or full header form.
                    chunk[0] |= 192;
                    break;
                case 4:
                    chunk[0] |= 128;
                    break;
                case 8:
                    chunk[0] |= 64;
                    break;
                }
                
                if(fastOut != null)
                {
            		byte[] todoBuffer = new byte[headerLen];
                    System.arraycopy(chunk, 0, todoBuffer, 0, headerLen);
                	fastOut.write(todoBuffer,0,todoBuffer.length,true);
                }
                else
                	out.write(chunk, 0, headerLen);
                size += headerLen;
            }
            if (extts) {
                chunk[0] = (byte) (0xffL & (tsdiff >> 24));
                chunk[1] = (byte) (0xffL & (tsdiff >> 16));
                chunk[2] = (byte) (0xffL & (tsdiff >> 8));
                chunk[3] = (byte) (0xffL & (tsdiff));
                
                if(fastOut != null)
                {
            		byte[] extTSBuffer = new byte[4];
                    System.arraycopy(chunk, 0, extTSBuffer, 0, 4);
                    fastOut.write(extTSBuffer,0,extTSBuffer.length,true);
                }
                else
                	out.write(chunk, 0, 4);
                size =4;

            }
            
            // Each chunk after the first is preceded by a continuation basic header. For example,
            // hlen 5, dlen 300 and MAX_SEND 128 give chunks of 128 (5 header bytes plus 123 data
            // bytes), 128 and 49, with two one-byte continuation headers when the id is below 64.
            if (totalLen > 0) {
                // continuation chunks get a one byte (or short) header

                int l = (hlen + dlen);

                int hsent = 0;
                int psent = 0;

                int nextheadersize = 0;
                do {
                    if (hsent + psent > 0) {
                        if (basesize>= 64)
                        {
                            temp = basesize - 64;
                            if (temp > 255)
                                nextheadersize = 3;
                            else
                                nextheadersize = 2;
    
                            chunk[0] = (byte) ((3 << 6) + (nextheadersize - 2));
                            chunk[1] = (byte) (0xFF & temp);
                            if (nextheadersize == 3)
                                chunk[2] = (byte) (0xFF & (temp >> 8));
                            if(fastOut != null)
                            {
                            	byte[] nextHeaderBuffer = new byte[nextheadersize];
                                System.arraycopy(chunk, 0, nextHeaderBuffer, 0, nextheadersize);
                                fastOut.write(nextHeaderBuffer,0,nextHeaderBuffer.length,true);
                            }
                            else
                            	out.write(chunk, 0, nextheadersize);
                            size += nextheadersize;
                        }
                        else
                        {
                        	// & binds tighter than |, so this is the id's low byte with both top
                        	// bits set.
                        	chunk[0] = (byte) (0xFF & basesize | (3 << 6));
                        	if(fastOut != null)
                            {
                        		byte[] basesizebuffer = new byte[1];
                                System.arraycopy(chunk, 0, basesizebuffer, 0, 1);
                                fastOut.write(basesizebuffer,0,basesizebuffer.length,true);
                            }
                        	else
                        		out.write(chunk, 0, 1);
                        	size++;
                        }
                        
                        if (extts) {
                            chunk[0] = (byte) (0xffL & (tsdiff >> 24));
                            chunk[1] = (byte) (0xffL & (tsdiff >> 16));
                            chunk[2] = (byte) (0xffL & (tsdiff >> 8));
                            chunk[3] = (byte) (0xffL & (tsdiff));
                            
                            if(fastOut != null)
                            {
                            	byte[] extTSBuffer = new byte[4];
                                System.arraycopy(chunk, 0, extTSBuffer, 0, 4);
                                fastOut.write(extTSBuffer,0,extTSBuffer.length,true);
                            }
                            else
                            	out.write(chunk, 0, 4);
                            size =4;

                        }
                    }
                    // Each pass moves at most MAX_SEND bytes, filling from hd before data so the
                    // two buffers read as one contiguous message.
                    int pending = MAX_SEND;
                    if (pending > l - (hsent + psent))
                        pending = l - (hsent + psent);
                    
                    if (pending > 0 && hsent < hlen) {
                        int send = pending;
                        if (send > hlen - hsent)
                            send = hlen - hsent;
                        if(fastOut != null)
                        {
                        	fastOut.write(hd, hoff+hsent, send,true);
                        }
                        else
                        	out.write(hd, hoff + hsent, send);
                        hsent += send;
                        size += send;
                        pending -= send;
                    }
                    if (pending > 0 && psent < dlen) {
                        int send = pending;
                        if (send > dlen - psent)
                            send = dlen - psent;
                        if(fastOut != null)
                        {
                        	fastOut.write(data, doff+psent, send,true);
                        }
                        else
                        	out.write(data, doff + psent, send);
                        
                        psent += send;
                        size += send;
                        pending -= send;
                    }

                } while (hsent + psent < l);
            }

        } catch (Exception e) {
        	 WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
             logger.error(FileChunk.toString(43*7,"") + e.toString());
            e.printStackTrace();
        }
        return size;
    }	
    
	@Override
	public boolean play(IMediaStream packetizer) {
		return true;
	}
	
	@Override
	public boolean play() {
		return true;
	}
	
    /**
     * Builds the application, instance and stream name string used for logging, with a fallback
     * text when there is no application instance.
     */
    public String getContextStr()
    {
        String contextStr; 
        if(appInstance != null)
        	contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+"";
        else
        	contextStr = FileChunk.toString(36-6,"");
        if(mediaStream != null)
        	contextStr += mediaStream.getName();
        return contextStr;
    }

}
