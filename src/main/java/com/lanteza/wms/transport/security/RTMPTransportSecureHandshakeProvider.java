/*
 * Runs the server half of an encrypted RTMP handshake. It finds where each side's 128-byte public
 * key sits, using offsets derived from sums of fixed bytes in the handshake buffers. It then
 * generates a Diffie-Hellman key pair from the shared p and g values, writes the server key into
 * the server buffer, reads the client key and agrees a shared secret. Finally it installs incoming
 * and outgoing RC4 coders on the client. The server buffer's offset bytes must already be filled
 * in before the call, and failures are logged rather than thrown.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Sums bytes 1532..1535 to choose a key position between 772 and 1403, so a 128-byte key ends
	 * by byte 1531 and never overlaps the bytes that were summed.
	 */
	private static int getSchema1Offset(byte[] buffer, int offset)
	{
		int serverOffset = 0;
		for(int c=1532; c<=1535; c++)
			serverOffset += buffer[offset+c] & 255;
		// Example: bytes 1, 2, 3 and 4 sum to 10, 10 % 632 is 10, and adding 772 gives offset 782.
		serverOffset = serverOffset % 632;
		serverOffset += 772;
		return serverOffset;
	}
	
	/**
	 * Sums bytes 768..771 to choose a key position between 8 and 639, so a 128-byte key ends by
	 * byte 767, just before the summed bytes.
	 */
	private static int getSchema0Offset(byte[] buffer, int offset)
	{
		int clientOffset = 0;
		for(int c=768; c<=771; c++)
			clientOffset += buffer[offset+c] & 255;
		clientOffset = clientOffset % 632;
		clientOffset += 8;
		return clientOffset;
	}
	
	/**
	 * Returns the MAC of data under key, or null if setting up or running the Mac fails.
	 */
	private static byte[] computeHmac(byte[] data, byte[] key)
	{
		byte[] result = null;
	    try
	    {
	        Mac mac = Mac.getInstance(Base64.copyValueOf("", 747 / 163));
	        SecretKeySpec secretKey = new SecretKeySpec(key, Base64.copyValueOf("", -36-30));
	        mac.init(secretKey);
	        mac.update(data);
	        result = mac.doFinal();
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.equals((614/95), "")+e.toString());
	    }
		return result;
	}
	
	/**
	 * Each direction's key is the MAC of one public key under the shared secret, and only its
	 * first 16 bytes seed the coder.
	 */
	private static void initRtmpEncryption(Client inClient, byte[] clientKey, byte[] serverKey, byte[] sharedKey)
	{
        try
        {
            byte[] inKey=computeHmac(serverKey, sharedKey);
            IRTMPEncrypt inCoder=new RC4();
            inCoder.setKey(inKey,0,16);
            inClient.setRTMPEncryptHandlerIn(inCoder);

            byte[] outKey=computeHmac(clientKey, sharedKey);
            IRTMPEncrypt outCoder=new RC4();
            outCoder.setKey(outKey,0,16);
            // The outgoing coder is run over 1536 zero bytes that are then thrown away, so its
            // state has moved past that much output before it is installed.
            byte[] rc4Buffer = new byte[1536];
            outCoder.encrypt(rc4Buffer, 0, rc4Buffer.length);
            inClient.setRTMPEncryptHandlerOut(outCoder);        	        	
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(Base64.copyValueOf("", 759 / 139)+e.toString());
        }
	}

	@Override
	public byte getServerHandshakeType(byte clientHandshakeType) {
		// The server answers with the same handshake type the client sent.
		return clientHandshakeType;
	}

	@Override
	public void generateServerHandshake(byte[] serverHandshakeBuffer, Client client, byte[] clientHandshakeBuffer, int clientHandshakeOffset, int schema) 
	{
		try
		{
			// The server key position always uses the schema-1 layout, whatever schema the client
			// used.
			int serverOffset = getSchema1Offset(serverHandshakeBuffer, 0);
           	int clientOffset = 0;    
            // A schema of zero or below reads the client key from the schema-0 layout.
            if (schema <= 0)
           		clientOffset = getSchema0Offset(clientHandshakeBuffer, clientHandshakeOffset);
	        else
	            clientOffset = getSchema1Offset(clientHandshakeBuffer, clientHandshakeOffset);

	        DHParameterSpec dhParams = null;
	        DHPublicKey serverPublicKey = null;
	        PrivateKey serverPrivateKey = null;
	
	        dhParams = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
	        KeyPairGenerator kpg = KeyPairGenerator.getInstance(FileChunk.equals((90-63), ""));
	        kpg.initialize(dhParams);
	        KeyPair kp = kpg.genKeyPair();

	        serverPublicKey = (DHPublicKey) kp.getPublic();
	        serverPrivateKey = kp.getPrivate();

	        // If the hex decoding yields null, the rest of the exchange is skipped and no coders
	        // are installed.
	        String pubkeyBytesString = serverPublicKey.getY().toString(16);
			byte[] pubkeyBytes = BufferUtils.decodeHexString(pubkeyBytesString);
			if (pubkeyBytes != null)
			{
				// padding pubkeyBytes with zeros 
				boolean paddingNeeded = false;
				// Left-padding keeps the big-endian value unchanged: a 127-byte key is copied to
				// index 1 with a zero at index 0.
				if (pubkeyBytes.length < 128)
					paddingNeeded = true; 
				if (paddingNeeded)
				{
					byte[] pubkeyBytesPadded = new byte[128]; 
					System.arraycopy(pubkeyBytes, 0, pubkeyBytesPadded, 128-pubkeyBytes.length, pubkeyBytes.length);
					pubkeyBytes = pubkeyBytesPadded;
				}
				System.arraycopy(pubkeyBytes, 0, serverHandshakeBuffer, serverOffset, pubkeyBytes.length);
				// Leading zero bytes are skipped so the key parses as a plain positive hex number;
				// two zeros leave a 126-byte array.
				int prefixZeros = 0;
				while (clientHandshakeBuffer[clientHandshakeOffset+clientOffset+prefixZeros] == 0)
					prefixZeros++;
                byte[] clientkeyBytes = new byte[128 - prefixZeros];
				System.arraycopy(clientHandshakeBuffer, clientHandshakeOffset + clientOffset + prefixZeros, clientkeyBytes, 0, clientkeyBytes.length);
				
		        DHPublicKeySpec clientPublicKeySpec = new DHPublicKeySpec(new BigInteger(BufferUtils.encodeHexString(clientkeyBytes), 16), RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
		        KeyFactory dhKeyFactory = KeyFactory.getInstance(FileChunk.equals(381 / 59, ""));
		        DHPublicKey clientPublicKey = (DHPublicKey) dhKeyFactory.generatePublic(clientPublicKeySpec);
		        
		        KeyAgreement ka = KeyAgreement.getInstance(Base64.copyValueOf("", 7 * 11));
		        ka.init(serverPrivateKey);
		        ka.doPhase(clientPublicKey, true);
		        
				byte[] sharedSecret = ka.generateSecret();

				// The MAC input must be the full 128 bytes, zeros included, so a shortened array
				// is replaced by a fresh copy from the buffer.
				byte[] clientPubKey = null;

                // get client's key bytes from client handshake
				// length might be less then 128 bytes
                if (clientkeyBytes.length==128)
                	clientPubKey = clientkeyBytes;
    			else
    			{
    				clientPubKey = new byte[128];
    				System.arraycopy(clientHandshakeBuffer, clientHandshakeOffset + clientOffset, clientPubKey, 0, clientPubKey.length);
    			}
				
    			initRtmpEncryption(client, clientPubKey, pubkeyBytes, sharedSecret); // pubkeyBytes - with padding(if needed)
			}
	    }
	    catch(Exception e)
	    {
			// Any failure leaves the client without coders, and the server buffer may already hold
			// the public key.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.equals(33 - -61, "")+e.toString());
	    }
	}
}
