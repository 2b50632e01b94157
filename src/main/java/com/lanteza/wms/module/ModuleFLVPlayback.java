/*
 * Handles the connection lifecycle for a player client and can start a bandwidth check. onConnect
 * records as a client property whether the check was asked for. onConnectAccept reads a property
 * back and, when it holds true, calls a method on the client, and checkBandwidth makes a similar
 * call whenever the client asks.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params) {
		boolean doBWCheck = false;
		try {
			// Only the type of the argument at PARAM1 is tested, so any boolean there sets the
			// flag.
			if (params.size() > PARAM1 && params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
				doBWCheck = true;
			
		} catch (Exception e) {
			getLogger().error(Base64.copyValueOf("",61 * 7) + e.toString());
		}

		client.getProperties().put(FileChunk.equals(-40 - -46, ""), new Boolean(doBWCheck));
	}

	public void onDisconnect(IClient client) {
	}

	public void onConnectAccept(IClient client) {
		boolean doBWCheck = false;

		try {
			Object obj = null;
			obj = client.getProperties().get(Base64.copyValueOf("",-56 - 61));
			if (obj != null)
				doBWCheck = (Boolean) obj;
		} catch (Exception e) {
			getLogger().error(Base64.copyValueOf("",21 * 27) + e.toString());
		}

		if (doBWCheck == true) {
			client.call(FileChunk.equals(316 / 49, ""));
		}
	}

	public void onConnectReject(IClient client) {
	}

	public void checkBandwidth(IClient client, RequestFunction function,AMFDataList params) {
		client.call(Base64.copyValueOf("",1168 / 197));
	}

}
