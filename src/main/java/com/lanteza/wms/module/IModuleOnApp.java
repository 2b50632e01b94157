/*
 * onAppStart and onAppStop each receive the application instance that is starting or stopping.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.application.IApplicationInstance;

/** A module that is told when its application instance starts and stops. */
public interface IModuleOnApp
{
	public void onAppStart(IApplicationInstance appInstance);

	public void onAppStop(IApplicationInstance appInstance);
}
