/*
 * Both callbacks receive the ModuleItem concerned, one on load and one on unload.
 */
package com.lanteza.wms.module;

/** Listener of the modules that an application instance loads and unloads. */
public interface IModuleNotify
{
	public void onModuleLoad(ModuleItem item);

	public void onModuleUnload(ModuleItem item);
}
