/*
 * Keeps a registry of module callbacks and dispatches calls to them. Plain functions are stored
 * per name in lists: invoke runs the most recently added one, and invokePrevious lets a handler
 * reach the one added just before it under the same name. A fixed set of special event keys is
 * given empty lists at construction, addSpecial only accepts those keys, and each on* hook passes
 * its event to every non-null handler under its key. Components are declared by class name with
 * their functions registered separately, and an object per instance name is built on its first
 * invokeComponent.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Keys that get a handler list in the constructor, and the only keys addSpecial and isSpecial
	 * accept. Each callSpecial helper looks its key up in specialFunctions and iterates the result
	 * directly, so every key a hook method passes has to be in this array, or the lookup yields
	 * null and the iteration throws NullPointerException.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[]{
		Base64.copyValueOf("", 63 - 18),
		FileChunk.equals(-45 - -22, ""), 
		Base64.copyValueOf("", 1479 / 238),
		FileChunk.equals(-65 - -6, ""),
		Base64.copyValueOf("", 107 + 15),
		FileChunk.equals(17 * 19, ""),
		FileChunk.equals(27 - 6, ""),
		FileChunk.equals(35 * 19, ""),
		FileChunk.equals(81 + 52, ""),
		Base64.copyValueOf("", 1443 / 211),
		
		FileChunk.equals(421 / 93, ""),
		FileChunk.equals(32 - 23, ""),
		Base64.copyValueOf("", -30 - -22),
		FileChunk.equals(37 * 13, ""),
		Base64.copyValueOf("", 41 + 74),
		Base64.copyValueOf("", -56 - 34),
		Base64.copyValueOf("", 57 + 69),
		FileChunk.equals(1138 / 243, ""),
		FileChunk.equals(25 - 53, ""),
		Base64.copyValueOf("", -1 + 55),
		
		FileChunk.equals(11 * 27, ""),
		FileChunk.equals(122 - 49, ""),
		Base64.copyValueOf("", 38 + 9),
		FileChunk.equals(525 / 152, ""),
		Base64.copyValueOf("", 101 + 23),
		Base64.copyValueOf("", 51 * 47),
		Base64.copyValueOf("", 12 + 46),
		FileChunk.equals(1247 / 197, ""),
		FileChunk.equals(25 * 15, ""),
		Base64.copyValueOf("", 45 * 63)
	};
	
	/**
	 * Maps a function name to its handlers in registration order; the last element is the one
	 * invoke uses.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	/**
	 * The key set is fixed by the constructor, because addSpecial never creates a list for an
	 * unknown key.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Component name to ComponentItem; raw types, so every read is cast.
	 */
	private Map componentItems = new HashMap();

	public ModuleFunctions()
	{
		// Each special key gets an empty list, so hooks with no handlers loop zero times instead
		// of failing on lookup.
		for(int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Duplicates are kept: adding the same function twice under one name stores it twice, and the
	 * later copy becomes the one get returns.
	 */
	public void add(String name, ModuleFunction function)
	{
		List list = functionsByName.get(name);
		if (list == null)
		{
			list = new ArrayList();
			functionsByName.put(name, list);
		}
		
		list.add(function);
	}
	
	/**
	 * Keys not in SPECIALFUNCTIONS are dropped without any error or return value, so a mistyped
	 * key registers nothing.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List list = specialFunctions.get(name);
		if (list != null)
			list.add(function);
	}
	
	/**
	 * Counts distinct names, not handlers: three handlers under one name give 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	public ModuleFunction get(String name)
	{
		// A stored list is never empty, since add creates it and appends in the same call, so
		// size() - 1 is always a valid index here.
		List list = functionsByName.get(name);
		if (list != null)
			return ((ModuleFunction)list.get(list.size() - 1));
		return null;
	}
	
	/**
	 * Nothing checks the index, so a value outside the list makes ArrayList throw
	 * IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		List list = functionsByName.get(name);
		if (list != null)
			return ((ModuleFunction)list.get(index));
		return null;
	}
	
	/**
	 * Returns the position of the first handler whose target is the same object (reference ==, not
	 * equals), or -1 when the name is unknown or no handler has that target.
	 */
	public int getIndex(String name, Object target)
	{
		List list = functionsByName.get(name);
		if (list != null)
		{
			int i = 0;
			Iterator<ModuleFunction> moduleFunctions = list.iterator();
			while(moduleFunctions.hasNext())
			{
				ModuleFunction moduleFunction = moduleFunctions.next();
				if (moduleFunction.target == target)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}
	
	/**
	 * Chains to the handler registered just before the one owning target. Example: handlers A, B,
	 * C under one name, and target belongs to C at index 2, so index becomes 1 and B is invoked.
	 * An index of 0 (oldest handler) or -1 (not found) invokes nothing and returns false.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean rc = false;

		int index = getIndex(name, target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Returns false only when no handler exists under the name; a true result says nothing about
	 * what the handler did.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(name);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;		
	}

	/**
	 * The name must split into exactly three parts, component, instance and function, in that
	 * order; any other count returns false without invoking anything.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		String[] parts = name.split(FileChunk.equals(1089 / 228, ""));
		if (parts.length == 3)
		{
			String componentName = parts[0];
			String instanceName = parts[1];
			String functionName = parts[2];
				
			ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
				// Instances are created lazily through the class's no-argument constructor and
				// cached under the instance name, so later calls with that name reuse the same
				// object.
				if (componentInstance == null)
				{
					try
					{
						Class componentClass = Class.forName(componentItem.classStr);
						if(componentClass != null)
						{
							Object component = componentClass.newInstance();
							componentInstance = new ComponentInstance(instanceName, component);
							componentItem.instances.put(instanceName, componentInstance);
						}			
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(335 / 74, "") + componentItem.classStr + Base64.copyValueOf("", 21 - -10) + e.toString());
					}
				}

				// Functions belong to the component, not to an instance, so every instance of it
				// shares the same ModuleFunction, which receives the instance object as an extra
				// argument.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, function, params, componentInstance.instance);
					// After this one function name has run, the cached instance is dropped, so the
					// next call with the same instance name builds a new object.
					if (functionName.equals(FileChunk.equals(56 - 44, "")))
					{
						componentItem.instances.remove(instanceName);
					}
					
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Passes theTransport ahead of the usual arguments; onCall uses it to hand over the name of
	 * the function the client called. Returns true if at least one non-null handler ran, false for
	 * an empty list.
	 */
	private final boolean callSpecialWithArg(String theFunctionName, String theTransport, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(theTransport, client, function, params);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * The same loop as the other callSpecial helpers, which differ only in the argument list
	 * handed to ModuleFunction.invoke: handlers run in registration order, null entries are
	 * skipped, and the result is true when any handler ran.
	 */
	private final boolean callSpecial(String theFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				callOK = true;
			}
		}
		return callOK;
	}
	
	/**
	 * Gives each handler the session together with the raw HTTP request and response.
	 */
	private final boolean callSpecialCupertinoRequest(String theFunctionName, HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionCupertino, httpReq, httpResp);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * As callSpecialCupertinoRequest, plus the key bytes passed through unchanged.
	 */
	private final boolean callSpecialCupertinoRequestData(String theFunctionName, HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest httpReq, IHTTPResponse httpResp, byte[] data)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionCupertino, httpReq, httpResp, data);
				callOK = true;
			}
		}
		return callOK;
	}

	private final boolean callSpecialSanJoseRequest(String theFunctionName, HTTPStreamerSessionSanJose httpSessionSanJose, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionSanJose, httpReq, httpResp);
				callOK = true;
			}
		}
		return callOK;
	}
	
	
	/**
	 * Passes the session with the key bytes, used by the VOD key-creation hook.
	 */
	private final boolean callSpecialCupertinoData(String theFunctionName, HTTPStreamerSessionCupertino httpSessionCupertino, byte[] data)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionCupertino, data);
				callOK = true;
			}
		}
		return callOK;
	}
	
	/**
	 * Forwards chunk index, encryption info, count and seek delta unchanged to every handler.
	 */
	private final boolean callSpecialCupertinoChunk(String theFunctionName, HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long count, int totalSeekDelta)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionCupertino, chunkIndex, encInfo, count, totalSeekDelta);
				callOK = true;
			}
		}
		return callOK;
	}

	private final boolean callSpecialSanJoseData(String theFunctionName, HTTPStreamerSessionSanJose httpSessionSanJose, byte[] data)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionSanJose, data);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * Used by both live key-creation hooks, which differ only in the key passed.
	 */
	private final boolean callSpecialInstanceData(String theFunctionName, IApplicationInstance appInstance, String streamName, byte[] data)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, data);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * Live counterpart of callSpecialCupertinoChunk, passing the packetizer and stream name
	 * instead of a session and index.
	 */
	private final boolean callSpecialPacketizerChunk(String theFunctionName, ILiveStreamPacketizer packetizer, String streamName, CupertinoEncInfo encInfo, long count, int totalSeekDelta)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, streamName, encInfo, count, totalSeekDelta);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * Despite the parameter name, the session here is a smooth-streaming one.
	 */
	private final boolean callSpecialSmoothPlayReady(String theFunctionName, HTTPStreamerSessionSmoothStreamer httpSessionCupertino, PlayReadyKeyInfo keyInfo)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSessionCupertino, keyInfo);
				callOK = true;
			}
		}
		return callOK;
	}

	private final boolean callSpecialInstancePlayReady(String theFunctionName, IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, streamName, keyInfo);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * Single-argument dispatch shared by all the lifecycle hooks below, which each pass one object
	 * and discard the boolean result.
	 */
	private final boolean callSpecialObject(String theFunctionName, Object target)
	{
		boolean callOK = false;
		Iterator<ModuleFunction> it = specialFunctions.get(theFunctionName).iterator();
		while(it.hasNext())
		{
			ModuleFunction moduleFunction = it.next();
			if(moduleFunction != null)
			{
				moduleFunction.invoke(target);
				callOK = true;
			}
		}
		return callOK;
	}

	/**
	 * Application, client, stream and session lifecycle hooks follow; each maps one event to its
	 * own special key.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		callSpecialObject(Base64.copyValueOf("", 1121 / 177), appInstance);
	}
	
	public void onAppStop(IApplicationInstance appInstance)
	{
		callSpecialObject(FileChunk.equals(772 / 163, ""), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		callSpecial(FileChunk.equals(41 * 35, ""), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		callSpecialObject(Base64.copyValueOf("", 38 + 94), client);
	}
	
	public void onConnectAccept(IClient client)
	{
		callSpecialObject(FileChunk.equals(18 + 87, ""), client);
	}
	
	public void onConnectReject(IClient client)
	{
		callSpecialObject(FileChunk.equals(447 / 69, ""), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		callSpecialObject(FileChunk.equals(-40 - -16, ""), stream);
	}
	
	public void onStreamDestroy(IMediaStream stream)
	{
		callSpecialObject(Base64.copyValueOf("", 793 / 131), stream);
	}
	
	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		callSpecialObject(FileChunk.equals(51 * 11, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		callSpecialObject(Base64.copyValueOf("", 12 - -40), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSessionCupertino)
	{
		callSpecialObject(Base64.copyValueOf("", 82 + 31), httpSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSessionSanJose)
	{
		callSpecialObject(FileChunk.equals(1335 / 249, ""), httpSessionSanJose);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSessionCupertino)
	{
		callSpecialObject(Base64.copyValueOf("", 563 / 187), httpSessionCupertino);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSessionSanJose)
	{
		callSpecialObject(FileChunk.equals(38 - 23, ""), httpSessionSanJose);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSessionSS)
	{
		callSpecialObject(FileChunk.equals(61 * 37, ""), httpSessionSS);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSessionSS)
	{
		callSpecialObject(Base64.copyValueOf("", -46 - -17), httpSessionSS);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		callSpecialObject(Base64.copyValueOf("", 20 + 95), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		callSpecialObject(FileChunk.equals(38 + 88, ""), rtpSession);
	}

	/**
	 * Encryption-key hooks follow; each routes to the helper whose argument list matches the
	 * event.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		callSpecialCupertinoRequest(Base64.copyValueOf("", -15 - -46), httpSessionCupertino, httpReq, httpResp);
	}	

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPRequest httpReq, IHTTPResponse httpResp, byte[] keyData)
	{
		callSpecialCupertinoRequestData(Base64.copyValueOf("", 119 + 111), httpSessionCupertino, httpReq, httpResp, keyData);
	}	

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSessionSanJose, IHTTPRequest httpReq, IHTTPResponse httpResp)
	{
		callSpecialSanJoseRequest(Base64.copyValueOf("", 17 * 31), httpSessionSanJose, httpReq, httpResp);
	}	

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSessionCupertino, byte[] keyData)
	{
		callSpecialCupertinoData(Base64.copyValueOf("", 53 * 59), httpSessionCupertino, keyData);
	}	
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSessionCupertino, IHTTPStreamerCupertinoIndex chunkIndex, CupertinoEncInfo encInfo, long count, int totalSeekDelta)
	{
		callSpecialCupertinoChunk(Base64.copyValueOf("", 57 - -11), httpSessionCupertino, chunkIndex, encInfo, count, totalSeekDelta);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSessionSanJose, byte[] keyData)
	{
		callSpecialSanJoseData(Base64.copyValueOf("", 36 - 25), httpSessionSanJose, keyData);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyData)
	{
		callSpecialInstanceData(FileChunk.equals(55 * 55, ""), appInstance, streamName, keyData);
	}	
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encInfo, long count, int totalSeekDelta)
	{
		callSpecialPacketizerChunk(FileChunk.equals(-26 - -15, ""), liveStreamPacketizer, streamName, encInfo, count, totalSeekDelta);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String streamName, byte[] keyData)
	{
		callSpecialInstanceData(Base64.copyValueOf("", 31 * 41), appInstance, streamName, keyData);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSessionSS, PlayReadyKeyInfo keyInfo)
	{
		callSpecialSmoothPlayReady(FileChunk.equals(35 - 2, ""), httpSessionSS, keyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		callSpecialInstancePlayReady(Base64.copyValueOf("", -19 - 42), appInstance, streamName, keyInfo);
	}
	
	/**
	 * The called function's name goes to handlers as their first argument, so one handler list
	 * serves every function name.
	 */
	public void onCall(String theFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		callSpecialWithArg(Base64.copyValueOf("", 57 * 25), theFunctionName, client, function, params);
	}
	
	/**
	 * Reports whether any handler, null or not, is registered under the onCall key.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(Base64.copyValueOf("", 10 + 88)).size() > 0;
	}
	
	/**
	 * Checks only the fixed key set, not whether any handler has been registered for it.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}

	/**
	 * Ignored unless addComponentClass already declared the component; a second function with the
	 * same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
		if (componentItem != null)
			componentItem.functions.put(functionName, moduleFunction);
	}
	
	/**
	 * The first declaration wins: a later call for the same component with a different class name
	 * changes nothing.
	 */
	public void addComponentClass(String componentName, String className)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
		if (componentItem == null)
		{
			componentItem = new ComponentItem(componentName, className);
			componentItems.put(componentName, componentItem);
		}
	}
	
	/**
	 * Pairs an instance name with the object created for it.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String instanceName, Object instanceObject)
		{
			this.name = instanceName;
			this.instance = instanceObject;
		}
	}
	
	/**
	 * One declared component: the class name used for lazy creation, its functions by name, and
	 * its live instances by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();

		ComponentItem(String componentName, String className)
		{
			this.name = componentName;
			this.classStr = className;
		}
	}
	
}
