/*
 * Receives a media reader item and a set of properties through two setters.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
}
