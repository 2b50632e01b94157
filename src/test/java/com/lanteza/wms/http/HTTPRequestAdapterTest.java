/*
 * Sends a minimal GET request through HTTPRequestAdapter.service to a host port with two HTTP
 * providers. The first provider throws and the second is the server version provider. The response
 * code and body show that the failure did not stop the request from reaching the provider that can
 * answer it.
 */
package com.lanteza.wms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/** A plain HTTP request handed by HTTPRequestAdapter to the host port's providers. */
public class HTTPRequestAdapterTest
{
	/**
	 * A virtual host whose every method returns null. That is enough here because the providers
	 * receive it without reading from it.
	 */
	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[]{IVHost.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			return null;
		}
	});

	/**
	 * Copies the bytes that remain in the response buffer; reading advances the buffer's position.
	 */
	private static String body(RtmpResponseMessage response)
	{
		ByteBuffer body = response.getBody();
		byte[] b = new byte[body.remaining()];
		body.get(b);
		return new String(b);
	}

	private RtmpRequestMessage request(HostPort hostPort)
	{
		// The header ends with a blank line. A content length of 0 means nothing follows it.
		byte[] header = "GET /version HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes();
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setBody(ByteBuffer.wrap(header));
		request.setHeaderLength(header.length);
		request.setContentLength(0);
		request.setHostPort(hostPort);
		request.setVHost(vhost);
		return request;
	}

	@Test
	public void serverVersionProviderAnswersAfterAFailingOne()
	{
		HostPort hostPort = new HostPort();
		// The throwing provider is added first, so the version provider only answers if the
		// adapter goes on after the exception.
		hostPort.addHttpProvider(new IHTTPProvider()
		{
			public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
			{
				throw new IllegalStateException("broken provider");
			}

			public void setProperties(WMSProperties properties)
			{
			}
		});
		HTTPServerVersion version = new HTTPServerVersion();
		version.setRequestFilters("*");
		// init() runs after the request filter is set, before the provider is added to the host
		// port.
		version.init();
		hostPort.addHttpProvider(version);

		RtmpResponseMessage response = new RtmpResponseMessage("_test_");
		HTTPRequestAdapter.service(request(hostPort), response);

		assertEquals(200, response.getResponseCode());
		// The body has to contain the server name reported by MediaStreamBase.
		assertTrue(body(response).contains(MediaStreamBase.serverName));
	}
}
