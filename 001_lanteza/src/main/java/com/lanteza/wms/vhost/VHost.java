package com.lanteza.wms.vhost;

public class VHost
{
}
