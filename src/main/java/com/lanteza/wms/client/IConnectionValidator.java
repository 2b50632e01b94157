/*
 * Gives a ConnectionCounter a boolean verdict on one held connection.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] foo);
}
