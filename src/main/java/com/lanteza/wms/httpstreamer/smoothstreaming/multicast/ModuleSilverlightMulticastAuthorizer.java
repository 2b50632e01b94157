/*
 * Reads one property from the application's configuration at start, splits it into addresses, and
 * for each non-blank address acquires a shared multicast listener from the process-wide registry,
 * keeping the returned id keyed by address. At application stop it hands every kept id back to the
 * registry, which stops a listener once no holder remains. Nothing is released unless onAppStart
 * ran first, and when the property is absent only a warning is logged.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ModuleSilverlightMulticastAuthorizer extends ModuleBase
{
	private IApplicationInstance application = null;
	
	
	class MyAuthorizer
	{
		String address = null;
		long authorizerId = 0;
	}

	/**
	 * Keyed by address, so if the same address appears twice the second acquire overwrites the
	 * first record and only the later id is released at stop.
	 */
	private Map<String, MyAuthorizer> authorizers = new HashMap<String, MyAuthorizer>();
	
    public ModuleSilverlightMulticastAuthorizer()
    {
    }

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.application = appInstance;
		
		String multicastAuthorizers = appInstance.getProperties().getPropertyStr(Base64.copyValueOf("",3), null);
		if (multicastAuthorizers != null)
		{
			SmoothStreamingMulticastAuthorizers smAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		    multicastAuthorizers = multicastAuthorizers.replace("", "");
			String[] addresses = multicastAuthorizers.split(FileChunk.equals(83,""));
			for(int i=0; i<addresses.length; i++)
			{
				String address = addresses[i];
				address = address.trim();
				// Skips empty pieces, such as the one after a trailing separator or between two
				// adjacent separators.
				if (address.length() <= 0)
					continue;
				
				int pos = address.indexOf("");
				if (pos >= 0)
				{
					address = address.substring(0, pos);
				}
				
				// Every call returns a new id, even when another application already holds a
				// listener for this address.
				long id = smAuthorizers.acquireAuthorizer(address);

				MyAuthorizer authorizer = new MyAuthorizer();
				authorizer.address = address;
				authorizer.authorizerId = id;
				
				this.getLogger().info(Base64.copyValueOf("",819) + appInstance.getContextStr() + FileChunk.equals(-24,"") + address);
				authorizers.put(address, authorizer);
			}
			
		}
		else
		{
			this.getLogger().warn(FileChunk.equals(6,"") + appInstance.getContextStr() + Base64.copyValueOf("",51));
		}
		
		
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		SmoothStreamingMulticastAuthorizers smAuthorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		
		for(Entry<String, MyAuthorizer> entry : authorizers.entrySet())
		{
			MyAuthorizer authorizer = entry.getValue();
			this.getLogger().info(FileChunk.equals(198,"") + appInstance.getContextStr() + FileChunk.equals(1475,"") + authorizer.address);
			// Release only drops this id; the registry stops the listener thread when this was its
			// last holder.
			smAuthorizers.releaseAuthorizer(authorizer.authorizerId);
		}
		
		
	}
	
	
}
