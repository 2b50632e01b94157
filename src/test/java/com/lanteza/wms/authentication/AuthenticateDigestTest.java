/*
 * Drives digest authentication through AuthenticationFactory, using java.lang.reflect proxies for
 * the virtual host and the request and a Response class that records what is set on it. The vhost
 * proxy answers only getAuthenticationList, with this test's own list, and getName; every other
 * call returns null. Each refusal must leave code 401 and exactly one header, the challenge.
 */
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

	// a request whose only headers are the given ones
	private static IHTTPRequest request(final Map<String, String> headers)
	{
		// Only getHeader answers, by looking the name up in the map. Any name not in the map gives
		// null, so an empty map gives a request with no headers.
		return (IHTTPRequest)Proxy.newProxyInstance(IHTTPRequest.class.getClassLoader(), new Class[]{IHTTPRequest.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getHeader") ? headers.get(args[0]) : null;
			}
		});
	}

	/**
	 * The code starts at 200, so a 401 can only come from the provider. Headers go into a map, so
	 * setting the same name twice still counts once.
	 */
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
		assertFalse(((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, request(new HashMap<String, String>()), first));
		assertEquals(401, first.code);
		assertEquals(1, first.headers.size());
		// Only that a single non-empty value was set is checked, not the header's name.
		String challenge = first.headers.values().iterator().next();
		assertNotNull(challenge);
		assertTrue(challenge.length() > 0);

		Map<String, String> wrong = new HashMap<String, String>();
		// A Digest value that matches no credentials; the provider must refuse it in the same way
		// as a request with no credentials.
		wrong.put("", "Digest =\"0123456789abcdef0123456789abcdef\"");
		Response second = new Response();
		assertFalse(((IAuthenticateHTTPProvider)auth).authenticateHTTPProvider(vhost, request(wrong), second));
		assertEquals(401, second.code);
		assertEquals(1, second.headers.size());
	}

	@Test
	public void unknownMethodMakesNoAuthenticator()
	{
		// An unknown method name gives null rather than an exception, while basic gives an
		// AuthenticateBasic.
		assertNull(AuthenticationFactory.createInstance(vhost, "no-such-method"));
		assertTrue(AuthenticationFactory.createInstance(vhost, "basic") instanceof AuthenticateBasic);
	}
}
