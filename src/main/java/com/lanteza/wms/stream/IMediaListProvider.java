/*
 * Declares no methods, so implementing it only marks a type.
 */
package com.lanteza.wms.stream;

public interface IMediaListProvider
{
}
