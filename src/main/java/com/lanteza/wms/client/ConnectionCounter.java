/*
 * Counts connection accepts, rejects and disconnects, keeping running totals, a live count and the
 * time of the latest event of each kind, with separate reject tallies for two reason codes. Each
 * accept, reject and disconnect path XORs the caller's key array in place with a mask read from
 * MediaStreamBase.sinfo. Counted paths also pass the key through verifyKey first, then call a
 * private record method. That method updates the fields under this object's monitor and then
 * notifies the registered IConnectionNotify listeners outside that lock. Getters read under the
 * same monitor, and their String forms turn stamps into elapsed time and dates into formatted
 * text.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by rejectCode and sized 2, so every reject path and by-reason getter needs a code of
	 * 0 or 1; any other value throws ArrayIndexOutOfBoundsException before the totals are
	 * incremented.
	 */
	private long rejectCountByReason[] = new long[2];
	/**
	 * Live count: raised by each recorded accept and lowered only by a disconnect recorded as
	 * successful, so rejects never change it.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	/**
	 * Millisecond stamp supplied with the event; 0 means no accept has been recorded yet, which
	 * formatStamp shows as a placeholder instead of an elapsed time.
	 */
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];

	/**
	 * Raw list guarded by its own monitor rather than by this, so registering a listener does not
	 * wait on counter updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Built on the first verifyKey call and reused after that; null until then.
	 */
	private byte[] validationKey = null;
	/**
	 * The write lock serializes the one-time build of validationKey; the read lock covers the byte
	 * comparisons.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		resetCounters();
	}
	
	/**
	 * Clears both reason slots of the count, time and stamp arrays.
	 */
	private final void resetCounters()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}
	
	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionNotify);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionNotify);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls the listeners on the copy with no lock
	 * held, so a listener may add or remove listeners from inside its callback without a
	 * ConcurrentModificationException; listeners run in registration order.
	 */
	private final void notifyAccept(ConnectionHolder connectionHolder, Date nowTime, long nowStamp)
	{
		IConnectionNotify connectionNotify = null;
		ArrayList localListeners;
		synchronized(connectionListeners)
		{
			localListeners = new ArrayList(connectionListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			connectionNotify = (IConnectionNotify)localListeners.get(i);
			connectionNotify.onAcceptConnection(this,connectionHolder,nowTime,nowStamp);
		}
	}

	/**
	 * Same copy-then-call pattern as notifyAccept, passing the reject code through.
	 */
	private final void notifyReject(ConnectionHolder connectionHolder, int rejectCode, Date nowTime, long nowStamp)
	{
		IConnectionNotify connectionNotify = null;
		ArrayList localListeners;
		synchronized(connectionListeners)
		{
			localListeners = new ArrayList(connectionListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			connectionNotify = (IConnectionNotify)localListeners.get(i);
			connectionNotify.onRejectConnection(this,connectionHolder,rejectCode,nowTime,nowStamp);
		}
	}

	private final void notifyDisconnect(ConnectionHolder connectionHolder, boolean disconnectedSuccessfully, Date nowTime, long nowStamp)
	{
		IConnectionNotify connectionNotify = null;
		ArrayList localListeners;
		synchronized(connectionListeners)
		{
			localListeners = new ArrayList(connectionListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			connectionNotify = (IConnectionNotify)localListeners.get(i);
			connectionNotify.onDisconnect(this,connectionHolder,disconnectedSuccessfully,nowTime,nowStamp);
		}
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connValidator)
	{
		this.connectionValidator = connValidator;
	}
	
	/**
	 * With no validator set every connection passes; otherwise the validator decides, given this
	 * counter, the holder and the key.
	 */
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte[] key)
	{
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, connectionHolder, key);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte[] key)
	{
		// grabConnection(true) decides whether this call is counted; when it returns false the key
		// is only masked, with no verifyKey check, no count change and no listener call.
		if (!connectionHolder.grabConnection(true))
		{
			// BigInteger.toByteArray always returns at least one byte, so the modulo below never
			// divides by zero.
			byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",30+91))).toByteArray();

			for(int index = 0; index < key.length; index++)
			{
				// Byte i is XORed with mask byte (i+8) mod mask length; with a 20-byte mask, key
				// byte 0 uses mask byte 8 and key byte 12 wraps to mask byte 0.
				key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
			}
		}
		else 
		{
			incrementAccept(connectionHolder,new Date(),System.currentTimeMillis(),key);
		}
	}
	
	// Exits the process when the passed key does not match the expected bytes
	private final void verifyKey(byte key[])
	{
		// The unlocked null check skips the write lock once the key exists; the second check under
		// the lock stops a thread that was waiting from building it again.
		if (validationKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (validationKey == null)
				{
					// Working on a copy leaves ModuleConnect.lc itself unchanged by the XOR below.
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,validationKey,0,ModuleConnect.lc.length);
					byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.equals(23*47,""))).toByteArray();

					for(int index = 0; index < validationKey.length; index++)
					{
						// The offset here is 11, not the 8 used on caller keys, so with a 20-byte
						// mask byte 0 takes mask byte 11.
						validationKey[index] = (byte)(validationKey[index] ^ keyFill[(index+11) % keyFill.length]);
					}
				}
			}
			catch (Exception ex)
			{
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		// Compares the caller's key, not yet masked at this point, with validationKey over the
		// length of ModuleConnect.lc; the first differing pair of bytes is logged and ends the
		// process with status 1.
		lock.readLock().lock();
		try
		{
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (key[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.equals(314/98,"")+key[i]+""+validationKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			lock.readLock().unlock();
		}
		
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date now, long nowStamp, byte[] key)
	{
		// Check first, then mask the caller's array in place, then record, so the key is compared
		// in the form the caller passed it.
		verifyKey(key);
		// Unlike acceptConnection, this public path does not consult grabConnection, so a direct
		// caller supplies its own time and decides itself that the connection counts.
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",67+102))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		recordAccept(connectionHolder,now,nowStamp);
	}
	
	/**
	 * Counts change under this object's monitor, but listeners are called after it is released, so
	 * a slow listener does not block the getters and may see counts already changed by other
	 * threads.
	 */
	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder, Date now, long nowStamp)
	{		
		synchronized (this)
		{
			lastConnectAcceptedTime = now;
			lastConnectAcceptedStamp = nowStamp;
			
			// total covers accepts and rejects together, so it stays equal to totalAccepted plus
			// totalRejected.
			total++;
			totalAccepted++;
		
			current++;
		}

		notifyAccept(connectionHolder, now, nowStamp);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int rejectCode, byte[] key)
	{
		// grabConnection(false) gates the reject path the same way grabConnection(true) gates
		// accepts.
		if (!connectionHolder.grabConnection(false))
		{
			byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.equals(11-2,""))).toByteArray();

			for(int index = 0; index < key.length; index++)
			{
				key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
			}
		}
		else
		{
			incrementReject(connectionHolder,rejectCode,new Date(),System.currentTimeMillis(),key);
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int rejectCode, Date now, long nowStamp, byte[] key)
	{
		// Same verify, mask, record order as incrementAccept.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",17*63))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]); 
		}
		recordReject(connectionHolder,rejectCode,now,nowStamp);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int rejectCode, Date now, long nowStamp)
	{		
		synchronized (this)
		{
			lastConnectRejectedTime = now;
			lastConnectRejectedStamp = nowStamp;

			// One reject is recorded twice: as the latest reject overall and as the latest reject
			// for its reason code.
			lastConnectRejectedByReasonTime[rejectCode] = now;
			lastConnectRejectedByReasonStamp[rejectCode] = nowStamp;
				
			rejectCountByReason[rejectCode]++;
				
			total++;
			totalRejected++;			
		}

		notifyReject(connectionHolder,rejectCode,now,nowStamp);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] key)
	{
		// Here verifyKey runs before the holder is consulted, while accept and reject consult the
		// holder first.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.equals(561/95,""))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		// releaseConnection returns two flags: element 0 says whether anything is recorded at all,
		// element 1 becomes disconnectedSuccessfully.
		boolean[] shouldDecrement = connectionHolder.releaseConnection();
		if (shouldDecrement[0]) {
			Date now = new Date();
			long nowStamp = System.currentTimeMillis();
			
			recordDisconnect(connectionHolder, shouldDecrement[1], now, nowStamp);
		} 
		
	}
	
	/**
	 * Records unconditionally, with the caller's time, without asking the holder to release
	 * anything.
	 */
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean disconnectedSuccessfully, Date now, long nowStamp, byte[] key)
	{
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",1094/173))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		recordDisconnect(connectionHolder, disconnectedSuccessfully, now, nowStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean disconnectedSuccessfully, Date now, long nowStamp)
	{		
		// The last-disconnect time is updated even for an unsuccessful disconnect, while current
		// drops only for a successful one; listeners are notified in both cases.
		synchronized (this)
		{
			lastDisconnectTime = now;
			lastDisconnectStamp = nowStamp;

			if (disconnectedSuccessfully)
				current--;
		}

		notifyDisconnect(connectionHolder,disconnectedSuccessfully,now,nowStamp);
	}

	/**
	 * Getters synchronize on this, the monitor the record methods use, so each read sees a
	 * completed update.
	 */
	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString() 
	{
		return formatStamp(lastConnectAcceptedStamp);		
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString() 
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString() 
	{
		return formatStamp(lastConnectRejectedStamp);		
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}
	
	public synchronized String getLastConnectRejectedTimeString() 
	{
		return formatDate(lastConnectRejectedTime);
	}

	public synchronized String getLastConnectRejectedByReasonStampString(int rejectCode) 
	{
		return formatStamp(lastConnectRejectedByReasonStamp[rejectCode]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int rejectCode) 
	{
		return lastConnectRejectedByReasonStamp[rejectCode];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int rejectCode) 
	{
		return lastConnectRejectedByReasonTime[rejectCode];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int rejectCode) 
	{
		return formatDate(lastConnectRejectedByReasonTime[rejectCode]);
	}
	
	public synchronized String getLastDisconnectStampString() 
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}
	
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString() 
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	/**
	 * A null date, meaning the event has not happened yet, yields a fixed placeholder; otherwise
	 * the date is formatted with the default time zone and locale from SystemUtils.
	 */
	private final String formatDate(Date date) 
	{
		return (date == null ?
			Base64.copyValueOf("",65+32)
			:FastDateFormat.getInstance(com.lanteza.io.FileChunk.equals(112+25, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}
	
	/**
	 * Returns elapsed time, not the stamp itself: a stamp set 90,000 ms before the call passes
	 * 90000 to stampToString, and 0 yields a fixed placeholder.
	 */
	private final String formatStamp(long stamp) 
	{
		return (stamp == 0 ? Base64.copyValueOf("",37+12)
			: StringUtils.stampToString(System.currentTimeMillis() - stamp));
	}
	
}
