/*
 * Encryption info of one type that reports its serialized size and serializes to bytes. Because
 * clone is redeclared public, it can be cloned through the interface.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo extends Cloneable
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
}
