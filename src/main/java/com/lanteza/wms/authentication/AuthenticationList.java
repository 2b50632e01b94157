/*
 * Maps a method name to its AuthenticationItem under a lock; names must match exactly, and case
 * counts.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host by name, as AuthenticationFactory looks them up;
 * "basic" and "digest" are there from the start.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public AuthenticationList()
	{
		put(new AuthenticationItem("basic", AuthenticateBasic.class.getName()));
		put(new AuthenticationItem("digest", AuthenticateDigest.class.getName()));
	}

	public synchronized void put(AuthenticationItem item)
	{
		// A later item with the same name replaces the earlier one, so an item named basic
		// overrides the built-in entry.
		items.put(item.getName(), item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// Null for a name that was never put.
		return items.get(name);
	}
}
