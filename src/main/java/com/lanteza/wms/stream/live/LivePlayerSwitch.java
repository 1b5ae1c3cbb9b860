/*
 * Holds the settings for one player switch: a new name, the name being left, a transition value,
 * and switch-tracking fields that start at -1 or false to mark them unset.
 */
package com.lanteza.wms.stream.live;

public class LivePlayerSwitch
{
	/**
	 * The SWITCHMODE constants give the values for switchMode, and the constructor starts it at
	 * SWITCHMODE_UNKNOWN.
	 */
	public static final int SWITCHMODE_ALIGN = 0;
	public static final int SWITCHMODE_CUT = 1;
	public static final int SWITCHMODE_UNKNOWN = -1;
	private int playerTransition = 0;
	private String name = null;
	private String oldName;
	protected long lastSeq;
	protected int switchMode;
	protected long switchTimecodeOffset;
	protected int switchHasVideo;
	protected long switchVideoKeyFrameSeq;
	protected long switchTimecodeTarget;
	protected boolean switchTimecodeFound;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		lastSeq = -1L;

		switchMode = -1;
		switchTimecodeOffset = -1L;
		switchHasVideo = -1;
		switchVideoKeyFrameSeq = -1L;
		switchTimecodeTarget = -1L;
		switchTimecodeFound = false;

		// This null is overwritten two lines later, so oldName ends up as the argument.
		this.oldName = null;
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}

	public void setPlayerTransition(int playerTransition)
	{
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getOldName()
	{
		return oldName;
	}

	public void setOldName(String oldName)
	{
		this.oldName = oldName;
	}
}
