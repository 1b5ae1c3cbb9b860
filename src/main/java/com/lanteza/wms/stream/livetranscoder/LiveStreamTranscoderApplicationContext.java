/*
 * Resolves the template file name and template directory for an application's transcoders. Both
 * getters fall back to fixed defaults when their property is absent, and the directory default is
 * placed under the virtual host's home path when there is one.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Where an application's transcoder templates are found, read from the application's transcoder
 * properties when asked (the properties are loaded after the application instance is made).
 */
public class LiveStreamTranscoderApplicationContext
{
	public static final String PROP_TEMPLATES = "templates";
	public static final String PROP_TEMPLATEDIR = "templateDir";
	public static final String DEFAULT_TEMPLATES = "transrate.xml";
	public static final String DEFAULT_TEMPLATEDIR = "transcoder/templates";

	private IApplicationInstance appInstance = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		return props.getPropertyStr(PROP_TEMPLATES, DEFAULT_TEMPLATES);
	}

	public String getTemplateDir()
	{
		WMSProperties props = appInstance.getTranscoderProperties();
		String dir = props.getPropertyStr(PROP_TEMPLATEDIR, null);
		if (dir == null)
		{
			String home = appInstance.getVHost() == null ? null : appInstance.getVHost().getHomePath();
			// With no templateDir and a host home of /srv, dir becomes /srv/transcoder/templates;
			// with no host or no home path it is the relative transcoder/templates.
			dir = (home == null ? "" : home+"/")+DEFAULT_TEMPLATEDIR;
		}
		// A trailing slash is added only when missing, so a template name can be appended
		// directly.
		return dir.endsWith("/") ? dir : dir+"/";
	}
}
