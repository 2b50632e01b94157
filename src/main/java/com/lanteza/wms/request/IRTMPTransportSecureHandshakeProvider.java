/*
 * RequestConnectHandshake loads an implementation by class name. It asks getServerHandshakeType
 * only for type 6 clients, and lets generateServerHandshake fill the server packet before that
 * packet is signed.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/** Makes the server half of an encrypted (RTMPE) handshake and sets the client's ciphers. */
public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte clientHandshakeType);

	public void generateServerHandshake(byte[] serverHandshakeBuffer, Client client, byte[] clientHandshakeBuffer, int clientHandshakeOffset, int schema);
}
