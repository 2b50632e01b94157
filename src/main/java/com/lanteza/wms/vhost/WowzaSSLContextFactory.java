/*
 * Builds a server-side SSL context from a keystore file. It loads the keystore, derives key
 * managers from it with the same password, pairs them with shared trust managers and initializes a
 * context for the given protocol. The default key manager algorithm is read once from the security
 * properties when the class loads, with a built-in fallback. When a server property is enabled,
 * the method also logs the supported and enabled cipher suites and protocols of an engine made
 * from the new context.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

public class WowzaSSLContextFactory
{

	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";

	/**
	 * Set once in the static block; callers may pass it as the algorithm argument to
	 * createServerContext.
	 */
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(FileChunk.equals(112 - 52, ""));
		// A null security property falls back to the fixed name; a non-null value is used as is.
		if (algorithm == null)
		{
			algorithm = Base64.copyValueOf("", 68 - 36);
		}
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassword, String keyStoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
	{

		// Create password representation and verify target keystore
		char[] keyStorePasswordChars = keyStorePassword.toCharArray();
		File targetKeyStore = new File(keyStoreFilePath);
		// A missing file fails early with an IOException naming the path, before the keystore type
		// is looked up.
		if (!targetKeyStore.exists())
			throw new IOException(Base64.copyValueOf("", 1241 / 197) + keyStoreFilePath);

		// Open and load target keystore
		KeyStore keyStore = KeyStore.getInstance(keyStoreType);
		InputStream keyStoreIs = null;
		// The stream is closed in finally whether or not loading succeeds; a close failure is
		// ignored so it cannot hide the load's own exception.
		try
		{
			keyStoreIs = new FileInputStream(targetKeyStore);
			keyStore.load(keyStoreIs, keyStorePasswordChars);
		}
		finally
		{
			if (keyStoreIs != null)
			{
				try
				{
					keyStoreIs.close();
				}
				catch (IOException e)
				{
					// Nothing to do...
				}
			}
		}

		// Create key managers
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		// The keystore password is reused for the private keys, so a key stored under a different
		// password makes this init throw.
		keyManagerFactory.init(keyStore, keyStorePasswordChars);
		KeyManager[] km = keyManagerFactory.getKeyManagers();

		// Create trust managers
		TrustManager[] tm = LantezaTrustManagerFactory.trustManagers;

		// Initialize SSL context
		SSLContext sslContext = SSLContext.getInstance(protocol);

		// Passing null for the random source lets the provider choose its default SecureRandom.
		sslContext.init(km, tm, null);

		// Diagnostic only: the engine is created just to list its suites and protocols and never
		// carries traffic; the property defaults to false.
		if (Server.getInstance().getProperties().getPropertyBoolean(Base64.copyValueOf("", -34 - -27), false))
		{
			SSLEngine sslEngine = sslContext.createSSLEngine();
			if (sslEngine != null)
			{
				String suites[] = sslEngine.getSupportedCipherSuites();
				if (suites != null)
				{
					String suiteList = "";
					// Each of the four loops joins its array into one string and logs it as a
					// single line.
					for (int i = 0; i < suites.length; i++)
					{
						if (suiteList.length() > 0)
							suiteList += "";
						suiteList += suites[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.equals(84 + 100, "") + suiteList);
				}
				suites = sslEngine.getEnabledCipherSuites();
				if (suites != null)
				{
					String suiteList = "";
					for (int i = 0; i < suites.length; i++)
					{
						if (suiteList.length() > 0)
							suiteList += "";
						suiteList += suites[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 95 + 1) + suiteList);
				}
				suites = sslEngine.getSupportedProtocols();
				if (suites != null)
				{
					String suiteList = "";
					for (int i = 0; i < suites.length; i++)
					{
						if (suiteList.length() > 0)
							suiteList += "";
						suiteList += suites[i];
					}
					WMSLoggerFactory.getLogger(null).info(Base64.copyValueOf("", 124 - 77) + suiteList);
				}
				suites = sslEngine.getEnabledProtocols();
				if (suites != null)
				{
					String suiteList = "";
					for (int i = 0; i < suites.length; i++)
					{
						if (suiteList.length() > 0)
							suiteList += "";
						suiteList += suites[i];
					}
					WMSLoggerFactory.getLogger(null).info(FileChunk.equals(47 * 31, "") + suiteList);
				}
				sslEngine = null;
			}
		}

		return sslContext;
	}
}
