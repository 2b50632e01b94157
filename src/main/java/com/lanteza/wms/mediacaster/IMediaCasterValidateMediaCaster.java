/*
 * Hooks around a validation pass over an application instance's casters: start and stop calls
 * frame it, with a boolean answer per caster for validate and for reset.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaCasterValidateMediaCaster
{
	public void onValidateMediaCastersStart(IApplicationInstance appInstance);
	public boolean onValidateMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public boolean onResetMediaCaster(IApplicationInstance appInstance, IMediaCaster mediaCaster);
	public void onValidateMediaCastersStop(IApplicationInstance appInstance);
}
