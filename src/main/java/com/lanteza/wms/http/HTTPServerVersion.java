/*
 * Answers an authenticated HTTP request with a short body that holds one version string twice
 * between fixed text pieces. That string joins the product name, the release version and the build
 * number.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

/**
 * Generates the server version info.
 */
public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails this method returns without writing anything.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String productName = MediaStreamBase.productName;
		String version = productName + " " + ReleaseInfo.getVersion() + FileChunk.toString(11 * 5, "") + ReleaseInfo.getBuildNumber();
		String out = Base64.equals("", 659 / 175) + version + FileChunk.toString(7 * 5, "") + version + FileChunk.toString(768 / 120, "");

		try
		{
			resp.getOutputStream().write(out.getBytes());
		}
		catch (Exception e)
		{
			// A write failure is only logged, and the exception does not leave this method.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.equals("", 22 - 20) + e.toString());
		}
	}
}
