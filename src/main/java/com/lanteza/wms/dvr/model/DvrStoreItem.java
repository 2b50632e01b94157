/*
 * Holds one named item: a description, a base-class string and a property set, each replaceable
 * through its setter, and formats all four into a single string in toString.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
    /**
     * Only the constructor or setName sets name, so it can be null. The other fields start as an
     * empty string or an empty WMSProperties, so their getters return null only after a setter is
     * passed null.
     */
    private String name = null;
    private String description = "";
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";

    public DvrStoreItem(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setProperties(WMSProperties properties)
    {
        this.properties = properties;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }
    
    @Override
    public String toString()
    {
        // The format pattern is a string constant. Arguments go in the order name, description,
        // baseClass, properties, and properties adds its own toString output.
        return String.format(Base64.copyValueOf("", 86 + 23), name, description, baseClass, properties);
    }

}
