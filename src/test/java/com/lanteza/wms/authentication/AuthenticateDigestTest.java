package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Digest authentication of an HTTP provider, made through AuthenticationFactory from the vhost's list. */
public class AuthenticateDigestTest
{
	private final AuthenticationList authenticationList = new AuthenticationList();

	private final IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[]{IVHost.class}, new InvocationHandler()
	{
		public Object invoke(Object proxy, Method method, Object[] args)
		{
			if (method.getName().equals("getAuthenticationList"))
				return authenticationList;
			if (method.getName().equals("getName"))
				return "_test_";
			return null;
		}
	});

	static class Request implements IHTTPRequest
	{
		Map<String, String> headers = new HashMap<String, String>();
		public void parseBodyForParams(boolean decodeURI) {}
		public String getHeader(String name) { return headers.get(name); }
		public Set<String> getHeaderNames() { return headers.keySet(); }
		public Map<String, String> getHeaderMap() { return headers; }
		public String getMethod() { return "GET"; }
		public String getQueryString() { return ""; }
		public int getContentLength() { return 0; }
		public String getParameter(String name) { return null; }
		public Set<String> getParameterNames() { return null; }
		public String[] getParameterValues(String name) { return null; }
		public int getServerPort() { return 0; }
		public String getRemoteAddr() { return "127.0.0.1"; }
		public String getPath() { return "/"; }
		public byte[] getHeaderBytes() { return new byte[0]; }
		public byte[] getMsgBytes() { return new byte[0]; }
	}

	static class Response implements IHTTPResponse
	{
		Map<String, String> headers = new HashMap<String, String>();
		int code = 200;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		public void setHeader(String key, String value) { headers.put(key, value); }
		public void removeHeader(String key) { headers.remove(key); }
		public void setResponseCode(int responseCode) { code = responseCode; }
		public OutputStream getOutputStream() { return body; }
		public int getHeaderSize() { return 0; }
	}

	@Test
	public void digestRefusesMissingAndWrongCredentialsWithAChallenge()
	{
		IAuthenticate auth = AuthenticationFactory.createInstance(vhost, "digest");
		assertTrue(auth instanceof AuthenticateDigest);

		Response first = new Response();
		assertFalse(((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, new Request(), first));
		assertEquals(401, first.code);
		assertEquals(1, first.headers.size());
		String challenge = first.headers.values().iterator().next();
		assertNotNull(challenge);
		assertTrue(challenge.length() > 0);

		Request wrong = new Request();
		wrong.headers.put("", "Digest =\"0123456789abcdef0123456789abcdef\"");
		Response second = new Response();
		assertFalse(((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, wrong, second));
		assertEquals(401, second.code);
		assertEquals(1, second.headers.size());
	}

	@Test
	public void unknownMethodMakesNoAuthenticator()
	{
		assertNull(AuthenticationFactory.createInstance(vhost, "no-such-method"));
		assertTrue(AuthenticationFactory.createInstance(vhost, "basic") instanceof AuthenticateBasic);
	}
}
