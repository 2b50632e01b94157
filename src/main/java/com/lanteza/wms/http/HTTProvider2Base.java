/*
 * Decides which request paths an HTTP provider serves and optionally hands authentication to a
 * separate handler. A filter string set through setRequestFilters is split and parsed by init into
 * prefix, suffix or match-all filters. canHandle tests a path spec against those filters, and
 * getPath can strip the first matching filter's affix from a path read from a request header.
 * onBind asks AuthenticationFactory for a handler for the configured method and keeps it only if
 * it can authenticate HTTP providers. doHTTPAuthentication uses that handler, or lets the request
 * through when none was kept. Filters must be set before init, because parsing happens only there.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Holds one filter pattern, classified once in the constructor so that matches and stripMatch
	 * only switch on the stored type.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN    = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH   = 2;
		public static final int FILTER_REGEX      = 3;
		public static final int FILTER_MATCHALL   = 4;

		private String pattern = null;
		private String affix = null;
		/**
		 * Stays FILTER_UNKNOWN for a pattern that fits no branch, so matches returns false and
		 * stripMatch returns the path unchanged.
		 */
		private int    matchType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if(this.pattern.equals(""))
			{
				matchType = FILTER_MATCHALL;
			}
			else if(this.pattern.startsWith(""))
			{
				matchType = FILTER_ENDSWITH;
				// The affix is the pattern without its first character and is compared against the
				// end of a path.
				this.affix = this.pattern.substring(1);
			}
			else if(this.pattern.endsWith(""))
			{
				matchType = FILTER_STARTSWITH;
				// The affix is the pattern without its last character and is compared against the
				// start of a path.
				this.affix = this.pattern.substring(0, this.pattern.length() -1);
			}
			else
			{
				// The filter is only logged and keeps FILTER_UNKNOWN, so it never matches.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.copyValueOf("", 723 / 138)+pattern);
			}
		}

		final boolean matches(String path)
		{
			switch (matchType)
			{
			case FILTER_STARTSWITH:
				return path.startsWith(affix);
			case FILTER_ENDSWITH:
				return path.endsWith(affix);
			case FILTER_MATCHALL:
				return true;
			}
			return false;
		}

		final String stripMatch(String path)
		{
			switch (matchType)
			{
			case FILTER_STARTSWITH:
				return path.substring(affix.length());
			case FILTER_ENDSWITH:
				// Drops affix.length() characters from the end; a 3-character affix on a
				// 10-character path leaves the first 7.
				return path.substring(0, path.length() - affix.length());
			case FILTER_MATCHALL:
				return path;
			default:
				return path;
			}
		}
	}


	/**
	 * List order matters, because getPath strips only the first filter that matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;

	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * Read only in onBind, so changing the method afterwards does not replace a handler that is
	 * already kept.
	 */
	protected String authenticationMethod = FileChunk.equals(35 * 31, "");

	public void init()
	{
		parseRequestFilters();
	}


	public void onBind(IVHost vhost, HostPort localHostPort)
	{
		IAuthenticate authHandler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// A handler without the HTTP-provider interface is ignored, and any handler from an
		// earlier bind stays in place.
		if(authHandler instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authHandler;
	}
	
	public void onUnbind(IVHost vhost, HostPort localHostPort) 
	{
		
	} 
	
	
	/**
	 * Appends without clearing, so calling init twice duplicates every filter; a null string adds
	 * nothing.
	 */
	private final void parseRequestFilters()
	{
		if (requestFilters != null)
		{
			// split the filter string into individual filters
			String[] splitFilters = requestFilters.split(Base64.copyValueOf("", 74 + 46));
			for(int i = 0; i<splitFilters.length; i++)
			{
				String filter = splitFilters[i].trim();
				if (filter.length() > 0) // ignore empty filters
				{
					filters.add(new QuickFilter(filter));
				}
			}	
		}
	}

	public void setRequestFilters(String filters)
	{
		requestFilters = filters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties props)
	{
		// Merges into the existing properties, so keys from earlier calls remain unless they are
		// overwritten.
		properties.putAll(props);
	}
	
	public String getPath(IHTTPRequest req, boolean stripPrefix)
	{
		String path = req.getHeader(FileChunk.equals(114 + 7, ""));
		// A missing header becomes an empty path, which only a match-all filter matches.
		if (path == null)
		{
			path = "";
		}
		if(stripPrefix)
		{
			for (QuickFilter filter : filters)
			{
				if (filter.matches(path))
				{
					path = filter.stripMatch(path);
					// Stops after the first match, so at most one affix is removed.
					break;
				}
			}
		}
		return path;
	}

	@Override
	public boolean canHandle(String pathspec)
	{
		int idx = pathspec.indexOf("");
		if (idx >= 0)
		{
			pathspec = pathspec.substring(0, idx);
		}

		for (QuickFilter filter : filters)
		{
			if (filter.matches(pathspec))
				return true;
		}
		// With no parsed filters, for example before init, no path is handled.
		return false;
	}


	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}

	@Override
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if(authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		
		// With no provider-capable handler, every request passes authentication.
		return true;
	}
}
