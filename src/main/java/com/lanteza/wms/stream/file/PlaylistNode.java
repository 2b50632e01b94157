/*
 * Mutable holder for one playlist entry: its file URL, name, play window, reset mode, extension,
 * query string, reader-owned data, start and stop timecodes, and a not-found flag.
 * MediaStreamFilePlay.setName fills the name, window, reset, extension, query and URL through the
 * setters. The remaining fields stay at their defaults until other code sets them. The class only
 * stores values and checks nothing.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;

import java.net.URL;

public class PlaylistNode {
	private URL url;
	private String name;
	private String id;

	/**
	 * Stored as int and only kept here, with no unit enforced.
	 */
	private int duration = 0;
	private int size = 0;

	private Object extra = null;

	/**
	 * Defaults that apply only when a creator does not set them; setName overwrites playStart,
	 * playLen and playReset.
	 */
	private double playStart = -2;
	private double playLen = -1;
	/**
	 * In MediaStreamFilePlay, reset modes 1 and 3 clear the playlist before a node is added.
	 */
	private int playReset = 1;
	private String streamExt = Base64.copyValueOf("", 48 - 40);
	private String queryStr = "";

	/**
	 * Opaque per-entry state for whatever reads the file; nothing here interprets it.
	 */
	private Object readerData = null;

	/**
	 * -1 marks a timecode as unset, which is what isStartTCValid and isStopTCValid test.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	
	private boolean sentStreamNotFound = false;

	/**
	 * Repeats the null initializers, so a new node never carries extra or reader data.
	 */
	public PlaylistNode() {
		extra = null;
		readerData = null;
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public double getPlayLen() {
		return playLen;
	}

	public void setPlayLen(double playLen) {
		this.playLen = playLen;
	}

	public int getPlayReset() {
		return playReset;
	}

	public void setPlayReset(int playReset) {
		this.playReset = playReset;
	}

	public double getPlayStart() {
		return playStart;
	}

	public void setPlayStart(double playStart) {
		this.playStart = playStart;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}

	public String getQueryStr() {
		return queryStr;
	}

	public void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public Object getReaderData() {
		return readerData;
	}

	public void setReaderData(Object readerData) {
		this.readerData = readerData;
	}

	public long getStartTC() {
		return startTC;
	}

	public boolean isStartTCValid() {
		return startTC != -1;

	}

	public void setStartTC(long startTC) {
		this.startTC = startTC;
	}

	public long getStopTC() {
		return stopTC;
	}
	
	public void setStopTC(long stopTC) {
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid() {
		return stopTC != -1;
	}

	public boolean isSentStreamNotFound() {
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound) {
		this.sentStreamNotFound = sentStreamNotFound;
	}
	

}
