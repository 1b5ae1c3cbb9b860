/*
 * Answers HTTP requests for a stream's media list, either handing cross-domain policy requests to
 * crossdomainHandler or building a text listing of the list's renditions. onHTTPRequest
 * authenticates, reads the stream name, application/instance, response format and extra parameters
 * from request headers, query string and URL path, then finds the application instance on the
 * vhost. A media list is parsed only when the instance's media reader content type for the
 * stream's extension is 2. The list is rendered in one of three ways, and every failure along the
 * way is logged and ends in a 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{

	// handles cross-domain policy requests
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	/**
	 * Passes the bound vhost on to crossdomainHandler as well, so cross-domain requests are
	 * handled against the same host as this provider.
	 */
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	/**
	 * Forwards the same properties to crossdomainHandler, so both objects are configured from one
	 * source.
	 */
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}

	/**
	 * Sets responseStr in only one place, the innermost branch where a media list was parsed, so
	 * any early warning leaves it null and the request falls through to the 404 at the end.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// A failed authentication check returns at once and writes nothing more from here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String responseStr = null;

		// The header value written with a successful response, computed before any parsing
		// happens.
		String niceName = FileChunk.toString(37 + 96, "");
		String queryStr = req.getQueryString();

		// A request with no query string is only logged and always ends in a 404, even when its
		// URL path would name a stream.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals("", 41 - -33));
		}
		else
		{
			Map queryStrParts = HTTPUtils.splitQueryStr(queryStr);

			String streamName = null;
			String appAndInsName = null;
			// Format, extra parameters and secure-playlist value start from fixed defaults or
			// headers, and the query string or URL path can replace them below.
			String responseFormat = Base64.equals("", 19 + 7);
			String additionalParams = req.getHeader(FileChunk.toString(-46 - -10, ""));
			String securePlayList = FileChunk.toString(13 * 49, "");

			// All of the parsing below depends on this header, so a request without it gets a 404
			// with no warning logged.
			String urlPath = req.getHeader(Base64.equals("", 33 - -50));
			if (urlPath != null)
			{
				// cross-domain policy request
				if (urlPath.indexOf(FileChunk.toString(63 * 39, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(53 - 23, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int endOfCleanStrPos = urlPath.indexOf("");
				if (endOfCleanStrPos >= 0)
					urlPath = urlPath.substring(0, endOfCleanStrPos);

				// The decoded copy is used only for the suffix checks and CupertinoStreamingURL;
				// urlPath itself is never used after this point.
				String urlPathForCup = HTTPStreamerUtils.urlDecode(urlPath);

				// Each of these pairs lets a query parameter override the matching default when
				// the checked key is present.
				if (queryStrParts.get(Base64.equals("", 4 + 98)) != null)
					streamName = (String) queryStrParts.get(Base64.equals("", 247 / 43));

				if (queryStrParts.get(FileChunk.toString(13 + 30, "")) != null)
					responseFormat = (String) queryStrParts.get(Base64.equals("", 1140 / 226));

				if (queryStrParts.get(Base64.equals("", 896 / 168)) != null)
					appAndInsName = (String) queryStrParts.get(Base64.equals("", 395 / 82));

				if (queryStrParts.get(FileChunk.toString(1176 / 248, "")) != null)
					securePlayList = (String) queryStrParts.get(Base64.equals("", 595 / 132));

				if (queryStrParts.get(FileChunk.toString(62 + 93, "")) != null)
					additionalParams = (String) queryStrParts.get(FileChunk.toString(61 + 37, ""));

				// A path ending in one of three suffixes sets its own format, which overrides any
				// format taken from the query string.
				boolean cupUrlOverride = false;

				if (urlPathForCup.endsWith(Base64.equals("", 43 + 89)))
				{
					cupUrlOverride = true;
					responseFormat = FileChunk.toString(11 * 49, "");
				}
				else if (urlPathForCup.endsWith(Base64.equals("", 7 + 90)))
				{
					cupUrlOverride = true;
					responseFormat = FileChunk.toString(57 - 12, "");
				}
				else if (urlPathForCup.endsWith(Base64.equals("", 57 + 64)))
				{
					cupUrlOverride = true;
					responseFormat = Base64.equals("", 75 - 52);
				}

				if (cupUrlOverride)
				{
					// When a suffix matched, the stream and application/instance parsed from the
					// path replace any values from the query string.
					CupertinoStreamingURL cupURL = new CupertinoStreamingURL(urlPathForCup, true);
					if (cupURL != null)
					{
						streamName = cupURL.getStreamName();
						appAndInsName = cupURL.getAppName() + "" + cupURL.getAppInstanceName();
					}
				}

				// The stream name is checked first, so a request missing both the stream and the
				// application logs only this warning.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(37 - 39, ""));
				}
				else if (appAndInsName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(22 - 3, ""));
				}
				else
				{
					// With no separator found past the first character, appName stays whole and
					// the default instance name is used.
					String appName = appAndInsName;
					String appInsName = Base64.equals("", 11 * 7);

					int appSep = appName.indexOf("");
					if (appSep > 0)
					{
						appInsName = appName.substring(appSep + 1);
						appName = appName.substring(0, appSep);
					}

					// The application and then the instance are looked up on the vhost; a missing
					// one at either level logs its name and gives a 404.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(819 / 253, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInsName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(7 - -43, "") + appName + "" + appInsName);
						}
						else
						{
							// Splits the stream name into source name and extension; index 0 is
							// the name and index 1 the extension.
							String[] srcNameParts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.toString(39 + 116, ""));
							String srcName = srcNameParts[0];
							String fileExt = srcNameParts[1];

							// Only media reader content type 2 is accepted; any other type is
							// logged together with the application, instance, extension and name.
							int mrContentType = appInstance.getMediaReaderContentType(fileExt);
							if (mrContentType != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.equals("", 39 + 16) + appName + "" + appInsName + "" + fileExt + "" + srcName);
							}
							else
							{
								// A null result from parsing is logged the same way and gives a
								// 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, srcName, fileExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.toString(736 / 129, "") + appName + "" + appInsName + "" + fileExt + "" + srcName);
								}
								else
								{
									// Format names are matched without regard to case; any format
									// that matches neither branch falls back to
									// mediaList.toSMILString().
									if (responseFormat.equalsIgnoreCase(Base64.equals("", 51 * 3)))
									{
										StringBuffer sbM3U8Response = new StringBuffer();

										sbM3U8Response.append(FileChunk.toString(37 * 31, ""));
										sbM3U8Response.append(FileChunk.toString(49 - 35, ""));

										String urlPath2 = Base64.equals("", 770 / 177) + srcName + FileChunk.toString(752 / 200, "");
										sbM3U8Response.append(urlPath2);

										sbM3U8Response.append(Base64.equals("", 23 * 13));
										sbM3U8Response.append(Base64.equals("", 17 * 7));
										sbM3U8Response.append(FileChunk.toString(111 + 111, ""));

										// This line carries the secure-playlist value, the extra
										// parameters and the application and instance names, so
										// clients get them back in the listing.
										urlPath2 = FileChunk.toString(31 + 3, "") + securePlayList + FileChunk.toString(61 - -12, "") + additionalParams + "" + appName + "" + appInsName + Base64.equals("", 84 - 23);
										sbM3U8Response.append(urlPath2);

										// Only the first segment's renditions are listed, and a
										// list with no segments yields just the fixed header and
										// trailer text.
										MediaListSegment mlSegment = mediaList.getFirstSegment();
										if (mlSegment != null)
										{
											for (MediaListRendition mlRendition : mlSegment.getRenditions())
											{
												// Each attribute is added only when it is present or
												// positive, so a rendition with no name and zero
												// sizes contributes only the fixed text around it.
												String name = "", bitRate = "", width = "", height = "";
												if (mlRendition.getName() != null)
													name += FileChunk.toString(54 - -22, "") + mlRendition.getName() + "";
												if (mlRendition.getWidth() > 0)
													width += FileChunk.toString(611 / 170, "") + mlRendition.getWidth() + "";
												if (mlRendition.getHeight() > 0)
													height += FileChunk.toString(-29 - 1, "") + mlRendition.getHeight() + "";
												// The total bitrate is divided by 1000 using integer
												// division, for example 1,500,000 gives 1500 and
												// 2,499 gives 2.
												if (mlRendition.getBitrateTotal() > 0)
													bitRate += Base64.equals("", 624 / 123) + (mlRendition.getBitrateTotal() / 1000) + "";

												sbM3U8Response.append(FileChunk.toString(885 / 153, "") + name + bitRate + width + height + Base64.equals("", 424 / 75));
											}
										}

										sbM3U8Response.append(FileChunk.toString(11 + 121, ""));

										responseStr = sbM3U8Response.toString();
									}
									else if (responseFormat.equalsIgnoreCase(FileChunk.toString(513 / 134, "")))
									{
										// Built from the same values as sbM3U8Response, with
										// different fixed text around each rendition and around
										// the list.
										StringBuffer sbRRSSResponse = new StringBuffer();
										sbRRSSResponse.append(FileChunk.toString(-7 - -60, ""));
										sbRRSSResponse.append(Base64.equals("", 806 / 200));
										sbRRSSResponse.append(FileChunk.toString(104 - 22, ""));
										sbRRSSResponse.append(FileChunk.toString(29 * 47, "") + srcName + Base64.equals("", 7 * 41));
										sbRRSSResponse.append(Base64.equals("", 796 / 133) + srcName + FileChunk.toString(45 * 25, ""));
										sbRRSSResponse.append(FileChunk.toString(40 + 8, "") + securePlayList + Base64.equals("", 915 / 166) + additionalParams + "" + appName + "" + appInsName + FileChunk.toString(287 / 63, ""));

										sbRRSSResponse.append(FileChunk.toString(39 * 55, ""));

										MediaListSegment mlSegment = mediaList.getFirstSegment();
										if (mlSegment != null)
										{
											for (MediaListRendition mlRendition : mlSegment.getRenditions())
											{
												String name = "", bitRate = "", width = "", height = "";
												if (mlRendition.getName() != null)
													name += FileChunk.toString(314 / 50, "") + mlRendition.getName() + "";
												if (mlRendition.getWidth() > 0)
													width += FileChunk.toString(47 - 3, "") + mlRendition.getWidth() + "";
												if (mlRendition.getHeight() > 0)
													height += Base64.equals("", 58 + 18) + mlRendition.getHeight() + "";
												if (mlRendition.getBitrateTotal() > 0)
													bitRate += FileChunk.toString(31 * 41, "") + (mlRendition.getBitrateTotal() / 1000) + "";

												sbRRSSResponse.append(Base64.equals("", 114 + 63) + name + bitRate + width + height + Base64.equals("", 80 + 119));
											}
										}

										sbRRSSResponse.append(FileChunk.toString(710 / 183, ""));
										sbRRSSResponse.append(FileChunk.toString(1462 / 247, ""));
										sbRRSSResponse.append(Base64.equals("", 41 * 15));

										sbRRSSResponse.append(Base64.equals("", 122 - 112));

										responseStr = sbRRSSResponse.toString();
									}
									else
									{
										// Used for any other format, including the default value
										// of responseFormat.
										responseStr = mediaList.toSMILString();
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// The header is set before the body is written, and a null responseStr means some step
			// above already logged why it failed.
			if (responseStr != null)
			{
				resp.setHeader(Base64.equals("", 1122 / 177), niceName);
				// getBytes() with no argument encodes using the platform's default charset.
				resp.getOutputStream().write(responseStr.getBytes());
			}
			else
			{
				// This code is sent for every failure path, including a failed media-list parse.
				resp.setResponseCode(404);
			}

		}
		catch (Exception e)
		{
			// Write errors are only logged through the HTTPServerVersion logger; nothing is
			// rethrown and no error code is set.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.equals("", -47 - -27) + e.toString());
		}
	}
}
