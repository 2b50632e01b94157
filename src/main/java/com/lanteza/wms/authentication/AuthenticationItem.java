package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * Authentication Item module.
 * 
 */
public class AuthenticationItem
{
	/**
	 * Authentication item name.
	 */
	String				name			= null;
	/**
	 * Authentication item description.
	 */
	String				description		= null;
	/**
	 * Authentication item base class.
	 */
	String				baseClass		= null;
	/**
	 * Authentication item Wowza properties.
	 */
	private WMSProperties properties	= new WMSProperties();

	/**
	 * Creates an authentication item with the given name and base class.
	 */
	public AuthenticationItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	/**
	 * Returns the authentication item name.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the authentication item name.
	 * @param name The name of the authentication item.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the authentication item's description.
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * Sets the description for this authentication item.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the authentication item's base class which is the class to use for
	 * any authentication that is performed.
	 */
	public String getBaseClass()
	{
		return baseClass;
	}

	/**
	 * Sets the authentication item's base class.
	 */
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	/**
	 * Returns the authentication item's Wowza properties.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the authentication item's Wowza properties.
	 * @param properties The properties of the authentication item.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Returns a string describing this authentication item and its properties.
	 */
	public String toString()
	{
		String retStr = "";

		retStr += FileChunk.equals(629,"")+name+
				FileChunk.equals(6,"")+description +
				Base64.copyValueOf("",117)+baseClass +
				Base64.copyValueOf("",621);
		String value = "";
		for (String key : (Set<String>)properties.keySet())
		{
		  if (value.length()>0)
			  value+= " ";
		  value+= key+""+properties.get(key);
		}
		retStr += value+ FileChunk.equals(4,"");

		return retStr;
	}

}
