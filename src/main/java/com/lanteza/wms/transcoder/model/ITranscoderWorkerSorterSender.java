/*
 * The packet sorter hands each released packet to addSorterPacket, then calls runIfNeeded once per
 * sender per flush.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Takes the packets that the packet sorter releases, in order, and sends them on to a destination.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder holder);
	public void runIfNeeded();
}
