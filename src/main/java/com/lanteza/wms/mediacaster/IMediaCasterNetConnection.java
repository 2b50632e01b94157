/*
 * Marker interface with no methods; implementing it only adds the type.
 */
package com.lanteza.wms.mediacaster;

public interface IMediaCasterNetConnection
{
}
