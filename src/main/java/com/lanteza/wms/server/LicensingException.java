/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.lanteza.wms.server;

/**
 * Thrown where a licence check refuses a feature.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
