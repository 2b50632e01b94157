package com.lanteza.wms.plugin.multicastpublish;

/**
 * The multicast publishing plug-in's stream-to-address mapper. Its one caller in this tree (the DRM resource mapper)
 * only names it as the category of a log line, so it holds no members.
 */
public class MulticastPublishAddressMapper
{
}
