package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * A gap between two times on a given time scale.
 * 
 */
public class DvrSpanGap implements Comparable<DvrSpanGap> {
    public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    public long startTime = 0;
    public long endTime = 0;

    /**
     * Constructor for a span gap that exists between the two time values passed
     * at construction. use to describe the gap between timepoints.
     * 
     * @param timeScale
     *            The time scale of the times
     * @param startTime
     *            The start of the gap
     * @param endTime
     *            The end of the gap
     */
    public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime) {
        this.timeScale = timeScale;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public int compareTo(DvrSpanGap right) {
        return (int) (startTime - right.startTime);
    }

    @Override
    public String toString() {
        return String.format(FileChunk.equals(53 * 7, ""), startTime, endTime, timeScale);
    }
}
