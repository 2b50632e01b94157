/*
 * Creates the trust managers once, when the class is loaded, and shares the same array with every
 * user.
 */
package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers of the server's SSL contexts: those of the Java runtime's default trust store.
 */
public class LantezaTrustManagerFactory
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the runtime's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			// On any failure the shared field is null.
			return null;
		}
	}
}
