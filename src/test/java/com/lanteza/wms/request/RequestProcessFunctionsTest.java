/*
 * Drives RequestProcessFunctions with a type-20 call built as an AMF list and checks that a
 * registered module function runs and its result is queued for the client, while an unknown name
 * or a call whose data falls short of its declared size yields no response. Proxies stand in for
 * the application instance and the client and share the test's ModuleFunctions and
 * ResponseFunctions, which JUnit makes anew for each test method.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.response.ResponseFunctions;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A connected client's call reaching the module function of its name, and the result going back. */
public class RequestProcessFunctionsTest
{
	public static class EchoModule extends ModuleBase
	{
		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			// Replies with the first call argument plus "!", so "hi" comes back as "hi!".
			sendResult(client, params, getParamString(params, PARAM1) + "!");
		}
	}

	private final ModuleFunctions modFunctions = new ModuleFunctions();
	private final ResponseFunctions responses = new ResponseFunctions();

	private final IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IApplicationInstance.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return method.getName().equals("getModFunctions") ? modFunctions : null;
		}
	});

	/**
	 * Any method not answered here returns null, so one with a primitive return type would fail on
	 * unboxing.
	 */
	private final IClient client = (IClient)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IClient.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			String name = method.getName();
			if (name.equals("getAppInstance"))
				return appInstance;
			if (name.equals("isConnected"))
				return true;
			if (name.equals("getRespFunctions"))
				return responses;
			if (name.equals("getObjectEncoding") || name.equals("getClientId"))
				return 0;
			if (name.equals("getResponseAMFObj"))
				return new AMFObj((Integer)args[0], 0);
			return null;
		}
	});

	private static RequestFunction call(String name, double transactionId, String arg, int missingBytes)
	{
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem(name));
		message.add(new AMFDataItem(transactionId));
		// Item order is name, transaction id, an item made with no value, then the argument that
		// the module reads as its first parameter.
		message.add(new AMFDataItem());
		message.add(new AMFDataItem(arg));
		byte[] b = message.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		// A positive missingBytes declares more bytes than are added, leaving the function
		// incomplete; the second test shows it then gets no answer.
		function.setSize(b.length + missingBytes);
		function.addData(b, 0, b.length);
		return function;
	}

	private void process(RequestFunction function)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		functions.add(function);
		RequestProcessFunctions.processFunctions(null, client, functions);
	}

	@Test
	public void callReachesModuleFunctionAndResultGoesBack() throws Exception
	{
		EchoModule module = new EchoModule();
		Method echo = EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class);
		modFunctions.add("echo", new ModuleFunction(EchoModule.class, echo, "echo", module));

		process(call("echo", 7, "hi", 0));

		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		responses.output(wire, 4096);
		byte[] b = wire.toByteArray();
		// Output starts with a 12-byte header whose byte 7 is the message type, so the result list
		// is parsed from offset 12; its item 1 echoes the transaction id 7.
		assertEquals(20, b[7]);
		AMFDataList result = new AMFDataList(b, 12, b.length - 12);
		assertEquals(7.0, result.getDouble(1), 0);
		assertEquals("hi!", result.getString(3));
	}

	@Test
	public void unknownOrUnfinishedCallsGetNoAnswer() throws Exception
	{
		process(call("nothing", 3, "x", 0));
		assertFalse(responses.isPending());

		Method echo = EchoModule.class.getMethod("echo", IClient.class, RequestFunction.class, AMFDataList.class);
		modFunctions.add("echo", new ModuleFunction(EchoModule.class, echo, "echo", new EchoModule()));
		process(call("echo", 4, "y", 10));
		assertFalse(responses.isPending());
	}
}
