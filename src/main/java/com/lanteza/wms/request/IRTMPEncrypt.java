/*
 * setKey must come first, and successive encrypt calls continue one key stream rather than
 * restarting it, as RC4 shows.
 */
package com.lanteza.wms.request;

/** A stream cipher over the bytes of an encrypted RTMP connection; encrypt works in place (and also decrypts). */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	public void encrypt(byte[] data, int offset, int len);
}
