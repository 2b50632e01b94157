/*
 * Keeps running totals of messages and bytes moving in, out and lost, plus separate file byte
 * totals for in and out, and derives per-second rates from them. Each of the three groups has its
 * own lock object, so in, out and loss updates never block one another, and each counter getter,
 * increment and rate call takes the matching lock. The bulk operations (clone, addDifference, add,
 * doSet, clear) visit the groups one lock at a time, so a concurrent reader can see one group
 * already changed and another not yet. Rates come from computeRate, which keeps a base sample and
 * a pending newer sample per slot in four parallel arrays indexed by the slot constants.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter {
	/**
	 * When true, the sized in/out increment methods print a line before taking the lock; the
	 * printed total is the unlocked field plus size.
	 */
	private boolean debugLog = false;
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;

	/**
	 * Guards the in totals (count, message bytes, file bytes) and their rate slots; outLock and
	 * lossLock do the same for their groups.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();

	/**
	 * How many milliseconds a sample must age before computeRate moves it forward; see the trace
	 * there.
	 */
	private long rateWindowMillis = 2000;

	/**
	 * Per-slot rate state: baseValues/baseTimes hold the sample a rate is measured from,
	 * nextBaseValues/nextBaseTimes a newer sample waiting to replace it, with -1 in nextBaseTimes
	 * meaning nothing is waiting.
	 */
	private long baseValues[] = new long[8];
	private long nextBaseValues[] = new long[8];
	private long baseTimes[] = new long[8];
	private long nextBaseTimes[] = new long[8];

	/**
	 * Slot indexes into the four rate arrays, one per rated total; eight slots to match the array
	 * length of 8.
	 */
	private final static int MESSAGES_IN_VALUE = 0;
	private final static int MESSAGES_OUT_VALUE = 1;
	private final static int MESSAGES_LOSS_VALUE = 2;
	private final static int BYTES_IN_VALUE = 3;
	private final static int BYTES_OUT_VALUE = 4;
	private final static int BYTES_LOSS_VALUE = 5;
	private final static int FILE_BYTES_IN_VALUE = 6;
	private final static int FILE_BYTES_OUT_VALUE = 7;

	/**
	 * Every base starts at value 0 at construction time, so the first rate read covers everything
	 * counted since construction; no next sample is pending.
	 */
	public IOPerformanceCounter() {
		long ctime = System.currentTimeMillis();
		for (int i = 0; i < 8; i++) {
			baseValues[i] = 0;
			nextBaseValues[i] = 0;
			baseTimes[i] = ctime;
			nextBaseTimes[i] = -1;
		}
	}

	/**
	 * Copies one slot's rate state so the copy continues the same rate window instead of
	 * restarting it.
	 */
	private final void copySlot(int slot, IOPerformanceCounter target)
	{
		target.baseValues[slot] = baseValues[slot];
		target.nextBaseValues[slot] = nextBaseValues[slot];
		target.baseTimes[slot] = baseTimes[slot];
		target.nextBaseTimes[slot] = nextBaseTimes[slot];
	}

	/**
	 * Builds a new counter and copies each group under its own lock, so the copy is consistent
	 * within a group but not across groups. Rate slots are copied for message counts and message
	 * bytes only; the two file byte slots keep the fresh instance's construction-time values.
	 */
	@Override
	@NoMBean
	public IOPerformanceCounter clone() {
		IOPerformanceCounter newPerformanceCounter = new IOPerformanceCounter();
		synchronized (inLock) {
			newPerformanceCounter.messagesInCount = messagesInCount;
			newPerformanceCounter.messagesInBytes = messagesInBytes;
			newPerformanceCounter.fileInBytes = fileInBytes;
			copySlot(MESSAGES_IN_VALUE, newPerformanceCounter);
			copySlot(BYTES_IN_VALUE, newPerformanceCounter);
		}
		synchronized (outLock) {
			newPerformanceCounter.messagesOutCount = this.messagesOutCount;
			newPerformanceCounter.messagesOutBytes = this.messagesOutBytes;
			newPerformanceCounter.fileOutBytes = this.fileOutBytes;
			copySlot(MESSAGES_OUT_VALUE, newPerformanceCounter);
			copySlot(BYTES_OUT_VALUE, newPerformanceCounter);
		}
		synchronized (lossLock) {
			newPerformanceCounter.messagesLossCount = this.messagesLossCount;
			newPerformanceCounter.messagesLossBytes = this.messagesLossBytes;
			copySlot(MESSAGES_LOSS_VALUE, newPerformanceCounter);
			copySlot(BYTES_LOSS_VALUE, newPerformanceCounter);
		}
		return newPerformanceCounter;
	}

	/**
	 * Adds how much existing grew since the zero snapshot: existing minus zero for every total,
	 * e.g. in-count 150 against 100 adds 50. A null zero adds existing's totals whole. Only this
	 * counter's locks are taken; the other two counters' fields are read directly.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter existingPerformanceCounter, IOPerformanceCounter zeroPerformanceCounter) {
		synchronized (inLock) {
			this.messagesInCount += existingPerformanceCounter.messagesInCount - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesInCount);
			this.messagesInBytes += existingPerformanceCounter.messagesInBytes - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesInBytes);
			this.fileInBytes += existingPerformanceCounter.fileInBytes - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.fileInBytes);

		}
		synchronized (outLock) {
			this.messagesOutCount += existingPerformanceCounter.messagesOutCount - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesOutCount);
			this.messagesOutBytes += existingPerformanceCounter.messagesOutBytes - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesOutBytes);
			this.fileOutBytes += existingPerformanceCounter.fileOutBytes - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.fileOutBytes);
		}
		synchronized (lossLock) {
			this.messagesLossCount += existingPerformanceCounter.messagesLossCount - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesLossCount);
			this.messagesLossBytes += existingPerformanceCounter.messagesLossBytes - (zeroPerformanceCounter == null ? 0 : zeroPerformanceCounter.messagesLossBytes);
		}
	}

	/**
	 * Zeroes every total group by group; the rate arrays are left untouched.
	 */
	@NoMBean
	public void clear() {
		synchronized (inLock) {
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		synchronized (outLock) {
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		synchronized (lossLock) {
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}

	/**
	 * Reads p through its getters, so p's matching lock is taken while this counter's lock for the
	 * same group is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter p) {
		synchronized (inLock) {
			this.messagesInCount += p.getMessagesInCount();
			this.messagesInBytes += p.getMessagesInBytes();
			this.fileInBytes += p.getFileInBytes();
		}
		synchronized (outLock) {
			this.messagesOutCount += p.getMessagesOutCount();
			this.messagesOutBytes += p.getMessagesOutBytes();
			this.fileOutBytes += p.getFileOutBytes();
		}
		synchronized (lossLock) {
			this.messagesLossCount += p.getMessagesLossCount();
			this.messagesLossBytes += p.getMessagesLossBytes();
		}
	}

	/**
	 * Overwrites the totals with p's, reading them as add does; rate state is not copied.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter p) {
		synchronized (inLock) {
			this.messagesInCount = p.getMessagesInCount();
			this.messagesInBytes = p.getMessagesInBytes();
			this.fileInBytes = p.getFileInBytes();
		}
		synchronized (outLock) {
			this.messagesOutCount = p.getMessagesOutCount();
			this.messagesOutBytes = p.getMessagesOutBytes();
			this.fileOutBytes = p.getFileOutBytes();
		}
		synchronized (lossLock) {
			this.messagesLossCount = p.getMessagesLossCount();
			this.messagesLossBytes = p.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one incoming message of size bytes and returns the new incoming byte total, not the
	 * count.
	 */
	@NoMBean
	public long incrementMessagesIn(long size) {
		if (debugLog)
			System.out.println(Base64.copyValueOf("", 40 - 22) + size + "" + (messagesInBytes + size));
		synchronized (inLock) {
			this.messagesInCount++;
			this.messagesInBytes += size;
			return this.messagesInBytes;
		}
	}

	/**
	 * Touches only the file byte total; message count and message bytes stay as they are.
	 */
	@NoMBean
	public long incrementFileIn(long size)
	{
		synchronized (inLock) {
			this.fileInBytes += size;
			return this.fileInBytes;
		}	
	}
	
	/**
	 * Batch form in one locked step: (4096, 3) raises the count by 3 and the bytes by 4096.
	 */
	@NoMBean
	public long incrementMessagesIn(long size, long count) {
		if (debugLog)
			System.out.println(FileChunk.equals(19 + 68, "") + size + "" + (messagesInBytes + size));
		synchronized (inLock) {
			this.messagesInCount += count;
			this.messagesInBytes += size;
			return this.messagesInBytes;
		}
	}

	/**
	 * Adds bytes without counting a message.
	 */
	@NoMBean
	public long incrementBytesIn(long size) {
		if (debugLog)
			System.out.println(FileChunk.equals(35 * 9, "") + size + "" + (messagesInBytes + size));
		synchronized (inLock) {
			this.messagesInBytes += size;
			return this.messagesInBytes;
		}
	}

	/**
	 * Returns the new count, unlike the sized forms, which return the byte total.
	 */
	@NoMBean
	public long incrementMessagesIn() {
		synchronized (inLock) {
			this.messagesInCount++;
			return this.messagesInCount;
		}
	}

	/**
	 * Outgoing counterpart of incrementMessagesIn(long), with the same return of the byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long size) {
		if (debugLog)
			System.out.println(FileChunk.equals(57 * 17, "") + size + "" + (messagesOutBytes + size));
		synchronized (outLock) {
			this.messagesOutCount++;
			this.messagesOutBytes += size;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long size)
	{
		synchronized (outLock) {
			this.fileOutBytes += size;
			return this.fileOutBytes;
		}	
	}
	
	/**
	 * Loss methods have no debug print.
	 */
	@NoMBean
	public long incrementMessagesLoss(long size) {
		synchronized (lossLock) {
			this.messagesLossCount++;
			this.messagesLossBytes += size;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long size, long count) {
		if (debugLog)
			System.out.println(FileChunk.equals(91 + 79, "") + size + "" + (messagesOutBytes + size));
		synchronized (outLock) {
			this.messagesOutCount += count;
			this.messagesOutBytes += size;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long size, long count) {
		synchronized (lossLock) {
			this.messagesLossCount += count;
			this.messagesLossBytes += size;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementBytesOut(long size) {
		if (debugLog)
			System.out.println(Base64.copyValueOf("", 338 / 95) + size + "" + (messagesOutBytes + size));
		synchronized (outLock) {
			this.messagesOutBytes += size;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementBytesLoss(long size) {
		synchronized (lossLock) {
			this.messagesLossBytes += size;
			return this.messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut() {
		synchronized (outLock) {
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss() {
		synchronized (lossLock) {
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}

	/**
	 * Each getter reads under its group's lock, which makes the 64-bit value visible and never
	 * half-written.
	 */
	public long getMessagesInCount() {
		synchronized (inLock) {
			return this.messagesInCount;
		}
	}

	public long getMessagesOutCount() {
		synchronized (outLock) {
			return this.messagesOutCount;
		}
	}

	public long getMessagesLossCount() {
		synchronized (lossLock) {
			return this.messagesLossCount;
		}
	}

	public long getMessagesInBytes() {
		synchronized (inLock) {
			return this.messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized (inLock) {
			return this.fileInBytes;
		}	
	}
	
	public long getMessagesOutBytes() {
		synchronized (outLock) {
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long getFileOutBytes()
	{
		synchronized (outLock) {
			return this.fileOutBytes;
		}	
	}
	
	public long getMessagesLossBytes() {
		synchronized (lossLock) {
			return this.messagesLossBytes;
		}
	}

	// Per-second rate against a base sample; the base is moved forward to a newer sample once that one is older than rateWindowMillis.
	private final long computeRate(int slot, long currentValue)
	{
		// Stays 0 when no time has passed since the base, which also avoids dividing by zero.
		long rate = 0;

		long ctime = System.currentTimeMillis();
		// A -1 base time means no base yet; that call only records the sample and reports 0.
		if (baseTimes[slot] == -1) {
			baseTimes[slot] = ctime;
			baseValues[slot] = currentValue;
		} else {
			// Example: base 100 at time t, current 600 at t+500 ms gives round(1000 * 500 / 500) =
			// 1000 per second.
			long dMs = ctime - baseTimes[slot];
			if (dMs > 0)
				rate = Math.round((1000.0 * (currentValue - baseValues[slot])) / dMs);

			// Once the base is older than the window, the current sample is kept as the next base.
			if (nextBaseTimes[slot] == -1) {
				if ((ctime - baseTimes[slot]) > rateWindowMillis) {
					nextBaseTimes[slot] = ctime;
					nextBaseValues[slot] = currentValue;
				}
			} else {
				// When that pending sample is itself older than the window it becomes the base, so
				// with frequent reads the base stays roughly 2 to 4 seconds old and the rate
				// follows changes without resetting to zero.
				if ((ctime - nextBaseTimes[slot]) > rateWindowMillis) {
					baseTimes[slot] = nextBaseTimes[slot];
					baseValues[slot] = nextBaseValues[slot];
					nextBaseTimes[slot] = -1;
					nextBaseValues[slot] = 0;
				}
			}
		}
		return rate;
	}

	/**
	 * Rate getters change slot state, so they hold the group's lock, and only reads move the
	 * window forward; a slot read rarely averages over the whole span since its base.
	 */
	public long getMessagesInCountRate() {
		synchronized (inLock) {
			return computeRate(MESSAGES_IN_VALUE, this.messagesInCount);
		}
	}

	public long getMessagesOutCountRate() {
		synchronized (outLock) {
			return computeRate(MESSAGES_OUT_VALUE, this.messagesOutCount);
		}
	}

	public long getMessagesLossCountRate() {
		synchronized (lossLock) {
			return computeRate(MESSAGES_LOSS_VALUE, this.messagesLossCount);
		}
	}

	/**
	 * Declared double, but the value is the rounded long from computeRate.
	 */
	public double getMessagesInBytesRate() {
		synchronized (inLock) {
			return computeRate(BYTES_IN_VALUE, this.messagesInBytes);
		}
	}

	public double getFileInBytesRate()
	{		
		synchronized (inLock) {
			return computeRate(FILE_BYTES_IN_VALUE, this.fileInBytes);
		}
	}
	
	public double getMessagesOutBytesRate() {
		synchronized (outLock) {
			return computeRate(BYTES_OUT_VALUE, this.messagesOutBytes);
		}
	}

	@NoMBean
	public double getFileOutBytesRate() {
		synchronized (outLock) {
			return computeRate(FILE_BYTES_OUT_VALUE, this.fileOutBytes);
		}
	}
	
	public double getMessagesLossBytesRate() {
		synchronized (lossLock) {
			return computeRate(BYTES_LOSS_VALUE, this.messagesLossBytes);
		}
	}
	
	public void dummy() {
	}

	public boolean isDebugLog() {
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) {
		this.debugLog = debugLog;
	}
}
