/*
 * Callback with one method that receives a current time value.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
