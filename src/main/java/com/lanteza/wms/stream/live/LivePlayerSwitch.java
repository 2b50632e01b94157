/*
 * Value object for one pending switch. The name and transition are fixed at construction, while
 * the public fields hold search state that is updated in place.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player from one stream to another: the new stream's name,
 * how the switch is done (transition), and the state LivePlayer keeps while it looks for
 * the key frame of the new stream to switch on.
 */
public class LivePlayerSwitch
{
	private String name = null;
	private int playerTransition = 0;

	/**
	 * -1 in these fields marks a value not yet set or found; switchTimecodeFound starts false.
	 */
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;
	public long switchVideoKeyFrameSeq = -1;
	public long lastSeq = -1;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
