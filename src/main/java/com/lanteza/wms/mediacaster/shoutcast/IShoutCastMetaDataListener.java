/*
 * Marker type with no methods, passed as the listener argument of the metadata notifications.
 */
package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataListener
{
}
