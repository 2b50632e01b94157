/*
 * Two static helpers with no shared state: one splits a header value into a map, the other
 * instantiates a provider by class name and logs failures.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the authentication methods: the values of an authentication header and the password provider named in config.
 */
public class AuthenticationUtils
{
	/**
	 * Parses the comma-separated name=value pairs of an authentication header (values may be quoted).
	 */
	public static Map<String, String> parseAuthenticationValues(String values)
	{
		Map<String, String> result = new HashMap<String, String>();
		// Null gives an empty map; parsing also stops at the first point where no further '='
		// follows.
		if (values == null)
			return result;
		int pos = 0;
		int len = values.length();
		while (pos < len)
		{
			int eq = values.indexOf('=', pos);
			if (eq < 0)
				break;
			String name = values.substring(pos, eq).trim();
			int valueStart = eq + 1;
			String value;
			// Example: realm="a,b", qop=auth gives realm -> a,b with the comma kept, because the
			// quoted value runs to the next quote; the search then resumes at the comma after it
			// and gives qop -> auth.
			if (valueStart < len && values.charAt(valueStart) == '"')
			{
				int quoteEnd = values.indexOf('"', valueStart + 1);
				// An unclosed quote takes the rest of the string; indexOf(',', len) is then -1 and
				// the loop ends.
				if (quoteEnd < 0)
					quoteEnd = len;
				value = values.substring(valueStart + 1, quoteEnd);
				pos = values.indexOf(',', quoteEnd);
			}
			else
			{
				int comma = values.indexOf(',', valueStart);
				value = values.substring(valueStart, comma < 0 ? len : comma).trim();
				pos = comma;
			}
			// Empty names are dropped, and a repeated name keeps its last value.
			if (name.length() > 0)
				result.put(name, value);
			if (pos < 0)
				break;
			pos++;
		}
		return result;
	}

	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		try
		{
			// Needs an accessible no-argument constructor; a missing class, a failed constructor
			// or a class that isn't a provider all end in the catch and give null.
			return (IAuthenticateUsernamePasswordProvider)Class.forName(className).newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error("AuthenticationUtils.createUsernamePasswordProvider[" + className + "]: " + e.toString());
		}
		return null;
	}
}
