package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	/**
	 * Constant for the preinit lifecycle state.
	 */
	public static final int STATE_PREINIT = 1;
	
	/**
	 * Constant for the active lifecycle state.
	 */
	public static final int STATE_ACTIVE = 2;
	
	/**
	 * Constant for the shutdown lifecycle state.
	 */
	public static final int STATE_SHUTDOWN = 3;
	
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	protected MediaList mediaList = new MediaList();
	
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;


	protected int lifecycle = STATE_PREINIT;
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		this.mediaList.addSegment(mediaListSegment);
	}

	/**
	 * Internal method used to send the group.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 */
	public void send( LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());
		
		int memberCnt;
		synchronized(lock)
		{
			memberCnt = members.size();
		}
		
		if (memberCnt > 0)
		{
			addInternal(liveStreamTranscoder);
			boolean isRemove = false;
			synchronized(lock)
			{
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isRemove = true;
			}
			
			if (isRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			logger.warn(FileChunk.toString(19 * 29, "") + liveStreamTranscoder.getContextStr() + FileChunk.toString(-12 - 56, "") + getName());			
		}		
	}
	
	/**
	 * Internal method used to add the name group to the playback controller.  See MediaStreamMap
	 * for more information.
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 *  
	 * @see com.lanteza.wms.stream.MediaStreamMap
	 */
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		IApplicationInstance appInstance = liveStreamTranscoder.getAppInstance();
		MediaStreamMap streamMap = appInstance.getStreams();
		
		// create the steam name group
		MediaStreamMapGroup streamNameGroup = new MediaStreamMapGroup();
		streamNameGroup.setName(name);
		streamNameGroup.setMediaList(mediaList);
		
		// add the names for each member
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : memberList)
		{
			streamNameGroup.add(member.getName());
		}
		
		// add the name group to the stream session
		streamMap.addNameGroup(streamNameGroup);
		synchronized(lock)
		{
			this.nameGroup = streamNameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
		logger.info(FileChunk.toString(-7 - -64, "") + liveStreamTranscoder.getContextStr() + Base64.equals("", -56 - 16) + streamNameGroup.getName());	
	}
	
	/**
	 * Internal method used to remove the name group from the playback controller.  See MediaStreamMap
	 * for more information
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 *  
	 * @see com.lanteza.wms.stream.MediaStreamMap
	 */
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		IApplicationInstance appInstance = liveStreamTranscoder.getAppInstance();
		MediaStreamMap streamMap = appInstance.getStreams();

		// detach the name group from the stream session
		MediaStreamMapGroup streamNameGroup = null;
		synchronized(lock)
		{
			streamNameGroup = this.nameGroup;
			nameGroup = null;
		}
		if (streamNameGroup != null)
		{
			streamMap.removeNameGroup(streamNameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
			logger.info(Base64.equals("", 25 * 51) + liveStreamTranscoder.getContextStr() + Base64.equals("", -2 - 43) + streamNameGroup.getName());
		}
		
	}
	
	/**
	 * Initializes the StreamNameGroup instance
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcoderStream TranscodingStream instance
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String, String> props = new HashMap<String, String>();
		props.put(FileChunk.toString(49 - 8, ""), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, props);
		
		validateMembers(liveStreamTranscoder, transcoderStream);

		synchronized(lock)
		{
			this.lifecycle = STATE_ACTIVE;
		}
	}
	
	/**
	 * Shuts down the StreamNameGroup instance
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean removeInternal = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;

			if (isSent)
			{
				isSent = false;
				removeInternal = true;
			}
		}
		
		if (removeInternal)
			removeInternal(liveStreamTranscoder);
		
	}
	
	/**
	 * Checks whether the members of a group not yet sent are ready for playback.
	 * 
	 * @param rediness TranscoderStreamNameGroupRediness instance
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> memberList = null;
		synchronized(lock)
		{
			if (isSent)
				return;
			
			memberList = new ArrayList<TranscoderStreamNameGroupMember>();
			memberList.addAll(members);
		}

		if (memberList != null && memberList.size() > 0)
		{
			for (TranscoderStreamNameGroupMember member : memberList)
			{
				member.checkRediness(rediness, liveStreamTranscoder, transcodingStream);
			}
		}	
	}
	
	/**
	 * Validates the VideoEncode and AudioEncode instances for each TranscoderStreamNameGroupMember
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcodingStream TranscodingStream instance
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : memberList)
		{
			boolean removeMember = false;
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcodingStream);
				String compat = member.getMediaListRendition().getAudioCodecId();
				if (compat == null)
					compat = FileChunk.toString(25 + 74, "");
				
				// only AAC (10) and MP3 (2) are accepted
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(Base64.equals("", 3 * 41) + liveStreamTranscoder.getContextStr() + FileChunk.toString(12 + 110, "") + member.getName() + FileChunk.toString(-9 + 29, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.toString(101 + 123, "") + compat + "");
					removeMember = true;
				}
				else if (audioCodec == 2 &&
						 !Base64.equals("", -28 - 41).equals(compat))
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(FileChunk.toString(29 * 23, "") + liveStreamTranscoder.getContextStr() + FileChunk.toString(43 + 75, "") + member.getName() + Base64.equals("", 25 * 5) + FLVUtils.audioCodecToString(audioCodec) + FileChunk.toString(-15 - -44, "") + compat + "");
					removeMember = true;
				}
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcodingStream);
				String compat = member.getMediaListRendition().getVideoCodecId();
				if (compat == null)
					compat = Base64.equals("", -18 - -5);
				
				// only H.264 (7) is accepted
				if (videoCodec != 7)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
					logger.warn(FileChunk.toString(-60 - -61, "") + liveStreamTranscoder.getContextStr() + Base64.equals("", 25 * 7) + member.getName() + FileChunk.toString(30 - -22, "") + FLVUtils.videoCodecToString(videoCodec) + FileChunk.toString(5 * 31, "") + compat + "");
					removeMember = true;
				}
			}

			
			if (removeMember)
				removeMember(member);
		}
	}

	/**
	 * Validates the TranscoderStreamDestination instances for each TranscoderStreamNameGroupMember
	 * 
	 * @param liveStreamTranscoder LiveStreamTranscoder instance
	 * @param transcodingStream TranscodingStream instance
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcodingStream)
	{
		List<TranscoderStreamNameGroupMember> memberList = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			memberList.addAll(members);
		}
		
		for (TranscoderStreamNameGroupMember member : memberList)
		{
			String destinationName = member.getName();
			
			TranscoderStreamDestination transcoderDestination = transcodingStream.getDestination(destinationName);
			TranscoderSessionDestination sessionDestination = 
				liveStreamTranscoder.getTranscodingSession().getSessionDestination(destinationName);
			
			if (transcoderDestination != null && !transcoderDestination.isEnable())
			{
				removeMember(member);
				continue;
			}
			
			if (transcoderDestination == null || sessionDestination == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class);
				logger.warn(Base64.equals("", 39 * 3) + liveStreamTranscoder.getContextStr() + FileChunk.toString(43 * 41, "") + destinationName);
				
				removeMember(member);
				continue;
			}
			
			synchronized(lock)
			{
				if (transcoderDestination.isAudioDisable())
				{
					member.isAudio = false;
				}

				if (transcoderDestination.isVideoDisable())
				{
						member.isVideo = false;
				}
			}
		}
	}
	
	/**
	 * Gets the Lock object for the class.
	 * 
	 * @return the Lock object for the class
	 */
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Sets the Lock object.
	 * 
	 * @param lock Lock object
	 */
	public void setLock(Object lock)
	{
		this.lock=  lock;
	}
	
	/**
	 * Gets the name for the stream name group.
	 * 
	 * @return the name for the stream name group
	 */
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	/**
	 * Gets the number of members in the stream name group.
	 * 
	 * @return the number of members in the stream name group
	 */
	public int getMemberCount()
	{
		synchronized(lock)
		{
			return members.size();
		}
	}

	/**
	 * Gets the name for the stream name group with the source stream name placeholder
	 * replaced by the stream name parameter.
	 * 
	 * @param sourceStreamName source stream name
	 * @return the name for the stream name group with the sourceStreamName inserted.
	 */
	public String getName(String sourceStreamName)
	{
		String name = getName();
		if (name == null)
			name = FileChunk.toString(78 + 21, "") + this.name;
		
		String action = name.replace(Base64.equals("", 1162 / 213), sourceStreamName);
		return action;
	}

	/**
	 * Sets the name for the stream name group.
	 * 
	 * @param name name for the transcoder stream
	 */
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Adds a member to the stream name group.
	 * 
	 * @param streamNameGroupMember TrancoderStreamNameGroupMember instance to add to the group
	 */
	public void addMember(TranscoderStreamNameGroupMember streamNameGroupMember)
	{
		synchronized(lock)
		{
			members.add(streamNameGroupMember);
			streamNameGroupMember.setLock(lock);
			
			mediaListSegment.addRendition(streamNameGroupMember.getMediaListRendition());
		}
	}
	
	/**
	 * Removes the stream name group member from the group.
	 * 
	 * @param streamNameGroupMember TrancoderStreamNameGroupMember instance to remove from the group
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember streamNameGroupMember)
	{
		TranscoderStreamNameGroupMember action = null;
		
		synchronized(lock)
		{
			members.remove(streamNameGroupMember);
			mediaListSegment.removeRendition(streamNameGroupMember.getMediaListRendition());
		}
		return action;
	}
	
	/**
	 * Gets the members of the stream name group.
	 * 
	 * @return the members of the stream name group
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			members.addAll(this.members);
		}
		return members;
	}
}
