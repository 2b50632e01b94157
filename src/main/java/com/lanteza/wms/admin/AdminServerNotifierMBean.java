/*
 * A marker interface that declares no attributes or operations.
 */
package com.lanteza.wms.admin;

public interface AdminServerNotifierMBean
{
}
