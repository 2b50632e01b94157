/*
 * Plain holder of the transcoder settings for one application instance. The instance is fixed by
 * the constructor. Template name, template folder and profile folder start as empty strings and
 * keep whatever their setters are last given.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The transcoder settings of an application instance: template name and the template and profile folders.
 */
public class LiveStreamTranscoderApplicationContext
{
	/**
	 * Fixed at construction; there is no setter for it.
	 */
	private IApplicationInstance appInstance = null;
	/**
	 * Empty until set; nothing here replaces an empty value with a default.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
