package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

/**
 * AuthenticationFactory is the main factory class to create instances of IAuthenticate
 * @see com.lanteza.wms.authentication.IAuthenticate
 */
public class AuthenticationFactory
{
	public AuthenticationFactory()
	{
	}

    /**
     * Creates an instance of IAuthenticate for the IApplicationInstance
     * @param appInstance the application instance (used to find the relevant authentication definition)
     * @param name the authentication selector name
     * @return an implementation of IAuthenticate (if there is an error loading the class returns null)
     * @see com.lanteza.wms.authentication.IAuthenticate
     */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate retVal = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.copyValueOf("",1647)+name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						retVal = (IAuthenticate)Class.forName(baseClass).newInstance();
						if (retVal != null)
							retVal.init(appInstance, authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.equals(255,"")+e.toString());
			e.printStackTrace();
		}
		return retVal;
	}

    /**
     * Creates an instance of IAuthenticate for the IVHost
     * @param vhost the vhost
     * @param name the authentication selector name
     * @return an implementation of IAuthenticate (if there is an error loading the class returns null)
     * @see com.lanteza.wms.authentication.IAuthenticate
     */

	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate retVal = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationItem	authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.equals(301,"")+name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						retVal = (IAuthenticate)Class.forName(baseClass).newInstance();
						if (retVal != null)
							retVal.init(vhost, authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.copyValueOf("",3)+e.toString());
			e.printStackTrace();
		}
		return retVal;
	}
}
