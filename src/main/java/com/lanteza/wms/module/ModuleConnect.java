/*
 * Processes a client's connect command for a virtual host. It copies the connect object's entries
 * onto the Client and splits the requested path into an application name, an instance name and a
 * query string. It then looks up the application and instance under the host's application write
 * lock. Next it queues response functions on the client: either an accept message with listener
 * notifications, or a reject message chosen by a status code. The outcome is recorded with the
 * instance's connection counter. Byte arrays built from lc and two BigInteger values in
 * MediaStreamBase.sinfo go to the counter and are rechecked by XOR afterward, and a mismatch ends
 * the process. Static helpers give indexed access to string and int tables and write a
 * variable-length integer.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles a client's connect request: reads the connect object, looks up the
 * application and its instance, and sends either the accept or the reject
 * response.
 */
public class ModuleConnect extends ModuleBase
{
    public static final String LIVEREPEATERSWFURL = "";
    /**
     * When true, the accept response gets an extra object at body index 2 holding a
     * version-prefixed string and two numbers. Being a mutable static, it affects every later
     * connection in the process.
     */
    public static boolean sendCapabilities = true;
    /**
     * When true, the accept body carries a mixed array holding the version string. Like
     * sendCapabilities it is process-wide and read on each accept.
     */
    public static boolean sendVersionArray = true;
    /**
     * Source bytes for every padding computation below. This class only copies it into fresh
     * arrays before XORing, so the shared array is never written here.
     */
    public static final byte[] lc = {};
    public static final String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Handles the connect command and queues the response functions for the client.
     */
    public static void connect(IVHost host, IClient client, RequestFunction function, AMFDataList params)
    {
        // The cast requires the concrete Client class. Any other IClient implementation fails here
        // with a ClassCastException before anything is queued.
        Client wmsClient = (Client)client;
        ResponseFunctions respFunctions = wmsClient.getRespFunctions();

        // The second command parameter is unboxed as a Double and passed to createDefaultMessage
        // on whichever reply is built. A non-number or null there throws before any reply is
        // queued.
        double clientId = (Double)params.get(1).getValue();
        IApplication app = null;
        IApplicationInstance appInstance = null;
        // Stays true unless the connection counter refuses the client. Together with app and the
        // client's accept flag, it picks the accept or the reject branch.
        boolean connectionAllowed = true;

        String connectAppName = "";
        String connectAppInstance = "";
        
        // Starts from the client's current send chunk size. A connect property may replace it, and
        // it may then be raised to a 4096 floor.
        int chunksize = wmsClient.getSendChunkSize();
        
        // Remains null unless an application is found. A non-null value is what triggers the byte
        // check after the lock is released.
        byte[] paddingBytesCopy = null;
        // Default value compared near the end of the accept path. It is replaced by the referrer
        // entry when the connect object carries one.
        String encodingString = FileChunk.equals(74 + 108, "");
        
        // With fewer than three parameters there is no connect object, so app stays null and
        // control reaches the reject branch with code 404.
        if (params.size() >= 3)
        {
            // The cast happens before the type test, so a third parameter that is not an object
            // throws here rather than being skipped. Type 3 is the only type parsed.
            AMFDataObj connectObj = (AMFDataObj)params.get(2);
            if (connectObj.getType() == 3)
            {
            	// Virtual-host listeners are told of the connect before any of its fields are read
            	// or any application is looked up.
            	VHostSingleton.notifyVHostClientConnect(host, client, function, params);

            	String connectAppPath = Base64.copyValueOf("", 175 / 34);
                // Each optional entry is tested with containsKey and then read with get. Reads are
                // cast to String or Double, so an entry of another type throws out of connect.
                if (connectObj.containsKey(Base64.copyValueOf("", 41 * 5)))
                    connectAppPath = (String)connectObj.get(FileChunk.equals(92 - 28, "")).getValue();
                
                if (connectObj.containsKey(Base64.copyValueOf("", 23 - 16)))
                    wmsClient.setFlashVer((String)connectObj.get(Base64.copyValueOf("", 61 - 14)).getValue());

                if (connectObj.containsKey(Base64.copyValueOf("", 7 * 17)))
                {
                    // The URI is cut at the position indexOf returns when that position is
                    // non-negative, keeping only the text before it.
                    String uri = (String)connectObj.get(FileChunk.equals(-49 - 60, "")).getValue();
                    int pos = uri.indexOf("");
                    if (pos >= 0)
                        uri = uri.substring(0, pos);
                    
                    wmsClient.setUri(uri);
                }

                if (connectObj.containsKey(Base64.copyValueOf("", 17 * 45)))
                {
                    // A null value is replaced by a fallback string, so setReferrer gets no null
                    // from this branch and the later equals call on encodingString does not see
                    // one from here.
                    encodingString = (String)connectObj.get(FileChunk.equals(118 + 71, "")).getValue();
                    if (encodingString == null)
                    	encodingString = Base64.copyValueOf("", -28 - 27);
        
                    wmsClient.setReferrer(encodingString);
                }
                
                if (connectObj.containsKey(Base64.copyValueOf("", 5 * 43)))
                {
                    // Same null fallback as the referrer: a missing value is replaced before
                    // setPageUrl.
                    String pageUrl = (String)connectObj.get(Base64.copyValueOf("", 33 * 33)).getValue();
                    if (pageUrl == null)
                    	pageUrl = Base64.copyValueOf("", 43 * 63);
        
                    wmsClient.setPageUrl(pageUrl);
                }

                if (connectObj.containsKey(FileChunk.equals(49 - -63, "")))
                {
                	double objectEncoding;
                	// A null value makes doubleValue throw a NullPointerException. It is caught
                	// and logged, and the encoding stays 0.
                	Double objectEncodingObj = (Double)connectObj.get(Base64.copyValueOf("", 19 * 27)).getValue();
                    objectEncoding = 0;

                    try
                    {
                    	objectEncoding = objectEncodingObj.doubleValue();
                    }
                    catch (Exception e)
                    {
                    	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(61 * 41, "") + objectEncodingObj + FileChunk.equals(1411 / 230, "") + e.toString());
                    }
                    
                    // Rounded to the nearest int, so an incoming 3.0 is stored as 3, and 2.6 is
                    // stored as 3 too.
                    wmsClient.setObjectEncoding((int)Math.round(objectEncoding));
                }
                
                // Any read failure, including a non-numeric value, is swallowed and leaves 0. The
                // value is stored on the client whether or not the key was present.
                int capabilities = 0;
                if (connectObj.containsKey(FileChunk.equals(12 + 94, "")))
                {
	                try
	                {
	                    capabilities = ((Double)connectObj.get(Base64.copyValueOf("", 108 + 62)).getValue()).intValue();
	                }
	                catch (Exception e)
	                {
	                	
	                }
                }
                wmsClient.setLiveRepeaterCapabilities(capabilities);
                
                String connectQS = "";
                // Text after the first separator becomes the query string and the path is cut
                // before it. For example, a 10-character path with the separator at 4 gives a
                // query of characters 5 to 9 and a path of characters 0 to 3.
                int pos = connectAppPath.indexOf("");
                if (pos >= 0)
                {
                    connectQS = connectAppPath.substring(pos + 1);
                    connectAppPath = connectAppPath.substring(0, pos);
                }
                
                // The first piece is the application name and the second, when present, the
                // instance name. Both are trimmed, and a missing instance becomes an empty string
                // passed to getAppInstance.
                String[] appAndInstance = connectAppPath.split("");
                connectAppName = appAndInstance[0].trim();
                if (appAndInstance.length > 1)
                	connectAppInstance = appAndInstance[1].trim();
                else
                	connectAppInstance = "";

                // Pieces after the second become the query string only when none was already cut
                // off. Empty pieces are skipped, and the rest are joined in order with the
                // separator between them.
                if (appAndInstance.length > 2 && connectQS.length() == 0)
                {
                	for(int i = 2; i < appAndInstance.length; i++)
                	{
                		String qi = appAndInstance[i].trim();
                		if (qi.length() > 0)
                		{
                    		if (connectQS.length() > 0)
                    			connectQS += "";
                    		connectQS += qi;
                		}
                	}
                }

                WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.equals(15 * 35, "") + connectQS);

                // It is set before the application lookup, so init and the connection counter
                // already see it on the client.
                wmsClient.setQueryStr(connectQS);

                // create new padding bytes
                byte[] newPaddingBytes = new byte[lc.length];
                // The fresh copy means nothing validateNewConnection does to the array can alter
                // lc.
                System.arraycopy(lc, 0, newPaddingBytes, 0, lc.length);

                // The write lock serializes the lookup, init and counter check against other
                // connects on this host. The finally block releases it even when getApplication or
                // init throws.
                WMSReadWriteLock lock = host.getApplicationLock();
                lock.writeLock().lock();
                try
                {
                    // An unknown name leaves app null, which later selects reject code 404. A
                    // lookup exception is only logged, leaving app and appInstance as far as they
                    // were set.
                    app = host.getApplication(connectAppName);
                    if (app != null)
                    {
                    	// paddingBytesCopy aliases newPaddingBytes, so validateNewConnection
                    	// receives the same array that the check after the lock reads. Any
                    	// in-place change it makes is what gets compared.
                    	paddingBytesCopy = newPaddingBytes;
                    	appInstance = app.getAppInstance(connectAppInstance);
                    	wmsClient.init(appInstance);
                    	
                    	// A false result marks the connection as refused and later selects reject
                    	// code 413.
                    	connectionAllowed = appInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(), paddingBytesCopy);
                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.equals(13 * 61, "") + connectAppName + FileChunk.equals(-62 - 37, ""));
                    }	        	
                }
                catch(Exception e)
                {
                    WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(435 / 80, "") + e.toString());
                }
                finally
                {
                	lock.writeLock().unlock();
                }
                
                // Runs only when an application was found. It rebuilds the expected bytes from lc
                // and requires paddingBytesCopy to equal them position by position.
                if (paddingBytesCopy != null)
                {
	                // Built apart from newPaddingBytes so the expected value depends on lc and the
	                // two keys alone.
	                byte[] newBytes = new byte[lc.length];
	                System.arraycopy(lc, 0, newBytes, 0, lc.length);
	                
	                // Both BigInteger entries go through toByteArray and are indexed modulo their
	                // lengths, so a missing entry throws a NullPointerException here.
	                BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 9 * 33));
	                BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", -16 - 61));

	                byte[] b1 = bi1.toByteArray();
	            	byte[] b2 = bi2.toByteArray();

	            	// Each expected byte is lc XOR four key bytes at wrapped offsets. For i = 5
	            	// and keys of length 4, b2 is read at indexes 0 and 3 and b1 at indexes 1 and
	            	// 2.
	            	for(int i = 0; i < lc.length; i++)
	                {
	            		newBytes[i] = (byte) (newBytes[i] ^ b2[(i + 3) % b2.length]);
	            		newBytes[i] = (byte) (newBytes[i] ^ b1[(i + 8) % b1.length]);
	            		newBytes[i] = (byte) (newBytes[i] ^ b2[(i + 2) % b2.length]);
	            		newBytes[i] = (byte) (newBytes[i] ^ b1[(i + 1) % b1.length]);
	            		
	            		// The first differing byte logs both values and ends the whole process
	            		// with status 1, not just this connection.
	            		if (newBytes[i] != paddingBytesCopy[i])
	            		{
	            			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(19 * 13, "") + paddingBytesCopy[i] + "" + newBytes[i]);
	                	    System.exit(1);
	            		}
	                }
	            }
	            
	        	((VHostWorkerThread)Thread.currentThread()).clearContext();

	            WMSProperties wmsProperties = wmsClient.getProperties();
	            // Each non-null entry of the connect object is walked. Entries of types 0, 1, 2
	            // and 5 are copied into the client properties under a fixed prefix plus the entry
	            // name, and every visited entry is debug-logged.
	            for (String name : (List<String>)connectObj.getKeys()) 
	            {
	                AMFData objData = connectObj.get(name);
	                if (objData == null)
	                	continue;
	
	                switch (objData.getType())
	                {
	                    case 0:
	                	case 1:
	                	case 2:
	                	case 5:
	                        AMFDataItem item = (AMFDataItem)objData;

	                        wmsProperties.setProperty(FileChunk.equals(74 + 74, "") + name, item.getValue());
	                        
	                        // A matching name, compared without case, sets the send chunk size
	                        // only if its int value is between 0 and 8388607. For example, 70000
	                        // is taken, while -1 or 9000000 is ignored.
	                        if (name.equalsIgnoreCase(FileChunk.equals(-3 - -7, "")))
	                        {
	                        	int sz = item.intValue();
	                        	if (sz >= 0 && sz <= 8388607)
	                        	{
	                        		chunksize = sz;
	                        		wmsClient.setSendChunkSize(chunksize);
	                        		WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.equals(855 / 142, "")+chunksize);
	                        	}
	                        }
	                        break;
	                    default:
	                        break;
	                }
	                
	                getLogger().debug(Base64.copyValueOf("", 35 * 43) + name + "" + connectObj.get(name));
	            }
            }
            
            // Logged for any connect with a third parameter, even when that parameter is not of
            // type 3.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.equals(1108 / 200, ""), "", 100, wmsClient.getIp());
        }
        
    	// A non-negative version test result enforces a 4096 floor. A requested chunk size of 1024
    	// becomes 4096, while 8192 is kept.
    	int flashVer = wmsClient.testFlashVersion(new int[] {});
    	if (flashVer >= 0 && chunksize < 4096)
    	{
    		chunksize = 4096;
    		wmsClient.setSendChunkSize(chunksize);
    	}

        byte[] header = new byte[] {};
        
        // This raw-bytes response is queued ahead of the accept or reject message on every path.
        ResponseFunction respFunction = new ResponseFunction(wmsClient);
        respFunction.addBytes(wmsClient.getProtocol() == 1?header:header);
        respFunctions.add(respFunction);

        // newBytes is lc XOR b1 at offset i + 11. It goes to the counter on either path when an
        // application exists, then to verifyPadding. With b1 of length 8, index 3 uses b1[6].
        byte[] newBytes = new byte[lc.length];
        System.arraycopy(lc, 0, newBytes, 0, lc.length);

        BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 42 + 73));
        
        byte[] b1 = bi1.toByteArray();

    	for(int i = 0; i < lc.length; i++)
        {
    		newBytes[i] = (byte) (newBytes[i] ^ b1[(i + 11) % b1.length]);
        }
        
        // Stays null unless both application and instance exist. The accept and reject
        // notifications are called on it.
        ModuleFunctions modFunctions = null;
        // The referrer check and onConnect run only when both application and instance were found.
        // A null allow list leaves the client's accept flag unchanged.
        if (app != null && appInstance != null)
        {
            String[] allowDomains = appInstance.getAllowDomains();
            if (allowDomains != null)
            {
                String referrer = wmsClient.getReferrer();
                if(SecurityUtils.checkReferrer(referrer, wmsClient.getIp(), allowDomains))
                	wmsClient.setAcceptConnection(true);
                else
                	wmsClient.setAcceptConnection(false);
            }

            // onConnect runs after the referrer check, so any accept state a module sets here is
            // what the decision below reads.
            modFunctions = appInstance.getModFunctions();
	        modFunctions.onConnect(wmsClient, function, params);
        }

        // Shared by the version array and the capabilities string of the accept response.
        String versionString = FileChunk.equals(43 * 39, "");

		// Accept needs all three conditions: the counter allowed the connection, the client's
		// accept flag is still set, and an application exists.
		if(connectionAllowed==true && wmsClient.isAcceptConnection()==true && app != null)
        {
			// The client is marked connected before its accept response is built and queued.
			wmsClient.setIsConnected(true);
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.copyValueOf("", 15 - 47), "", 200, wmsClient.getIp());

			ResponseFunction responseFunction = new ResponseFunction(wmsClient);
			// The reply is forced to AMF0, and the client's object encoding is sent as a body
			// entry instead.
			responseFunction.setForceAMF0(true);
			responseFunction.createDefaultMessage(Base64.copyValueOf("", -3 - 37), clientId);
            
            int objectEncoding = wmsClient.getObjectEncoding();
        			
            AMFDataObj bodyObj = new AMFDataObj();
            bodyObj.put(FileChunk.equals(49 * 59, ""), new AMFDataItem(Base64.copyValueOf("", 352 / 73)));
            bodyObj.put(Base64.copyValueOf("", 52 - -28), new AMFDataItem(FileChunk.equals(17 * 13, "")));
            // A description set on the client by application code takes the place of the default
            // text.
            if (wmsClient.getAcceptConnectionDescription() != null)
            	bodyObj.put(FileChunk.equals(29 - 9, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
            else
            	bodyObj.put(Base64.copyValueOf("", 34 - -44), new AMFDataItem(Base64.copyValueOf("", 76 + 47)));
            
            if (sendVersionArray)
            {
                AMFDataMixedArray myArray = new AMFDataMixedArray();
                myArray.put(Base64.copyValueOf("", 43 * 39), new AMFDataItem(versionString));
                
                bodyObj.put(Base64.copyValueOf("", 47 * 11), myArray);
        	}
            
            // The client id is always added to the accept body, after the optional version array.
            bodyObj.put(FileChunk.equals(111 - 2, ""), new AMFDataItem(wmsClient.getClientId()));
            
            // Optional objects attached to the client by application code are added only when
            // present.
            if (wmsClient.getAcceptConnectionObj() != null)
            	bodyObj.put(Base64.copyValueOf("", 63 * 33), wmsClient.getAcceptConnectionObj());
            
            if (wmsClient.getAcceptConnectionExObj() != null)
            	bodyObj.put(Base64.copyValueOf("", 30 + 27), wmsClient.getAcceptConnectionExObj());
    
            bodyObj.put(FileChunk.equals(23 * 27, ""), new AMFDataItem(objectEncoding));
            
            // An extra entry with value 1 is added only when encodingString, whether the default
            // or the referrer, equals one fixed value.
            if (encodingString.equals(FileChunk.equals(50 - 27, "")))
            	bodyObj.put(FileChunk.equals(35 + 20, ""), new AMFDataItem(1));
            
            // additional accept attributes
            Map<String, AMFData> additionalAttributes = wmsClient.getAcceptConnectionAttributes();
            // Attributes are put last, so a key here overrides any same-named entry set above.
            // Null keys and null values are skipped.
            Iterator<String> aait = additionalAttributes.keySet().iterator();
            while(aait.hasNext())
            {
            	String key = aait.next();
            	AMFData data = additionalAttributes.get(key);
            	if (key != null && data != null)
            		bodyObj.put(key, data);
            }            
		
			responseFunction.addBody(bodyObj);
	
			// setBody with index 2 places the capabilities object in a fixed body slot after
			// addBody has added the main object.
			if (sendCapabilities)
			{
	            AMFDataObj capabilitiesObj = new AMFDataObj();
	            capabilitiesObj.put(Base64.copyValueOf("", 32 - 25), new AMFDataItem(Base64.copyValueOf("", 647 / 138) + versionString));
	            capabilitiesObj.put(Base64.copyValueOf("", 12 + 117), new AMFDataItem(31.0));
	            capabilitiesObj.put(FileChunk.equals(509 / 144, ""), new AMFDataItem(1.0));
				responseFunction.setBody(2, capabilitiesObj);
			}
	
			// Queued before the counter update and module notifications, so listeners run with the
			// reply already pending.
			respFunctions.add(responseFunction);
            
            if(app != null)
            {
	        	// The counter is updated under the same host write lock as the lookup. A failure
	        	// is logged and does not stop the accept notifications.
	        	WMSReadWriteLock lock = host.getApplicationLock();
	        	lock.writeLock().lock();
	        	try
	        	{
	        		appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(), newBytes);
	        	}
	        	catch(Exception e)
	        	{
	        		// Only the exception text is logged; the accept reply is already queued.
	        		WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.equals(92 - 16, "") + e.toString());
	        	}
	        	finally
	        	{
	        		lock.writeLock().unlock();
	        	}
            }
            
            // notify modules
			modFunctions.onConnectAccept(wmsClient);
    		((ApplicationInstance)appInstance).notifyClientAccept(wmsClient);
        }
        else
		{
			// 401 is the default reject code, and the checks run in order. A missing application
			// reports 404 even if other flags are also off, and 302 applies only when an
			// application exists and the counter allowed the connection.
			int code = 401;
			if (app == null)
				code = 404;
			else if (connectionAllowed == false)
				code = 413;
			else if (wmsClient.isAcceptConnectionExIsRedirect())
				code = 302;

			// The chosen code is logged with the client IP. In this method it is used only for
			// this log line.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.equals(72 + 97, ""), "", code, wmsClient.getIp());
            
            ResponseFunction responseFunction = new ResponseFunction(wmsClient);
            responseFunction.setForceAMF0(true);
            // Same forced-AMF0 message build as the accept path, echoing the client's second
            // command parameter.
            responseFunction.createDefaultMessage(Base64.copyValueOf("", -16 - -14), clientId);
            AMFDataObj bodyObj = new AMFDataObj();
            bodyObj.put(Base64.copyValueOf("", 24 - 22), new AMFDataItem(Base64.copyValueOf("", 3 - 11)));
            bodyObj.put(FileChunk.equals(-9 - -44, ""), new AMFDataItem(FileChunk.equals(3 * 29, "")));
            // The description follows the same priority as the code. Client-set text comes first,
            // then a missing-application text that includes the requested name, then the
            // counter-refusal text, then a default.
            if (wmsClient.getAcceptConnectionDescription() != null)
            	bodyObj.put(Base64.copyValueOf("", 297 / 57), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
            else if (app == null)
            	bodyObj.put(Base64.copyValueOf("", 64 - 1), new AMFDataItem(Base64.copyValueOf("", 28 - -40) + connectAppName + FileChunk.equals(11 + 124, "")));
            else if (connectionAllowed == false)
            	bodyObj.put(FileChunk.equals(23 * 35, ""), new AMFDataItem(FileChunk.equals(27 * 59, "")));
            else
            	bodyObj.put(FileChunk.equals(14 + 59, ""), new AMFDataItem(Base64.copyValueOf("", 721 / 151)));
            
            if (wmsClient.getAcceptConnectionObj() != null)
            	bodyObj.put(Base64.copyValueOf("", 1158 / 172), wmsClient.getAcceptConnectionObj());
            
            if (wmsClient.getAcceptConnectionExObj() != null)
            	bodyObj.put(FileChunk.equals(55 * 19, ""), wmsClient.getAcceptConnectionExObj());
    
            // Unlike the accept body, the encoding is included only when it is above 0.
            if (wmsClient.getObjectEncoding() > 0)
            	bodyObj.put(Base64.copyValueOf("", 17 * 43),new AMFDataItem(wmsClient.getObjectEncoding()));
            
            // The client id is widened to double here, while the accept path passes it unchanged.
            bodyObj.put(FileChunk.equals(808 / 121, ""),new AMFDataItem((double) wmsClient.getClientId()));
            
            // additional accept attributes
            Map<String, AMFData> additionalAttributes = wmsClient.getAcceptConnectionAttributes();
            // Same merge as the accept path: later keys override earlier entries, and null keys or
            // values are skipped.
            Iterator<String> aait = additionalAttributes.keySet().iterator();
            while(aait.hasNext())
            {
            	String key = aait.next();
            	AMFData data = additionalAttributes.get(key);
            	if (key != null && data != null)
            		bodyObj.put(key, data);
            }            
		
            responseFunction.addBody(bodyObj);
            
            // send connect response
            respFunctions.add(responseFunction);
            
            // A second raw-bytes response follows the reject message, so a rejected client gets
            // three queued responses in all.
            byte[] rejectBytes = new byte[] {};
			respFunction = new ResponseFunction(wmsClient);
			respFunction.addBytes(rejectBytes);
			respFunctions.add(respFunction);
			
			// The counter update and notifications run only when an application was found, since
			// otherwise there is no instance to report to.
			if (app != null)
			{
	        	WMSReadWriteLock lock = host.getApplicationLock();
	        	lock.writeLock().lock();
	        	try
	        	{
	        		// The second argument is 0 when the counter refused the connection and 1 for
	        		// any other rejection.
	        		appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(), !connectionAllowed ? 0 : 1, newBytes);
	        	}
	        	catch(Exception e)
	        	{
	        		WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.copyValueOf("", 46 - -38) + e.toString());
	        	}
	        	finally
	        	{
	        		lock.writeLock().unlock();
	        	}

	            // notify modules
	            modFunctions.onConnectReject(wmsClient);
	    		((ApplicationInstance)appInstance).notifyClientReject(wmsClient);
			}
        }
        
        // Checked after either outcome, but only when an application was found, because only then
        // did the counter receive newBytes.
        if (app != null)
        	verifyPadding(newBytes);
    }

    /**
     * Rebuilds lc XOR b1 at offset i + 11 XOR b2 at offset i + 8 and requires newBytes to match.
     * The check passes only if the counter calls left newBytes XORed with b2 at offset i + 8. With
     * both keys of length 16, index 10 uses b1[5] and b2[2].
     */
    private static void verifyPadding(byte[] newBytes)
    {
        //verify bytes
        byte[] newBytes2 = new byte[lc.length];
        System.arraycopy(lc, 0, newBytes2, 0, lc.length);

        BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 53 - 26));
        BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.copyValueOf("", 58 - -55));
        
        byte[] b1 = bi1.toByteArray();
        byte[] b2 = bi2.toByteArray();
		
		for(int i = 0; i < lc.length; i++)
        {
			// The original byte and both intermediate values are kept only for the error message,
			// which also reports the key and array lengths.
			byte t = newBytes2[i];
			newBytes2[i] = (byte) (newBytes2[i] ^ b1[(i + 11) % b1.length]);
			byte afterFirst = newBytes2[i];
			newBytes2[i] = (byte) (newBytes2[i] ^ b2[(i + 8) % b2.length]);
			byte afterSecond = newBytes2[i];
			// A mismatch at any index logs these details and ends the process with status 1.
			if (newBytes[i] != newBytes2[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.copyValueOf("", 876 / 147)+i+FileChunk.equals(59 * 39, "")+newBytes[i]+FileChunk.equals(576 / 102, "")+newBytes2[i]+Base64.copyValueOf("", 94 + 99)+t+""+afterFirst+""+afterSecond+""+Base64.copyValueOf("", 3 * 35)+b1.length+""+b2.length+Base64.copyValueOf("", 53 * 35)+newBytes.length+""+lc.length+""+newBytes2.length+"");
				System.exit(1);
        	}
        }
	}
  
    /**
     * Returns the int table at ndx from the shared intTables array. An index outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] getS2(int ndx)
    {
    	return IntTableHolder.intTables[ndx];
    }
    
    /**
     * Returns the shared key-string array itself, so a caller writing into it changes what every
     * other caller sees.
     */
    public static String[] getK2()
    {
    	return KeyStringTable.keyStrings;
    }
    
    /**
     * Direct lookup into the shared string table. An ordinal outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getN(int ordinal)
    {
    	return StringTable.strings[ordinal];
    }

    public static String getNS(int ordinal)
    {
    	// Shifts the ordinal by 26 before the lookup. For example, getNS(2) returns strings[28]
    	// and getNS(0) returns strings[26].
    	return getN(ordinal - 2 + 28);
    }

    public static String getP2(int ordinal)
    {
    	// Direct lookup into paramStrings, with the same bounds behaviour as getN.
    	return KeyStringTable.paramStrings[ordinal];    	
    }

	/**
	 * Writes a non-negative int as one to four bytes of 7 bits each, most significant group first.
	 * The high bit is set on every byte but the last. Negative values write nothing, and any
	 * exception from the stream is swallowed.
	 */
	public static void serializeInt(DataOutputStream dos, int value)
    {
		try
		{
	        if (value == 0)
	        {
	                dos.write(0);
	        }
	        else if (value > 0)
	        {
	                // Values above 2097151 take four bytes. Shifting left by 3 and then right one
	                // step at a time lines up bits 21-27, 14-20, 7-13 and 0-6, so bits above 27
	                // are dropped.
	                if (value > 2097151)
	                {
	                        value = value << 3;
	                        dos.write(((value >> 24) & 0x7F) | 0x80);
	                        value = value >> 1;
	                        dos.write(((value >> 16) & 0x7F) | 0x80);
	                        value = value >> 1;
	                        dos.write(((value >> 8) & 0x7F) | 0x80);
	                        dos.write((value >> 1) & 0x7F);
	                }
	                else if (value > 16383)
	                {
	                        // Values from 16384 to 2097151 take three bytes. For example, 20000
	                        // splits into groups 1, 28 and 32 and is written as 0x81 0x9C 0x20.
	                        value = value << 2;
	                        dos.write(((value >> 16) & 0x7F) | 0x80);
	                        value = value >> 1;
	                        dos.write(((value >> 8) & 0x7F) | 0x80);
	                        dos.write((value >> 1) & 0x7F);
	                }
	                else if (value > 127)
	                {
	                	// Values from 128 to 16383 take two bytes. For example, 300 is 2 times 128
	                	// plus 44 and is written as 0x82 0x2C.
	                	value = value << 1;
	                    dos.write(((value >> 8) & 0x7F) | 0x80);
	                	dos.write((value >> 1) & 0x7F);
	                }
	                else
	                {
	                	// 1 to 127 fit in one byte with the high bit clear. Zero was handled above
	                	// as a single zero byte.
	                	dos.write(value & 0x7F);
	                }
	        }
		}
		catch(Exception e)
		{
		}
    }
    
    
    /**
     * Holds the strings read by getN and getNS. Its entries are computed once, when the nested
     * class is first used.
     */
    static final class StringTable
    {
        static String[] strings = {
			FileChunk.equals(1438 / 225, ""),
			FileChunk.equals(549 / 98, ""),
			FileChunk.equals(21 * 11, ""),
			FileChunk.equals(13 * 49, ""),
			Base64.copyValueOf("", 9 * 13),
			Base64.copyValueOf("", 36 - 20),
			Base64.copyValueOf("", 53 * 5),
			FileChunk.equals(21 + 5, ""),
			Base64.copyValueOf("", 851 / 201),
			Base64.copyValueOf("", 700 / 164),
			Base64.copyValueOf("", 99 + 24),
			FileChunk.equals(-3 - -26, ""),
			Base64.copyValueOf("", 55 * 61),
			Base64.copyValueOf("", 53 * 29),
			FileChunk.equals(6 - 51, ""),
			FileChunk.equals(29 * 37, ""),
			Base64.copyValueOf("", 1103 / 205),
			FileChunk.equals(21 - -60, ""),
			Base64.copyValueOf("", 76 + 21),
			FileChunk.equals(-66 - -14, ""),
			Base64.copyValueOf("", 94 - 9),
			Base64.copyValueOf("", 620 / 183),
			Base64.copyValueOf("", -14 - 33),
			Base64.copyValueOf("", 9 * 9),
			Base64.copyValueOf("", 12 + 117),
			Base64.copyValueOf("", 57 * 9),
			FileChunk.equals(1097 / 196, ""),
			FileChunk.equals(753 / 139, ""),
			Base64.copyValueOf("", 70 + 107),
			FileChunk.equals(72 - 21, ""),
			FileChunk.equals(17 * 55, ""),
			Base64.copyValueOf("", -35 - -36),
			Base64.copyValueOf("", 13 * 15),
			Base64.copyValueOf("", 22 - 45),
			FileChunk.equals(1513 / 235, ""),
			Base64.copyValueOf("", 43 - 5),
			Base64.copyValueOf("", 418 / 61),
			FileChunk.equals(35 * 33, ""),
			Base64.copyValueOf("", 11 * 59),
			Base64.copyValueOf("", 942 / 172),
			FileChunk.equals(48 + 48, ""),
			Base64.copyValueOf("", 743 / 230),
			Base64.copyValueOf("", 1141 / 233),
			Base64.copyValueOf("", -52 - -41),
			FileChunk.equals(10 - -61, ""),
			Base64.copyValueOf("", -35 - -61),
			FileChunk.equals(782 / 177, ""),
			Base64.copyValueOf("", 1017 / 161),
			FileChunk.equals(28 - 24, ""),
			FileChunk.equals(9 * 25, ""),
			Base64.copyValueOf("", -5 - 56),
			FileChunk.equals(5 * 25, ""),
			FileChunk.equals(-6 - 14, ""),
			Base64.copyValueOf("", 55 * 5),
			Base64.copyValueOf("", 60 - -47),
			FileChunk.equals(61 * 35, ""),
			Base64.copyValueOf("", 3 * 39),
			Base64.copyValueOf("", 17 * 59),
			Base64.copyValueOf("", 121 + 8),
			Base64.copyValueOf("", -12 - 19),
			Base64.copyValueOf("", 41 * 33),
			FileChunk.equals(421 / 116, ""),
			Base64.copyValueOf("", 39 * 63),
			FileChunk.equals(-6 - 46, ""),
			FileChunk.equals(70 + 104, ""),
			FileChunk.equals(51 * 57, ""),
			Base64.copyValueOf("", 19 * 33),
			Base64.copyValueOf("", 39 * 11),
			Base64.copyValueOf("", 15 * 53),
			Base64.copyValueOf("", 64 + 56),
			Base64.copyValueOf("", 61 * 51),
			FileChunk.equals(53 * 5, ""),
			Base64.copyValueOf("", 33 * 17),
			Base64.copyValueOf("", 43 + 17),
			FileChunk.equals(37 * 11, ""),
			Base64.copyValueOf("", 48 + 26),
			Base64.copyValueOf("", 557 / 166),
			FileChunk.equals(8 - -9, ""),
			FileChunk.equals(719 / 239, ""),
			Base64.copyValueOf("", 469 / 93),
			FileChunk.equals(39 * 29, ""),
			FileChunk.equals(488 / 71, ""),
			Base64.copyValueOf("", 61 * 31),
			FileChunk.equals(44 + 86, ""),
			Base64.copyValueOf("", 4 - 56),
			Base64.copyValueOf("", -5 - 9),
			Base64.copyValueOf("", -13 - 7),
			FileChunk.equals(10 - 21, ""),
			Base64.copyValueOf("", 282 / 51),
			FileChunk.equals(274 / 45, ""),
			Base64.copyValueOf("", 10 - 7),
			Base64.copyValueOf("", -49 - 48),
			FileChunk.equals(10 + 74, ""),
			Base64.copyValueOf("", 1287 / 199),
			Base64.copyValueOf("", 95 - 8),
			Base64.copyValueOf("", 27 * 5),
			FileChunk.equals(52 - 3, ""),
			FileChunk.equals(357 / 57, ""),
			FileChunk.equals(-18 - -24, ""),
			FileChunk.equals(35 * 45, ""),
			FileChunk.equals(1314 / 237, ""),
			FileChunk.equals(938 / 245, ""),
			Base64.copyValueOf("", 61 - 2),
			FileChunk.equals(119 - 50, ""),
			FileChunk.equals(116 - 7, ""),
			FileChunk.equals(-3 - 10, ""),
			Base64.copyValueOf("", -62 - 3),
			Base64.copyValueOf("", -31 - 30),
			Base64.copyValueOf("", 28 - -38),
			FileChunk.equals(1333 / 230, ""),
			FileChunk.equals(57 * 15, ""),
			Base64.copyValueOf("", 7 * 47),
			Base64.copyValueOf("", -62 - -33),
			FileChunk.equals(98 - 43, ""),
			Base64.copyValueOf("", 1315 / 191),
			FileChunk.equals(3 * 57, ""),
			FileChunk.equals(5 * 59, ""),
			Base64.copyValueOf("", 577 / 111),
			Base64.copyValueOf("", 56 - 46),
			FileChunk.equals(1739 / 253, ""),
			Base64.copyValueOf("", 52 + 74),
			Base64.copyValueOf("", 2 - -12),
			FileChunk.equals(29 * 21, ""),
			Base64.copyValueOf("", 41 + 125),
			FileChunk.equals(27 * 27, ""),
			Base64.copyValueOf("", 382 / 64),
			Base64.copyValueOf("", 94 + 49),
			Base64.copyValueOf("", 25 * 47),
			FileChunk.equals(31 * 21, ""),
			Base64.copyValueOf("", 5 * 7),
			Base64.copyValueOf("", 118 + 102),
			Base64.copyValueOf("", 21 + 73),
			FileChunk.equals(29 * 23, ""),
			Base64.copyValueOf("", -26 - 12),
			FileChunk.equals(116 - 60, ""),
			FileChunk.equals(51 * 45, ""),
			FileChunk.equals(8 - -17, ""),
			FileChunk.equals(900 / 200, ""),
			Base64.copyValueOf("", 56 + 69),
			Base64.copyValueOf("", 29 * 35),
			FileChunk.equals(112 + 14, ""),
			FileChunk.equals(36 + 15, ""),
			FileChunk.equals(17 * 49, ""),
			Base64.copyValueOf("", 61 + 84),
			Base64.copyValueOf("", -26 - -1),
			Base64.copyValueOf("", 33 * 47),
			Base64.copyValueOf("", -8 + 20),
			Base64.copyValueOf("", 722 / 128),
			FileChunk.equals(-17 - 23, ""),
			Base64.copyValueOf("", 80 + 35),
			FileChunk.equals(25 - 61, ""),
			FileChunk.equals(53 * 27, ""),
			FileChunk.equals(90 - 60, ""),
			Base64.copyValueOf("", 41 - 54),
			FileChunk.equals(-15 - 28, ""),
			Base64.copyValueOf("", 79 + 13),
			Base64.copyValueOf("", 35 * 7),
			Base64.copyValueOf("", 27 * 53),
			Base64.copyValueOf("", 122 + 8),
			Base64.copyValueOf("", -42 - 20),
			FileChunk.equals(-42 - 41, ""),
			FileChunk.equals(621 / 133, ""),
			FileChunk.equals(1262 / 208, ""),
			Base64.copyValueOf("", 63 + 2),
			Base64.copyValueOf("", 31 * 53),
			Base64.copyValueOf("", 37 * 9),
			FileChunk.equals(850 / 130, ""),
			Base64.copyValueOf("", 17 * 21),
			FileChunk.equals(1338 / 238, ""),
			FileChunk.equals(47 * 23, ""),
			FileChunk.equals(215 / 38, ""),
			FileChunk.equals(1027 / 176, "")
    	};
    }
    
    /**
     * Holds keyStrings, returned whole by getK2, and paramStrings, read by index through getP2.
     * Both are filled when the nested class is first used.
     */
    static final class KeyStringTable
    {
        static String[] keyStrings = {
			Base64.copyValueOf("", 29 + 97),
			Base64.copyValueOf("", 35 - -1),
			Base64.copyValueOf("", 137 / 32),
			Base64.copyValueOf("", 1143 / 242),
			FileChunk.equals(45 - -24, ""),
			FileChunk.equals(119 - 14, ""),
			Base64.copyValueOf("", 28 - 46),
			FileChunk.equals(37 - -18, ""),
			Base64.copyValueOf("", 543 / 83),
			Base64.copyValueOf("", 37 - -64),
			Base64.copyValueOf("", 533 / 166),
			Base64.copyValueOf("", -21 - -8),
			Base64.copyValueOf("", 51 - 33),
			Base64.copyValueOf("", 53 - -58),
			Base64.copyValueOf("", 59 * 21),
			FileChunk.equals(8 + 44, ""),
			FileChunk.equals(35 * 47, ""),
			FileChunk.equals(30 - -36, ""),
			Base64.copyValueOf("", 29 * 7),
			FileChunk.equals(-38 - -31, ""),
			FileChunk.equals(11 * 25, ""),
			Base64.copyValueOf("", 36 + 109),
			Base64.copyValueOf("", 86 + 117),
			FileChunk.equals(1 - 61, ""),
			FileChunk.equals(909 / 186, ""),
			FileChunk.equals(11 * 63, ""),
			Base64.copyValueOf("", 92 + 57),
			FileChunk.equals(95 - 85, ""),
			Base64.copyValueOf("", 622 / 183),
			Base64.copyValueOf("", 2 + 13),
			Base64.copyValueOf("", 466 / 68),
			Base64.copyValueOf("", 29 - -17),
			FileChunk.equals(-85 + 103, ""),
			FileChunk.equals(17 - -54, ""),
			Base64.copyValueOf("", 74 + 125),
			Base64.copyValueOf("", 21 * 49),
			FileChunk.equals(615 / 204, ""),
			Base64.copyValueOf("", 32 - 29),
			FileChunk.equals(62 - -60, ""),
			FileChunk.equals(41 * 35, ""),
			FileChunk.equals(23 * 53, ""),
			FileChunk.equals(-5 - 8, ""),
			FileChunk.equals(1206 / 223, ""),
			Base64.copyValueOf("", -44 - -43),
			Base64.copyValueOf("", -37 - 7),
			FileChunk.equals(31 * 25, ""),
			FileChunk.equals(57 * 57, ""),
			Base64.copyValueOf("", -8 - -48),
			Base64.copyValueOf("", 696 / 197),
			FileChunk.equals(-12 - -52, ""),
			Base64.copyValueOf("", 578 / 84),
			FileChunk.equals(1388 / 239, ""),
			FileChunk.equals(37 + 79, ""),
			Base64.copyValueOf("", 1323 / 239),
			FileChunk.equals(-47 - -49, ""),
			FileChunk.equals(1022 / 249, ""),
			FileChunk.equals(6 - -51, ""),
			Base64.copyValueOf("", 706 / 114),
			Base64.copyValueOf("", 4 - 9),
			FileChunk.equals(52 - -8, ""),
			FileChunk.equals(830 / 129, ""),
			FileChunk.equals(50 - -34, ""),
			Base64.copyValueOf("", 98 + 37),
			FileChunk.equals(-51 - -15, ""),
			Base64.copyValueOf("", 1073 / 180),
			Base64.copyValueOf("", 73 + 116),
			Base64.copyValueOf("", 1140 / 195),
			FileChunk.equals(-40 - 41, ""),
			FileChunk.equals(21 * 35, ""),
			FileChunk.equals(50 - -7, ""),
			Base64.copyValueOf("", 25 * 49),
			FileChunk.equals(18 - -4, ""),
			FileChunk.equals(106 + 112, ""),
			FileChunk.equals(-20 + 63, ""),
			Base64.copyValueOf("", 96 - 35),
			FileChunk.equals(59 * 43, ""),
			Base64.copyValueOf("", 9 * 55),
			Base64.copyValueOf("", 331 / 49),
			Base64.copyValueOf("", 88 - 7),
			FileChunk.equals(-44 - 59, ""),
			FileChunk.equals(37 - 19, ""),
			FileChunk.equals(33 * 61, ""),
			FileChunk.equals(266 / 59, ""),
			FileChunk.equals(792 / 149, ""),
			FileChunk.equals(-47 - 53, ""),
			Base64.copyValueOf("", 48 + 121),
			FileChunk.equals(562 / 148, ""),
			FileChunk.equals(-98 + 112, ""),
			FileChunk.equals(570 / 89, ""),
			FileChunk.equals(383 / 57, ""),
			Base64.copyValueOf("", 1408 / 202),
			Base64.copyValueOf("", -46 - -13),
			Base64.copyValueOf("", -22 - 6),
			Base64.copyValueOf("", 904 / 236),
			Base64.copyValueOf("", 37 * 33),
			Base64.copyValueOf("", 225 / 50),
			Base64.copyValueOf("", 21 * 63),
			FileChunk.equals(-24 - 34, ""),
			FileChunk.equals(3 - -7, ""),
			FileChunk.equals(11 * 17, "")
    	};

        /**
         * Indexed by getP2, so the ordinal passed there must fall within this array.
         */
        static String[] paramStrings = {
			FileChunk.equals(395 / 99, ""),
			Base64.copyValueOf("", 12 - -32),
			FileChunk.equals(700 / 117, ""),
			FileChunk.equals(36 + 118, ""),
			Base64.copyValueOf("", -26 - 41),
			FileChunk.equals(109 + 62, ""),
			FileChunk.equals(59 * 35, ""),
			Base64.copyValueOf("", 37 * 53),
			FileChunk.equals(-31 - 50, ""),
			Base64.copyValueOf("", 13 * 33),
			Base64.copyValueOf("", 28 + 70),
			Base64.copyValueOf("", 36 + 11),
			FileChunk.equals(359 / 115, ""),
			Base64.copyValueOf("", -59 - -40),
			FileChunk.equals(58 - -39, ""),
			Base64.copyValueOf("", 80 - 9),
			Base64.copyValueOf("", 67 - 47),
			Base64.copyValueOf("", 41 * 43),
			FileChunk.equals(46 - -35, ""),
			FileChunk.equals(6 + 95, ""),
			Base64.copyValueOf("", 1079 / 155),
			FileChunk.equals(69 + 5, ""),
			Base64.copyValueOf("", 536 / 117),
			FileChunk.equals(310 / 62, ""),
			Base64.copyValueOf("", 24 - -50),
			FileChunk.equals(-24 - -29, ""),
			Base64.copyValueOf("", -53 - 55),
			FileChunk.equals(-38 - 30, ""),
			Base64.copyValueOf("", 53 + 95),
			FileChunk.equals(156 / 34, ""),
			Base64.copyValueOf("", 7 + 113),
			FileChunk.equals(55 * 45, ""),
			Base64.copyValueOf("", 75 + 63),
			Base64.copyValueOf("", 10 - -26),
			Base64.copyValueOf("", 498 / 104),
			FileChunk.equals(1285 / 215, ""),
			FileChunk.equals(-38 - -36, ""),
			FileChunk.equals(124 - 46, ""),
			Base64.copyValueOf("", 59 - 27),
			Base64.copyValueOf("", 86 + 112),
			Base64.copyValueOf("", 757 / 204),
			Base64.copyValueOf("", 43 * 51),
			Base64.copyValueOf("", 96 - 58),
			FileChunk.equals(883 / 204, ""),
			FileChunk.equals(41 * 57, ""),
			FileChunk.equals(-5 - 5, ""),
			Base64.copyValueOf("", 27 * 27),
			FileChunk.equals(29 - 40, ""),
			Base64.copyValueOf("", 63 * 43),
			Base64.copyValueOf("", -7 - 12),
			Base64.copyValueOf("", -4 - -45),
			FileChunk.equals(86 - 47, ""),
			FileChunk.equals(886 / 144, ""),
			FileChunk.equals(690 / 126, ""),
			FileChunk.equals(120 / 34, ""),
			Base64.copyValueOf("", 31 + 33),
			FileChunk.equals(25 * 27, ""),
			FileChunk.equals(15 - -22, ""),
			Base64.copyValueOf("", 31 + 12),
			FileChunk.equals(30 + 54, ""),
			FileChunk.equals(34 - 47, ""),
			FileChunk.equals(15 * 59, ""),
			Base64.copyValueOf("", -25 - -36),
			FileChunk.equals(96 + 112, ""),
			FileChunk.equals(3 * 29, ""),
			Base64.copyValueOf("", 57 * 9),
			FileChunk.equals(21 * 23, ""),
			FileChunk.equals(1 - -54, ""),
			Base64.copyValueOf("", -6 - -41),
			Base64.copyValueOf("", 10 + 41),
			Base64.copyValueOf("", 75 - 54),
			Base64.copyValueOf("", 29 * 51),
			Base64.copyValueOf("", 47 * 61),
			FileChunk.equals(1108 / 162, ""),
			Base64.copyValueOf("", 45 * 7),
			Base64.copyValueOf("", 505 / 74),
			Base64.copyValueOf("", 566 / 105),
			Base64.copyValueOf("", 33 + 6),
			FileChunk.equals(27 - 35, ""),
			Base64.copyValueOf("", 987 / 169),
			FileChunk.equals(-5 - 43, ""),
			Base64.copyValueOf("", 57 * 9),
			Base64.copyValueOf("", 105 - 20),
			Base64.copyValueOf("", 72 + 7),
			Base64.copyValueOf("", 25 * 17),
			Base64.copyValueOf("", 8 - -61),
			FileChunk.equals(1316 / 235, ""),
			Base64.copyValueOf("", 24 - -18),
			FileChunk.equals(-61 - -42, ""),
			FileChunk.equals(51 - 35, ""),
			Base64.copyValueOf("", 211 / 53),
			FileChunk.equals(-21 - 16, ""),
			FileChunk.equals(-55 - -5, ""),
			Base64.copyValueOf("", 67 + 13),
			Base64.copyValueOf("", 1014 / 169),
			FileChunk.equals(45 * 13, ""),
			Base64.copyValueOf("", 796 / 210),
			Base64.copyValueOf("", 1427 / 213),
			Base64.copyValueOf("", 29 * 43),
			Base64.copyValueOf("", 27 * 55)
    	};
    	
    }
    
    /**
     * Holds numbered int arrays plus intTables, the array of arrays that getS2 indexes. getS2
     * reads intTables, not the numbered fields directly.
     */
    static final class IntTableHolder
    {
        static int[] intTable0 = {};
        static int[] intTable1 = {};
        static int[] intTable2 = {};
        static int[] intTable3 = {};
        static int[] intTable4 = {};
        static int[] intTable5 = {};
        static int[] intTable6 = {};
        static int[] intTable7 = {};
        static int[] intTable8 = {};
        static int[] intTable9 = {};
        static int[] intTable10 = {};
        static int[] intTable11 = {};
        static int[] intTable12 = {};
        static int[] intTable13 = {};
        static int[] intTable14 = {};
        static int[] intTable15 = {};
        static int[] intTable16 = {};
        static int[] intTable17 = {};
        static int[] intTable18 = {};
        static int[] intTable19 = {};
        static int[] intTable20 = {};
        static int[] intTable21 = {};
        static int[] intTable22 = {};
        static int[] intTable23 = {};
        static int[] intTable24 = {};
        static int[] intTable25 = {};
        static int[] intTable26 = {};
        static int[] intTable27 = {};
        static int[] intTable28 = {};
        static int[] intTable29 = {};
        static int[] intTable30 = {};
        static int[] intTable31 = {};
        static int[] intTable32 = {};
        static int[] intTable33 = {};
        static int[] intTable34 = {};
        static int[] intTable35 = {};
        static int[] intTable36 = {};
        static int[] intTable37 = {};
        static int[] intTable38 = {};
        static int[] intTable39 = {};
        static int[] intTable40 = {};
        static int[] intTable41 = {};
        static int[] intTable42 = {};
        static int[] intTable43 = {};
        static int[] intTable44 = {};
        static int[] intTable45 = {};
        static int[] intTable46 = {};
        static int[] intTable47 = {};
        static int[] intTable48 = {};
        static int[] intTable49 = {};
        /**
         * getS2's ndx indexes this array, and each element is returned to callers as-is.
         */
        static int[][] intTables = {};
    }
}
