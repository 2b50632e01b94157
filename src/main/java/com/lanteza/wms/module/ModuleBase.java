/*
 * Supplies static helpers that module classes extend to read the arguments of an incoming call,
 * reply to it and reach the client's application objects. A call arrives as an AMFDataList whose
 * element 0 is the method name and element 1 a numeric callback id. Call arguments start at index
 * 3 (PARAM1), while callback lists carry their values from index 1. The typed getters check bounds
 * and AMF type and fall back to a default. The reply helpers build a ResponseFunction and queue it
 * on the client rather than sending it at once, and invokePrevious passes a call on through the
 * application instance's ModuleFunctions.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase {

	/**
	 * Counts the arguments after the three header slots, so a list of size 5 gives 2, at indices 3
	 * and 4; a list shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList dataList) {
		return dataList.size() - 3;
	}

	/**
	 * Callback lists have one header slot, so size 4 gives 3 values at indices 1 to 3.
	 */
	protected static int getCallbackParamCount(AMFDataList dataList) {
		return dataList.size() - 1;
	}
	
	/**
	 * Returns DATA_TYPE_NULL both for an index past the end and for a null element, so a missing
	 * argument cannot be told apart from an explicit null.
	 */
	protected static int getParamType(AMFDataList dataList, int index) {
		int type = AMFData.DATA_TYPE_NULL;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data != null)
				type = data.getType();
		}
		return type;
	}
	
	/**
	 * The bounds check covers only the upper end and yields null when the list has no element at
	 * index.
	 */
	protected static AMFData getParam(AMFDataList dataList, int index) {
		AMFData data = null;
		if (dataList.size() > index)
		{
			data = dataList.get(index);
		}
		return data;
	}

	/**
	 * The cast is unchecked: an element of another AMF type raises ClassCastException, while a
	 * missing index yields null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList dataList, int index) {
		AMFDataMixedArray dataObj = null;
		if (dataList.size() > index)
		{
			dataObj = (AMFDataMixedArray)dataList.get(index);
		}
		return dataObj;
	}

	/**
	 * Follows the same unchecked cast and null-for-missing rule as getParamMixedArray, for
	 * AMFDataObj.
	 */
	protected static AMFDataObj getParamObj(AMFDataList dataList, int index) {
		AMFDataObj dataObj = null;
		if (dataList.size() > index)
		{
			dataObj = (AMFDataObj)dataList.get(index);
		}
		return dataObj;
	}
	
	protected static String getParamString(AMFDataList dataList, int index) {
		return getParamString(dataList, index, null);
	}

	/**
	 * A string element returns its value, and an AMF null element returns null even when a default
	 * is given; any other type, or an index past the end, returns defaultValue.
	 */
	protected static String getParamString(AMFDataList dataList, int index, String defaultValue) {
		String paramStr = defaultValue;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				paramStr = (String)data.getValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_NULL)
			{
				paramStr = null;
			}
		}
    	
		return paramStr;
	}

	/**
	 * Has no default: returns null for a missing index or any type other than a date.
	 */
	protected static Date getParamDate(AMFDataList dataList, int index) {
		Date date = null;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_DATE)
			{
				date = (Date)data.getValue();
			}
		}
    	
		return date;
	}
	
	protected static int getParamInt(AMFDataList dataList, int index) {
		return getParamInt(dataList, index, 0);
	}

	/**
	 * Only DATA_TYPE_NUMBER is converted, and AMF numbers are held as Double. intValue truncates
	 * toward zero, so 2.9 gives 2, -2.9 gives -2 and NaN gives 0, and values beyond int range
	 * clamp to Integer.MAX_VALUE or MIN_VALUE. Numeric text is not parsed and yields the default.
	 */
	protected static int getParamInt(AMFDataList dataList, int index, int defaultValue) {
		int paramInt = defaultValue;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				paramInt = ((Double)data.getValue()).intValue();
			}
		}
    	
		return paramInt;
	}

	protected static double getParamDouble(AMFDataList dataList, int index) {
		return getParamDouble(dataList, index, 0);
	}

	/**
	 * Returns the number unchanged for number elements, and defaultValue for any other type or a
	 * missing index.
	 */
	protected static double getParamDouble(AMFDataList dataList, int index, double defaultValue) {
		double paramDouble = defaultValue;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				paramDouble = ((Double)data.getValue()).doubleValue();
			}
		}
    	
		return paramDouble;
	}

	protected static long getParamLong(AMFDataList dataList, int index) {
		return getParamLong(dataList, index, 0l);
	}

	/**
	 * Works like getParamInt but narrows to long, so 1e12 stays exact while a fractional part is
	 * still dropped.
	 */
	protected static long getParamLong(AMFDataList dataList, int index, long defaultValue) {
		long paramLong = defaultValue;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				paramLong = ((Double)data.getValue()).longValue();
			}
		}
    	
		return paramLong;
	}
	
	protected static boolean getParamBoolean(AMFDataList dataList, int index) {
		return getParamBoolean(dataList, index, false);
	}

	/**
	 * A boolean element gives its own value. A string element gives true only when it equals,
	 * ignoring case, one of two strings built by Base64.copyValueOf, and false otherwise rather
	 * than the default. Any other type keeps defaultValue.
	 */
	protected static boolean getParamBoolean(AMFDataList dataList, int index, boolean defaultValue) {
		boolean paramBool = defaultValue;
		if (dataList.size() > index)
		{
			AMFData data = dataList.get(index);
			if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				paramBool = ((Boolean)data.getValue()).booleanValue();
			}
			else if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String paramStr = (String)data.getValue();
				paramBool = (paramStr.compareToIgnoreCase(Base64.copyValueOf("",21 - -5)) == 0) ||
						(paramStr.compareToIgnoreCase(Base64.copyValueOf("",1239 / 184)) == 0);
			}
		}
    	
		return paramBool;
	}

	protected static IApplicationInstance getAppInstance(IClient client) {
		return client.getAppInstance();
	}

	/**
	 * This and getVHost chain through the client's application instance without null checks, so
	 * they need a client that is already attached to one.
	 */
	protected static IApplication getApplication(IClient client) {
		return client.getAppInstance().getApplication();
	}

	/**
	 * Reads element 1 as a Double; a positive id means the caller expects a reply, which is the
	 * same test each sendResult overload applies.
	 */
	protected static boolean isSendResult(AMFDataList dataList) {
		return ((Double)dataList.get(1).getValue()).doubleValue() > 0;
	}
	
	protected static IVHost getVHost(IClient client) {
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Each sendResult overload follows one pattern: read the callback id at index 1, and only when
	 * it is above zero build a response carrying that id, add the result as the single body item,
	 * append it to the client's response queue and return true. An id of 0 queues nothing and
	 * returns false.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, String strResult) {
		double callbackId = ((Double)dataList.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.copyValueOf("",900 / 227), callbackId);
			respFunc.addBody(new AMFDataItem(strResult));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList dataList, boolean boolResult) {
		double callbackId = ((Double)dataList.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.equals(17 * 7, ""), callbackId);
			respFunc.addBody(new AMFDataItem(boolResult));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList dataList, int intResult) {
		// Widens the value to double, so 7 is sent as the AMF number 7.0 through the double
		// overload.
		return sendResult(client, dataList, (double)intResult);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList dataList, double doubleResult) {
		double callbackId = ((Double)dataList.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.copyValueOf("",15 * 59), callbackId);
			respFunc.addBody(new AMFDataItem(doubleResult));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Sends amfData as the body as given, which lets callers return objects or arrays.
	 */
	protected static boolean sendResult(IClient client, AMFDataList dataList, AMFData amfData) {
		double callbackId = ((Double)dataList.get(1).getValue()).doubleValue();
		if (callbackId > 0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.copyValueOf("",127 + 109), callbackId);
			respFunc.addBody(amfData);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * Uses the request's source id as the stream id; an id of 0 or below means the call was not
	 * made on a stream, and null is returned without a lookup.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		
		int streamId = function.getSrc();
		
		if (streamId > 0)
		{
			IApplicationInstance appInstance = getAppInstance(client);
			stream = appInstance.getStreams().getStream(client, streamId);
		}
		
		return stream;
	}

	/**
	 * The static form lets code that is not a ModuleBase subclass pass itself as module. Element 0
	 * of paramList, the method name, selects the earlier handler to run. A missing client,
	 * application instance or ModuleFunctions makes the call do nothing.
	 */
	protected static void invokePrevious(Object module,IClient client, RequestFunction function, AMFDataList paramList) {
		
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();
				if (modFunctions != null)
					modFunctions.invokePrevious(paramList.getString(0), module, client, function, paramList);
			}
		}

	}

	/**
	 * Passes this module as the caller.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList paramList) {
		invokePrevious(this, client, function, paramList);
	}

	/**
	 * PARAM1 is 3 because slots 0 to 2 come before the arguments, matching the subtraction of 3 in
	 * getParamCount.
	 */
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = PARAMMETHODNAME + 3;
	public static final int PARAM2 = PARAM1 + 1;
	public static final int PARAM3 = PARAM2 + 1;
	public static final int PARAM4 = PARAM3 + 1;
	public static final int PARAM5 = PARAM4 + 1;
	public static final int PARAM6 = PARAM5 + 1;
	public static final int PARAM7 = PARAM6 + 1;
	public static final int PARAM8 = PARAM7 + 1;
	public static final int PARAM9 = PARAM8 + 1;
	public static final int PARAM10 = PARAM9 + 1;

	/**
	 * Callback values start at index 1, matching getCallbackParamCount.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = CALLBACK_PARAM1 + 1;
	public static final int CALLBACK_PARAM3 = CALLBACK_PARAM2 + 1;
	public static final int CALLBACK_PARAM4 = CALLBACK_PARAM3 + 1;
	public static final int CALLBACK_PARAM5 = CALLBACK_PARAM4 + 1;
	public static final int CALLBACK_PARAM6 = CALLBACK_PARAM5 + 1;
	public static final int CALLBACK_PARAM7 = CALLBACK_PARAM6 + 1;
	public static final int CALLBACK_PARAM8 = CALLBACK_PARAM7 + 1;
	public static final int CALLBACK_PARAM9 = CALLBACK_PARAM8 + 1;
	public static final int CALLBACK_PARAM10 = CALLBACK_PARAM9 + 1;

	/**
	 * Builds an unsolicited reply with message id 0.0, so it is tied to no callback. Its body
	 * object holds four entries: a fixed value, code, description and the client id as a double.
	 * Any exception is logged and swallowed, so callers get no signal that nothing was queued.
	 */
	protected static void sendClientOnStatusError(IClient client,String code,String description) {
		try {
			Object emptyStr = null;
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.equals(39 + 109, ""), 0.0);
			AMFDataObj amfResponseObj = null;
			amfResponseObj = new AMFDataObj();
			amfResponseObj.put(Base64.copyValueOf("",23 - -47), new AMFDataItem(Base64.copyValueOf("",73 + 64)));
			amfResponseObj.put(FileChunk.equals(1605 / 234, ""), new AMFDataItem(code));
			amfResponseObj.put(FileChunk.equals(170 / 48, ""), new AMFDataItem(description));
			amfResponseObj.put(FileChunk.equals(49 * 3, ""), new AMFDataItem((double)client.getClientId()));
			respFunc.addBody(amfResponseObj);
			client.getRespFunctions().add(respFunc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(37 * 33, "") + e.toString());
		}
	}

	/**
	 * Unlike the client form, builds the reply on the stream's response object and tags it with
	 * the stream's source id so it goes out on that stream. The stream is read before the try
	 * block, so a null stream throws to the caller instead of being logged.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream,String code,String description) {
		String streamInfo = stream.getName();
		IClient client = stream.getClient();
		try {
			Object emptyStr = null;
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.copyValueOf("",354 / 78), 0.0);
			respFunc.setSrc(stream.getSrc());
			AMFDataObj amfResponseObj = null;
			amfResponseObj = new AMFDataObj();
			amfResponseObj.put(FileChunk.equals(-16 - -40, ""), new AMFDataItem(Base64.copyValueOf("",66 - 2)));
			amfResponseObj.put(FileChunk.equals(49 * 5, ""), new AMFDataItem(code));
			amfResponseObj.put(FileChunk.equals(92 + 48, ""), new AMFDataItem(description));
			amfResponseObj.put(Base64.copyValueOf("",99 + 58), new AMFDataItem((double)client.getClientId()));
			respFunc.addBody(amfResponseObj);
			client.getRespFunctions().add(respFunc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.equals(80 - 51, "") + e.toString());
		}
	}

	/**
	 * The play transition codes have gaps, with 4 to 9 and 11 unused, so compare against the
	 * constants rather than ranges.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";

}
