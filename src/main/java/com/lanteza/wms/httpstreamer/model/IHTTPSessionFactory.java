/*
 * Single-method factory that supplies an IHTTPStreamerSession on each call.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	public IHTTPStreamerSession createHTTPSessionInstance(); 
}
