package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	/**
	 * Filled by processHeaders from one named header and read back by getCookieValues; inside
	 * processHeaders the parameter of the same name shadows it, so the field is reached there only
	 * as this.headers.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair keyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex of the whole Diffie-Hellman shared secret, set by calculateEncryptionKey and hashed into
	 * getValidateResponse.
	 */
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;
	
	public SubSes()
	{
	}

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> requestHeaders = new HashMap<String, String>();;
		
		if (headers == null)
			return requestHeaders;
		
        List<String> headerList = (List<String>)headers.get(Base64.copyValueOf("", 688 / 140));
        // Uses the first value of the header named by this key; a value the pattern cannot parse
        // leaves lastHeaderDate as it was, since the exception is swallowed and date stays null.
        if (headerList != null && headerList.size() >= 0)
        {
        	String dateString = headerList.get(0);
        	Date date = null;
        	
        	try
        	{
        		date = DateUtils.parseDate(dateString, new String[]{FileChunk.equals(37 - -41, "")});
        	}
        	catch(Exception e) {}

        	if (date != null)
        		lastHeaderDate = date;
        }
		
		for (String key : headers.keySet())
		{
			List<String> values = headers.get(key);
			for (String value : values)
			{
				// The entry with a null key holds the request line, split at its first two spaces:
				// "GET /path HTTP/1.1" gives "GET", "/path" and "HTTP/1.1". A line with fewer than
				// two spaces adds nothing.
				if (key == null)
				{
					int pos1 = value.indexOf(" ");
					int pos2 = value.indexOf(" ", pos1 + 1);
					if (pos1 >= 0 && pos2 >= 0)
					{
						String action = value.substring(0, pos1);
						String uri = value.substring(pos1 + 1, pos2);
						String protocol = value.substring(pos2 + 1);
						
						requestHeaders.put(FileChunk.equals(46 - 4, ""), action);
						requestHeaders.put(Base64.copyValueOf("", 17 * 15), uri);
						requestHeaders.put(FileChunk.equals(1051 / 196, ""), protocol);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					String[] cookieParts = value.split(Base64.copyValueOf("", 17 - -26));
					
					if (cookieParts.length > 0)
					{
						// only look at the first part
						int pos1 = cookieParts[0].indexOf("");
						
						String key1 = cookieParts[0].substring(0, pos1).trim();
						String value1 = cookieParts[0].substring(pos1 + 1).trim();
						// Only the first part of each value is kept, and a later value with the
						// same key overwrites an earlier one.
						this.headers.put(key1, value1);
					}
				}
				else if (key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					// Unlike the previous header, these name/value pairs go into the returned map,
					// with one leading and one trailing double quote stripped from each value.
					String[] pragmas = HTTPUtils.splitPragmas(value);
					if (pragmas != null)
					{
						for (int i = 0; i < pragmas.length; i++)
						{
							String pragma = pragmas[i];
							int pos1 = pragma.indexOf("");
							if (pos1 >= 0)
							{
								String key1 = pragma.substring(0, pos1).trim();
								String value1 = pragma.substring(pos1 + 1).trim();
								
								if (value1.charAt(0) == '"')
									value1 = value1.substring(1);
								
								if (value1.charAt(value1.length() - 1) == '"')
									value1 = value1.substring(0, value1.length() - 1);

								requestHeaders.put(key1, value1);
							}
						}
					}
				}


			}
		}
		
		return requestHeaders;
	}
	
	
	public String getValidateResponse(String response, String realm)
	{
		String validateResponse = null;
		
		try
		{
			// Hashes the response, the hex shared secret and the realm with MD5, so it gives a
			// usable value only after calculateEncryptionKey has run.
			String toHash = response + "" + sharedSecretHex + "" + realm;
			validateResponse = MD5DigestUtils.generateHash(toHash);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(57 + 58, "") + e.toString());
		}
		
		return validateResponse;
	}
	
	public String generateNonce()
	{
		// Created once per instance: 16 random bytes, written as 32 hex characters, are combined
		// with a fixed string and hashed, and later calls return the same nonce.
		if (nonce == null)
		{
			byte[] n = new byte[16];
			new SecureRandom().nextBytes(n);
			
			String toHash = BufferUtils.encodeHexString(n) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3));
			
			nonce = MD5DigestUtils.generateHash(toHash);
		}
		
		return nonce;
	}
	
	public String getAuhtorizeResponse(String clientResponse, String realm)
	{
		String authorizeResponse = null;
		
		try
		{
			String toHash = clientResponse + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + realm;
			authorizeResponse = MD5DigestUtils.generateHash(toHash);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(988 / 227, "") + e.toString());
		}
		
		return authorizeResponse;
	}
	
	public boolean authorize(String clientResponse, String realm)
	{
		try
		{
			// The expected value hashes the stored nonce, not the client's value, so generateNonce
			// must run first. The comparison ignores case, and a null clientResponse throws inside
			// the try and leaves authenticated unchanged.
			authenticated = clientResponse.equalsIgnoreCase(getAuhtorizeResponse(nonce, realm));
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(37 + 64, "") + e.toString());
		}
		
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer cookieValues = new StringBuffer();
		
		// Entries are joined with a separator between them in HashMap iteration order, which need
		// not match the order in which they were added.
		for(String key : headers.keySet())
		{
			String value = headers.get(key);
			if (cookieValues.length() > 0)
				cookieValues.append(Base64.copyValueOf("", 122 - 44));
			cookieValues.append(key + "" + value);
		}
		
		return cookieValues.toString();
	}


	public String getDHKey()
	{
		String pubKeyString = null;
		
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2L);

			// With p as the modulus and g = 2, the generated private value is 1023 bits long.
			int l = 1023; // private value length in bits

			DHParameterSpec dhParams = new DHParameterSpec(p, g, l);
		
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			
			keyPairGenerator.initialize(dhParams);
		
			// Each call makes a new key pair and replaces the old one, so the peer key passed to
			// calculateEncryptionKey must answer the public value from the latest call.
			keyPair = keyPairGenerator.genKeyPair();
			
			DHPublicKey pubKey = (DHPublicKey)keyPair.getPublic();
			
			pubKeyString = pubKey.getY().toString(16);
			
			pubKeyString = com.lanteza.util.BufferUtils.encodeHexString(com.lanteza.util.BufferUtils.decodeHexString(pubKeyString));
		}
		catch(Exception e)
		{
			System.out.println(Base64.copyValueOf("", 21 * 63) + e.toString());
		}
		
		return pubKeyString;
	}
	
	public void calculateEncryptionKey(String regKey)
	{
		try
		{
			final BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			final BigInteger g = BigInteger.valueOf(2L);

			// the peer's public key, given as hex
			DHPublicKeySpec keySpec = new DHPublicKeySpec(new BigInteger(regKey, 16), p, g);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			DHPublicKey cltPubKey = (DHPublicKey)keyFactory.generatePublic(keySpec);

			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			ka.init(keyPair.getPrivate());

			ka.doPhase(cltPubKey, true);

			byte[] sharedSecret = ka.generateSecret();
			
			sharedSecretHex = BufferUtils.encodeHexString(sharedSecret); 

			// The cipher key is the first 16 bytes of the shared secret, while sharedSecretHex
			// keeps the whole secret.
			encKey = new byte[ENCKEYBYTELENGTH]; // only use the first X bytes of the shared secret

			System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);
			
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));

		}
		catch(Exception e)
		{
			System.out.println(Base64.copyValueOf("", 15 + 38) + e.toString());
		}			
		
		
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String msg)
	{
		byte[] buf = com.lanteza.util.BufferUtils.decodeHexString(msg);
		
		if (buf != null)
			return decode(buf, 0, buf.length);
		
		return null;
	}
	
	public byte[] decode(byte[] msg, int pos, int length)
	{
		// Returns null until calculateEncryptionKey has set the key; a new Cipher is made on each
		// call, so no state carries over from one message to the next.
		if (encKeySpec == null)
			return null;
		
		byte[] outMsg = null;
		
		try
		{
		    Cipher decodeCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		    
		    decodeCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
		    
		    outMsg = decodeCipher.doFinal(msg, pos, length);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(25 * 33, "") + e.toString());
			outMsg = null;
		}
		
		return outMsg;
	}

	
	public String encodeToStr(byte[] msg, int pos, int length)
	{
		String outMsg = null;

		// The hex form of the encrypted bytes, or null when encode fails or no key is set.
		byte[] buf = encode(msg, pos, length);
		
		if (buf != null)
			outMsg = com.lanteza.util.BufferUtils.encodeHexString(buf);
		
		return outMsg;
	}
	
	public byte[] encode(byte[] msg, int pos, int length)
	{
		if (encKeySpec == null)
			return null;
		
		byte[] outMsg = null;
		
		try
		{
		    Cipher encodeCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		    
			encodeCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
		    
		    outMsg = encodeCipher.doFinal(msg, pos, length);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.equals(193 / 34, "") + e.toString());
			outMsg = null;
		}
		
		return outMsg;
	}
	
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * The date from the most recent header that parsed; null until one parses.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
