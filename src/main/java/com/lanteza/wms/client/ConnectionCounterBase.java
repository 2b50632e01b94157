package com.lanteza.wms.client;

/**
 * Common parent of the connection and licence counters.
 */
public abstract class ConnectionCounterBase
{
}
