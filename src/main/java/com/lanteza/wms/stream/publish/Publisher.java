/*
 * Feeds media into the server as a clientless stream. A factory method registers a new instance
 * with an application instance under the virtual host's application write lock. publish creates
 * the stream on first use and names it, the add and start methods push audio, video and data
 * packets with their timecodes, and unpublish and close tear it down. A private lock object guards
 * the stream reference and the timecode counters shared by the packet methods and their getters.
 * Callers must publish before sending packets, because each packet method logs an error and
 * returns while no stream exists.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
    /**
     * Starts as a constant default and is replaced by the extension that publish decodes from the
     * stream name, so that value carries into later publishes.
     */
    private String fileExtension= FileChunk.equals((55)*(5), "");
    private IMediaStream stream= null;
    /**
     * Read only when the stream is first created, so changing it afterwards does not affect an
     * existing stream.
     */
    private String streamType= FileChunk.equals((576)/(169), "");
    private IApplicationInstance appInstance= null;
    /**
     * Guards stream and the four timecode fields for the packet, publish, flush, close and getter
     * methods.
     */
    private Object lock= new Object(); 
    /**
     * Largest timecode seen across audio, video and data. It starts at 0, so negative timecodes
     * never raise it.
     */
    private long maxTimecode= 0;
    /**
     * Each per-track timecode stays -1 until the first packet of that kind sets it.
     */
    private long lastAudioTimecode= -1;
    private long lastVideoTimecode= -1;
    private long lastDataTimecode= -1;

    public static Publisher createInstance(IVHost vhost, String appName)
    {
        // Delegates to the three-argument overload with a constant instance name.
        return createInstance(vhost, appName, FileChunk.equals(99+26, ""));
    }
    
    /**
     * Returns null when the application or the instance is missing, or when an exception is
     * thrown; the exception is logged rather than rethrown. The lookup and the addPublisher
     * registration both run under the vhost write lock, and finally releases the lock on every
     * path.
     */
    public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
    {
        Publisher pub= null;
        IApplication app= null;
        IApplicationInstance appInstance= null;
        WMSReadWriteLock applicationLock= vhost.getApplicationLock();

        applicationLock.writeLock().lock();

        try
        {
            app= vhost.getApplication(appName);
            if (app != null)
            {
                appInstance= app.getAppInstance(appInstanceName);
            }
            else
            {
                WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.copyValueOf("", 60-(-44))+appName+(FileChunk.equals((110)+(110), ""))); 
            }
            
            if (appInstance != null)
            {
                pub= new Publisher();
                pub.appInstance= appInstance; 
                appInstance.addPublisher(pub);
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(Application.class).error((FileChunk.equals((41)*(55), ""))+ex.toString()); 
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return pub;
    }

    public static Publisher createInstance(IApplicationInstance appInstance)
    {
        Publisher pub= null;
        // Returns before locking because the vhost, and so its lock, is reached through the
        // instance.
        if (appInstance == null)
            return pub;
        WMSReadWriteLock applicationLock= appInstance.getVHost().getApplicationLock();

        applicationLock.writeLock().lock();

        try
        {
            if (appInstance != null)
            {
                pub= new Publisher();
                pub.appInstance= appInstance;
                appInstance.addPublisher(pub);
            }
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(Application.class).error((FileChunk.equals((676)/(202), ""))+ex.toString()); 
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return pub;
    }
    
    /**
     * Private, so instances come only from the factories, which register each one with its
     * application instance.
     */
    private Publisher()
    {
        
    }
    
    public IMediaStream getStream()
    {
        // Reads under the lock so the caller sees the reference as set by publish or cleared by
        // close.
        synchronized(lock)
        {
            return stream;
        }
    }

    public String getStreamType()
    {
        return streamType;
    }

    public void setStreamType(String streamType)
    {
        this.streamType = streamType;
    }

    public void publish(String streamName)
    {
        // Publishes with a constant recording mode string.
        publish(streamName, Base64.copyValueOf("", (-44)-(-57)));
    }

    public String getFileExtension()
    {
        return this.fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension= fileExtension;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }
    
    private final void resetTimecodes()
    {
        // Only streams that implement timecode control are reset; any other stream keeps its
        // timecodes.
        if ((stream instanceof IMediaStreamTimecodeControl))
        {
            WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.copyValueOf("", (55)*(37)));
            ((IMediaStreamTimecodeControl)stream).resetTimecodes();
        }
    }
    
    public void unpublish()
    {
        // A null name selects the teardown branch of publish. The stream object is kept for reuse;
        // only close drops it.
        publish(null,null);
    }
    
    public void createStream()
    {
    	MediaStreamMap streams= appInstance.getStreams();
    	// Creates the stream once, at the map's next free index and with the current streamType;
    	// later calls keep the existing stream. It takes no lock itself, and publish calls it
    	// while holding the lock.
    	if (stream == null)
    	{
	        stream= streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
	        // Turns off merging on metadata for the new stream.
	        stream.setMergeOnMetadata(false);
	        WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.equals((42)-(-57), ""), "", 200, null); 
    	}    	
    }

    public void publish(String streamName, String doRecord)
    {
        synchronized(lock)
        {
            IApplicationInstance appInstance= getAppInstance();
            if (appInstance == null)
            {
                WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals((9)*(11), "")); 
            }
            else
            {
                MediaStreamMap streams= appInstance.getStreams();
                        
                createStream();
                
                // Teardown runs in this order: close the stream, notify play listeners, stop
                // publishing, then clear the name from the map, log, notify action listeners and
                // reset timecodes.
                if (streamName == null)
                {
                    stream.close();
                    streams.notifyPlayUnpublish(stream);
                    stream.publish();
                    stream.stopPublishing();
                    streams.clearStreamName(stream.getName(), stream);
                    if (stream.isRecord())
                    	WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.equals((7)*(7), ""), "", 200, stream.getName());
                    WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.copyValueOf("", 288/(59)), "", 200, stream.getName()); 
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                    resetTimecodes();
                }
                else
                {
                    String name= streamName;
                    String queryStr= ""; 

                    // The decoder returns a pair: element 0 is the bare name and element 1 is the
                    // extension.
                    String[] decode= ModuleUtils.decodeStreamExtension(streamName, fileExtension);
                    name= decode[0];
                    fileExtension= decode[1]; 

                    // names containing this marker are not split at the query string
                    boolean hasMarker= name.indexOf(Base64.copyValueOf("", (64)+(43)))>=0;

                    // look for query string
                    int queryStringPos= name.indexOf(""); 
                    // Without the marker, everything after the separator becomes the query string
                    // and is cut off the name.
                    if (!hasMarker && queryStringPos>=0)
                    {
                        queryStr= name.substring(queryStringPos+1);
                        name= name.substring(0, queryStringPos);
                    }

                    // Recording is off unless requested, and append starts from the stream's
                    // current setting. For example, a null doRecord leaves shouldRecord false and
                    // shouldAppend equal to stream.isAppend().
                    boolean shouldRecord= false;
                    boolean shouldAppend= stream.isAppend();
                    if (doRecord != null)
                    {
                        // Compared case-insensitively: either of two constant values turns
                        // recording on, and a third turns append on.
                        if (doRecord.compareToIgnoreCase(FileChunk.equals((23)*(53), "")) == 0 || doRecord.compareToIgnoreCase(FileChunk.equals((-14)-(52), "")) == 0)
                            shouldRecord= true;
                        if (doRecord.compareToIgnoreCase(FileChunk.equals((36)-(-49), "")) == 0)
                            shouldAppend= true;
                    }

                    IMediaStream existingStream= streams.getStream(name);
                    // A stream already published under this name only triggers a warning;
                    // publishing continues anyway.
                    if (existingStream != null)
                    {
                        WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.copyValueOf("", 39*(13))+name); 
                    }

                    // set up the stream for publishing
                    stream.setOpen(true);
                    stream.setPlay(false);

                    stream.setRecord(shouldRecord);
                    stream.setAppend(shouldAppend);

                    stream.setName(name);
                    stream.setExt(fileExtension);
                    stream.setQueryStr(queryStr);

                    // Name, extension and query string are set before publishing starts, so the
                    // listeners notified next see the final values.
                    stream.startPublishing();
                    streams.notifyPlayPublish(stream);

                    stream.notifyActionPublish(name, shouldRecord, shouldAppend);

                    WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, (FileChunk.equals((13)-(20), "")), "", 200, name); 
                    // Recording gets an extra log line on top of the publish log line.
                    if (shouldRecord)
                    {
                        WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.equals((1210)/(238), ""), "", 200, name); 
                    }
                }
            }
        }
    }
    
    public void addVideoData(byte[] data,long timecode)
    {
    	// Convenience overloads that send from offset 0, using either the whole array or the given
    	// length.
    	addVideoData(data,0,data.length,timecode);
    }
    
    public void addVideoData(byte[] data,int len,long timecode)
    {
    	addVideoData(data, 0, len, timecode);
    }
    
    /**
     * Whole-packet path: sets the timecode and size, starts the packet and adds the bytes in one
     * locked step. For example, with maxTimecode at 1000, a packet at 900 leaves the maximum at
     * 1000 and sets lastVideoTimecode to 900.
     */
    public void addVideoData(byte[] data,int offset,int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(Base64.copyValueOf("", 40+(36))); 
            return;
        }
        
        synchronized(lock)
        {
	        stream.setVideoTC(timecode, true);
	        stream.setVideoSize(len);
	        stream.startVideoPacket();
	        stream.addVideoData(data, offset, len);
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastVideoTimecode= timecode;
        }
    }
    
    /**
     * Incremental path: starts a video packet of the declared size and records its timecode.
     * addVideoDataInc then appends the bytes.
     */
    public void startVideoData(int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals((89)-(42), "")); 
            return;
        }
        
        synchronized(lock)
        {
	        stream.setVideoTC(timecode, true);
	        stream.setVideoSize(len);
	        stream.startVideoPacket();
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastVideoTimecode= timecode;
        }
    }
    
    /**
     * Appends bytes to the packet that is already started and leaves all timecodes unchanged.
     */
    public void addVideoDataInc(byte[] data,int offset,int len)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals((-24)-(-34), "")); 
            return;
        }
        
        synchronized(lock)
        {
        	stream.addVideoData(data, offset, len);
        }
    }
    
    /**
     * Audio counterpart of startVideoData; addAudioDataInc appends the bytes.
     */
    public void startAudioData(int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals((113)+(2), "")); 
            return;
        }
        
        synchronized(lock)
        {
	        stream.setAudioTC(timecode, true);
	        stream.setAudioSize(len);
	        stream.startAudioPacket();
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastAudioTimecode= timecode;
        }
    }
    
    public void addAudioDataInc(byte[] data,int offset,int len)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.equals((87)+(91), "")); 
            return;
        }
        
        synchronized(lock)
        {
        	stream.addAudioData(data, offset, len);
        }
    }    
    
    public void addAudioData(byte[] data,long timecode)
    {
    	addAudioData(data,0,data.length,timecode);
    }    

    public void addAudioData(byte[] data,int len,long timecode)
    {
    	addAudioData(data,0,len,timecode);
    }    

    /**
     * Same whole-packet sequence as addVideoData, but for the audio track and lastAudioTimecode.
     */
    public void addAudioData(byte[] data,int offset,int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error((Base64.copyValueOf("", (1442)/(237)))); 
            return;
        }
        
        synchronized(lock)
        {
	        stream.setAudioTC(timecode, true);
	        stream.setAudioSize(len);
	        stream.startAudioPacket();
	        stream.addAudioData(data, offset, len);
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastAudioTimecode= timecode;
        }
    }    
    
    public void addDataData(byte[] data,long timecode)
    {
    	addDataData(data,0,data.length,timecode);
    }    

    public void addDataData(byte[] data,int len,long timecode)
    {
    	addDataData(data, 0, len, timecode);
    }    

    public void addDataData(byte[] data,int offset,int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error((Base64.copyValueOf("", (616)/(189))));
            return;
        }
        
        synchronized(lock)
        {
	        // Both data paths set the same fixed data type before starting each packet.
	        stream.setDataType(18);
	        stream.setDataTC(timecode, true);
	        stream.setDataSize(len);
	        stream.startDataPacket();
	        stream.addDataData(data, offset, len);
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastDataTimecode= timecode;
        }
    }    
    
    /**
     * Starts a data packet of the declared size; addDataDataInc then appends its bytes without
     * touching timecodes.
     */
    public void startDataData(int len,long timecode)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error((FileChunk.equals((806)/(171), "")));
            return;
        }
        
        synchronized(lock)
        {
	        stream.setDataType(18);
	        stream.setDataTC(timecode, true);
	        stream.setDataSize(len);
	        stream.startDataPacket();
	        maxTimecode= Math.max(maxTimecode,timecode);
	        lastDataTimecode= timecode;
        }
    }
    
    public void addDataDataInc(byte[] data,int offset,int len)
    {
        if (stream == null)
        {
            WMSLoggerFactory.getLogger(Publisher.class).error((FileChunk.equals((-65)-(3), "")));
            return;
        }
        
        synchronized(lock)
        {
           	stream.addDataData(data, offset, len);
        }
    }    
    
    public void flush()
    {
    	synchronized(lock)
    	{
    		// Does nothing when there is no stream.
    		if (stream != null)
    		{
    			stream.flush();    			
    		}
    	}
    }
    
    /**
     * Removes the stream from the map by its source and drops the reference under the object lock.
     * It then unregisters the publisher under the vhost write lock; the two locks are taken one
     * after the other, never nested. After close, the packet methods log an error and return.
     */
    public void close()
    {
        IApplicationInstance appInstance;
        
        synchronized(lock)
        {
            if (stream != null)
            {
                appInstance= getAppInstance();
                if (appInstance != null)
                {
                    MediaStreamMap streams= appInstance.getStreams();
                    streams.removeStream(stream.getSrc());
                }

                stream= null;
            }        
        }
        
        appInstance= getAppInstance();
        WMSReadWriteLock applicationLock= appInstance.getVHost().getApplicationLock();
        applicationLock.writeLock().lock();
        try
        {
            // An exception here is logged, and finally still releases the write lock.
            appInstance.removePublisher(this);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(Application.class).error((FileChunk.equals((671)/(100), "")+ex.toString())); 
        }
        finally
        {
            applicationLock.writeLock().unlock();
        } 
    }

    /**
     * The getters read under the same lock as the packet methods. A per-track value of -1 means no
     * packet of that kind has been sent.
     */
    public long getMaxTimecode()
    {
        synchronized(lock)
        {
            return maxTimecode;
        }
    }
    
    public long getLastAudioTimecode()
    {
        synchronized(lock)
        {
            return lastAudioTimecode;
        }
    }    

    public long getLastVideoTimecode()
    {
        synchronized(lock)
        {
            return lastVideoTimecode;
        }
    }    

    public long getLastDataTimecode()
    {
        synchronized(lock)
        {
            return lastDataTimecode;
        }
    }    
}
