/*
 * Ordered list of playlist nodes; every method is synchronized on the playlist, so adds, reads and
 * clears from different threads do not interleave.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items (nodes) that a file stream plays, in order.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * @return the node at index, or null if there is none
	 */
	public synchronized PlaylistNode get(int index)
	{
		// An out-of-range index returns null instead of throwing: on a three-node list, get(3) and
		// get(-1) are both null.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
