/*
 * keyRequest builds the query URL, checks the HTTP status and reads the body line by line into an
 * EZDRMKeyResponse. The connection is disconnected whenever one was opened. Every failure, from
 * encoding the parameters to reading the body, is logged and returned as null rather than thrown.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The key request to the EZDRM key service: an HTTP GET of the service URL with the account's user name
 * and password; the answer is "name: value" lines (keyid, contentkey, checksum, licenseurl).
 */
public class EZDRMUtils
{
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_PASSWORD = "password";

	public static final String FIELD_KEYID = "keyid";
	public static final String FIELD_CONTENTKEY = "contentkey";
	public static final String FIELD_CHECKSUM = "checksum";
	public static final String FIELD_LICENSEURL = "licenseurl";

	/**
	 * Asks the service for a key; null when the request fails or is refused.
	 */
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		HttpURLConnection connection = null;
		try
		{
			String url = serviceUrl+(serviceUrl.indexOf('?') >= 0 ? "&" : "?")
					+PARAM_USERNAME+"="+URLEncoder.encode(username, "UTF-8")
					+"&"+PARAM_PASSWORD+"="+URLEncoder.encode(password, "UTF-8");

			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// One timeout in milliseconds covers both connecting and reading; 0 means wait
			// indefinitely, and a negative value throws.
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setUseCaches(false);

			int code = connection.getResponseCode();
			// Any non-2xx status is logged as a warning and gives null.
			if (code < 200 || code >= 300)
			{
				WMSLoggerFactory.getLogger(EZDRMUtils.class).warn("EZDRMUtils.keyRequest: "+serviceUrl+": "+code);
				return null;
			}

			EZDRMKeyResponse response = new EZDRMKeyResponse();
			response.code = code;
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					int pos = line.indexOf(':');
					if (pos <= 0)
						continue;
					// Names are compared in lower case, and unknown names are ignored. A repeated
					// name overwrites the earlier value. Fields absent from the body stay null,
					// yet the response is still returned.
					String name = line.substring(0, pos).trim().toLowerCase();
					String value = line.substring(pos+1).trim();
					if (name.equals(FIELD_KEYID))
						response.keyId = value.replace("-", "");
					else if (name.equals(FIELD_CONTENTKEY))
						response.contentKey = value;
					else if (name.equals(FIELD_CHECKSUM))
						response.keyChecksum = value;
					else if (name.equals(FIELD_LICENSEURL))
						response.licenseURL = value;
				}
			}
			finally
			{
				reader.close();
			}
			return response;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("EZDRMUtils.keyRequest: "+e.toString());
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}
}
