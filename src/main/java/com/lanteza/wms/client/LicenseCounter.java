/*
 * Counts accepts, rejects and disconnects of license holders, with totals, a live count and the
 * latest event times, tagged with a license type fixed at construction. An optional
 * ILicenseValidator decides new connections, and ILicenseNotify listeners hear of each recorded
 * event. Each accept, reject and disconnect path XORs the caller's key array in place; counted
 * paths also check the key against a lazily built validationKey and then update fields under this
 * object's monitor. Listener calls happen afterwards, with no lock held.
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

public class LicenseCounter extends ConnectionCounterBase 
{
	/**
	 * Set once by the constructor and only read through getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Two reason slots: rejectCode must be 0 or 1 wherever it indexes these arrays.
	 */
	private long rejectCountByReason[] = new long[2];
	/**
	 * Raised by each recorded accept and lowered only by a disconnect recorded as successful.
	 */
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;

	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date lastConnectRejectedByReasonTime[] = new Date[2];
	private long lastConnectRejectedByReasonStamp[] = new long[2];
	
	/**
	 * While null, validateNewConnection lets every holder through.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by its own monitor, separate from this, so registering a listener does not wait on
	 * counter updates.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	
    /**
     * Filled on the first verifyKey call; the lock below guards building and reading it.
     */
    private byte[] validationKey = null;
    private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();

	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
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
	public synchronized void setLicenseValidator(ILicenseValidator licValidator)
	{
		this.licenseValidator = licValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] key)
	{
		if (licenseValidator == null)
			return true;
		return licenseValidator.validateLicense(this, licenseHolder, key);
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] key)
	{
		// A false result from grabConnection(true) means this call is not counted: the key is
		// masked, and verifyKey, counting and notification are all skipped.
		if (!licenseHolder.grabConnection(true))
		{
			// BigInteger.toByteArray returns at least one byte, so the modulo below cannot divide
			// by zero.
			byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",75+104))).toByteArray();
			for(int index = 0; index < key.length; index++)
			{
				// With a 16-byte mask, key byte 0 is XORed with mask byte 8 and key byte 8 wraps
				// around to mask byte 0.
				key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
			}
		}
		else
		{
			incrementAccept(licenseHolder,new Date(),System.currentTimeMillis(),key);
		}
	}
	
	// Exits the process when the passed key does not match the expected bytes
	private final void verifyKey(byte key[])
	{
		// The outer check avoids the write lock after the first build; the inner check keeps a
		// second waiting thread from rebuilding.
		if (validationKey == null)
		{
			lock.writeLock().lock();
			try
			{
				if (validationKey == null)
				{
					// A copy of ModuleConnect.lc is masked, leaving the source array as it was.
					validationKey = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,validationKey,0,ModuleConnect.lc.length);
					byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",531/160))).toByteArray();

					for(int index = 0; index < validationKey.length; index++)
					{
						// Offset 11 rather than 8: with a 16-byte mask, byte 0 takes mask byte 11
						// and byte 5 wraps to mask byte 0.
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
		
		// The key is compared before any masking, byte by byte over ModuleConnect.lc's length; a
		// mismatch logs both bytes and calls System.exit(1).
		lock.readLock().lock();
		try
		{
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				if (key[i] != validationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("",32- -6)+key[i]+""+validationKey[i]);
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
	public void incrementAccept(LicenseHolder licenseHolder, Date now, long nowStamp, byte[] key)
	{
		// Order matters: verifyKey sees the key as passed, and only then is the caller's array
		// masked.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",59*29))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		// This public path skips grabConnection, so a direct caller must itself decide that the
		// connection counts and supply the time.
		recordAccept(licenseHolder,now,nowStamp);
	}
	
	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder, Date now, long nowStamp)
	{		
		// Updates happen under the monitor; notifyAccept runs after release, so listeners may
		// observe counts that other threads have already moved on.
		synchronized (this)
		{
			lastConnectAcceptedTime = now;
			lastConnectAcceptedStamp = nowStamp;
			
			// Accepts and rejects both add to total, which keeps total equal to totalAccepted plus
			// totalRejected.
			total++;
			totalAccepted++;
		
			current++;
		}

		notifyAccept(licenseHolder, now, nowStamp);
	}
	
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int rejectCode, byte[] key)
	{
		// The reject path is gated by grabConnection(false) in the same way as accepts.
		if (!licenseHolder.grabConnection(false))
		{
			byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",49+76))).toByteArray();
			for(int index = 0; index < key.length; index++)
			{
				key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
			}
		}
		else
		{
			incrementReject(licenseHolder,rejectCode,new Date(),System.currentTimeMillis(),key);
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int rejectCode, Date now, long nowStamp, byte[] key)
	{
		// Same verify, mask and record sequence as incrementAccept.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.equals(70-27,""))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]); 
		}
		recordReject(licenseHolder,rejectCode,now,nowStamp);
	}
	
	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int rejectCode, Date now, long nowStamp)
	{		
		synchronized (this)
		{
			lastConnectRejectedTime = now;
			lastConnectRejectedStamp = nowStamp;

			// The reject is stored both as the latest overall and as the latest for its reason
			// code.
			lastConnectRejectedByReasonTime[rejectCode] = now;
			lastConnectRejectedByReasonStamp[rejectCode] = nowStamp;
				
			rejectCountByReason[rejectCode]++;
				
			total++;
			totalRejected++;			
		}

		notifyReject(licenseHolder,rejectCode,now,nowStamp);
	}


	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] key)
	{
		// The key is checked before the holder is asked to release, the reverse of the accept and
		// reject order.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.equals(25-13,""))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		// Element 0 decides whether the disconnect is recorded at all; element 1 becomes
		// disconnectedSuccessfully.
		boolean[] shouldDecrement = licenseHolder.releaseConnection();
		if (shouldDecrement[0]) {
			Date now = new Date();
			long nowStamp = System.currentTimeMillis();
			
			recordDisconnect(licenseHolder, shouldDecrement[1], now, nowStamp);
		} 
	}
	
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean disconnectedSuccessfully, Date now, long nowStamp, byte[] key)
	{
		// Records the disconnect with the caller's time, without consulting the holder.
		verifyKey(key);
		byte keyFill[] = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("",55*13))).toByteArray();
		for(int index = 0; index < key.length; index++)
		{
			key[index] = (byte)(key[index] ^ keyFill[(index+8) % keyFill.length]);
		}
		recordDisconnect(licenseHolder, disconnectedSuccessfully, now, nowStamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean disconnectedSuccessfully, Date now, long nowStamp)
	{		
		// The last-disconnect fields change on every recorded disconnect; current only on a
		// successful one. Listeners hear of both.
		synchronized (this)
		{
			lastDisconnectTime = now;
			lastDisconnectStamp = nowStamp;

			if (disconnectedSuccessfully)
				current--;
		}

		notifyDisconnect(licenseHolder,disconnectedSuccessfully,now,nowStamp);
	}

	/**
	 * Synchronized on the monitor the record methods hold, so reads see completed updates.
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
	 * A date that has never been set yields a fixed placeholder; otherwise SystemUtils' default
	 * time zone and locale shape the output.
	 */
	private final String formatDate(Date date) 
	{
		return (date == null ?
			Base64.copyValueOf("",59*43)
			:FastDateFormat.getInstance(com.lanteza.io.FileChunk.equals(83-27, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}
	
	/**
	 * Gives elapsed time since the stamp: a stamp 60,000 ms old yields stampToString(60000); a
	 * stamp of 0 yields fixed text.
	 */
	private final String formatStamp(long stamp) 
	{
		return (stamp == 0 ? com.lanteza.io.FileChunk.equals(34- -49,"")
			: StringUtils.stampToString(System.currentTimeMillis() - stamp));
	}
	
	public int getLicenseType()
	{
		return licenseType; 
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseNotify);
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseNotify);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called from the copy, so callbacks may
	 * register or remove listeners without a ConcurrentModificationException and without holding
	 * any lock.
	 */
	private final void notifyAccept(LicenseHolder licenseHolder, Date nowTime, long nowStamp)
	{
		ILicenseNotify licenseNotify = null;
		ArrayList localListeners;
		synchronized(licenseListeners)
		{
			localListeners = new ArrayList(licenseListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			licenseNotify = (ILicenseNotify)localListeners.get(i);
			licenseNotify.onAcceptLicense(this,licenseHolder,nowTime,nowStamp);
		}
	}

	/**
	 * Same copy-then-call pattern, forwarding the reject code.
	 */
	private final void notifyReject(LicenseHolder licenseHolder, int rejectCode, Date nowTime, long nowStamp)
	{
		ILicenseNotify licenseNotify = null;
		ArrayList localListeners;
		synchronized(licenseListeners)
		{
			localListeners = new ArrayList(licenseListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			licenseNotify = (ILicenseNotify)localListeners.get(i);
			licenseNotify.onRejectLicense(this,licenseHolder,rejectCode,nowTime,nowStamp);
		}
	}

	/**
	 * Same copy-then-call pattern, telling listeners whether the disconnect counted as successful.
	 */
	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean disconnectedSuccessfully, Date nowTime, long nowStamp)
	{
		ILicenseNotify licenseNotify = null;
		ArrayList localListeners;
		synchronized(licenseListeners)
		{
			localListeners = new ArrayList(licenseListeners);
		}
		for (int i = 0; i < localListeners.size(); i++) 
		{
			licenseNotify = (ILicenseNotify)localListeners.get(i);
			licenseNotify.onDisconnect(this,licenseHolder,disconnectedSuccessfully,nowTime,nowStamp);
		}
	}
}
