package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	static protected MessageDigest md5Digest = null;
	static protected Object md5Lock = new Object();

	/**
	 * Creates the MD5 digest based authentication token without qop.
	 * 
	 * @return String the authentication token
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce)
	{
		return generateAuth(method, uri, username, password, realm, nonce, null, null, null);
	}

	/**
	 * Creates the MD5 digest based authentication token; the nonce count,
	 * client nonce and qop are included when a qop is given.
	 * 
	 * @return String the authentication token
	 */
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		String auth = null;

		String A1 = (username + "" + realm + "" + password);
		String A2 = null;
		if (qop != null && 
				(qop.equalsIgnoreCase(FileChunk.equals(9 - -6, "")) || qop.equalsIgnoreCase(FileChunk.equals(851 / 212, ""))))
			A2 = (method + "" + uri + Base64.copyValueOf(">56789:;<=>? !\"#$%&'()*+,-./01234", 912 / 211));
		else
			A2 = (method + "" + uri);

		String HA1 = generateHash(A1);
		String HA2 = generateHash(A2);

		String concatHAs = (HA1 + "" + nonce + "");
  		if (qop != null)
  		    concatHAs = concatHAs + (nonceCount + "" + cnonce + "" + qop + "");
		String H1 = generateHash(concatHAs + HA2);

		auth = H1;

		return auth;
	}
	
	/**
	 * Creates the MD5 digest based authentication token for HTTP; the nonce
	 * count, client nonce and qop are included when a qop is given.
	 * 
	 * @return String the authentication token
	 */
	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		String auth = null;

		String A1 = (username + "" + realm + "" + password);
		String A2 = null;
		if (qop != null) {
			if (qop.equalsIgnoreCase(FileChunk.equals(233 / 44, "")) || qop.equalsIgnoreCase(Base64.copyValueOf("", 19 - 29)))
				A2 = generateHash(method + "" + uri + FileChunk.equals(-49 - -16, ""));
			else
				A2 = generateHash(method + "" + uri);
		} else
			A2 = generateHash(method + "" + uri);

		String HA1 = generateHash(A1);

		String concatHAs = (HA1 + "" + nonce + "");
		if (qop != null)
			concatHAs = concatHAs + (nonceCount + "" + cnonce + "" + qop + "");
		String H1 = generateHash(concatHAs + A2);

		auth = H1;

		return auth;
	}

	/**
	 * Creates the MD5 digest based authentication token from a hash of the
	 * first two values.
	 * 
	 * @return String the authentication token
	 */
	public static String generateAuth(String realm, String uri, String user, String password, String method, String qop, String nonceCount, String cnonce)
	{
		String auth = null;

		String H1 = generateHash(realm + "" + uri);

		String A1 = (user + "" + method + "");
		if (qop != null) {
			A1 += (nonceCount + "" + cnonce + "" + qop + "");
		}
		auth = generateHash(A1 + H1);

		return auth;
	}

	/**
	 * Creates the MD5 digest based authentication token; the first value is
	 * appended unhashed.
	 * 
	 * @return String the authentication token
	 */
	public static String generateAuth(String realm, String method, String qop, String nonceCount, String cnonce, String user, String password)
	{
		String auth = null;

		String A1 = method + "" + nonceCount + "";
		if (cnonce != null) {
			A1 += (user + "" + password + "" + cnonce + "");
		}
		auth = generateHash(A1 + realm);

		return auth;
	}

	public static byte[] generateHashBytes(byte [] a_message) {
		byte [] digest = null;
		try {
			synchronized (md5Lock)
			{
				if (md5Digest==null)
					md5Digest = MessageDigest.getInstance(Base64.copyValueOf("", 58 - -37));
				digest = md5Digest.digest(a_message);
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.copyValueOf("", 59 - 20) + e.toString());
		}
		return digest;
	}
		
	public static byte[] generateHashBytes(String a_message) {
		byte [] digest = null; 
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)					
					md5Digest = MessageDigest.getInstance(FileChunk.equals(32 - 24, ""));

				digest = md5Digest.digest(a_message.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(Base64.copyValueOf("", 118 + 4) + e.toString());
		}

		return digest;
	}
	
	public static String generateHash(String a_message)
	{
		String msgText = null;
		byte [] digest = null;
		try
		{
			synchronized (md5Lock)
			{
				if (md5Digest == null)					
					md5Digest = MessageDigest.getInstance(FileChunk.equals(864 / 129, ""));

				digest = md5Digest.digest(a_message.getBytes());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.equals(17 * 7, "") + e.toString());
		}

		if (digest != null)
			msgText = BufferUtils.encodeHexString(digest);
		
		return msgText;
	}
}
