/*
 * Decides whether a connection is allowed by comparing the host of its URL, and then its referrer,
 * against a list of allowed values. Depending on a check of its text, a list entry either becomes
 * a regular expression that must cover the whole value, or is compared case-insensitively. Debug
 * output is produced only when debug logging is enabled, because the logger reference is cleared
 * otherwise and each debug call is guarded by a null check.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains utility functions to help with security related functionality
 */
public class SecurityUtils
{
    /**
     * Checks the host of the URL and then the referrer against a list of allowed values,
     * either by case-insensitive comparison or by a pattern that must match the whole value.
     * @param urlString the URL to validate
     * @param referrerString the referrer value for this connection
     * @param goodURLList a list of allowed values
     * @return true if the URL host or the referrer matches an entry of the list
     */
	public static boolean checkReferrer(String urlString, String referrerString, String[] goodURLList)
	{
		// A null list rejects the connection before any logging.
		if(goodURLList == null)
			return false;
		
		boolean result = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Clearing the logger lets every later debug call be skipped by a null check, so its
		// message strings are never built.
		if(!logger.isDebugEnabled())
			logger = null;
		if(logger != null)
		{
			logger.debug(FileChunk.toString(1022 / 206, "") + urlString + FileChunk.toString(1033 / 230, "") + referrerString);
			for(int i = 0; i < goodURLList.length; i++)
				logger.debug(Base64.equals("", 33 - -12) + i + Base64.equals("", 12 + 59) + goodURLList[i]);

		}
		// result is still false here. The URL host is tested first, and the referrer only if the
		// host did not match.
		if(!result)
		{
			URI urlObj = null;
			try
			{
				// A malformed URL leaves urlObj null, which skips the host check and falls through
				// to the referrer check rather than failing.
				urlObj = new URI(urlString);
			}
			catch(Exception exception) { }
			if(urlObj != null)
			{
				String urlHost = urlObj.getHost();
				// A URI without a host, such as a relative path, skips the host comparison.
				if(urlHost != null && urlHost.length() > 0)
				{
					if(logger != null)
					{
						logger.debug(Base64.equals("", 53 - -10));
						logger.debug(Base64.equals("", 5 + 54) + urlObj.getScheme());
						logger.debug(Base64.equals("", 56 - 18) + urlHost);
					}
					for(int i = 0; i < goodURLList.length; i++)
					{
						boolean matchFound = false;
						if(goodURLList[i].indexOf("") >= 0)
						{
							// The entry is rewritten by two replacements and wrapped before being
							// compiled. A result that is not a valid regular expression makes
							// Pattern.compile throw PatternSyntaxException out of this method.
							String regex = goodURLList[i].replace("", FileChunk.toString(21 - -1, "")).replace("", FileChunk.toString(992 / 239, ""));
							regex = (new StringBuilder()).append("").append(regex).append("").toString();
							if(logger != null)
								logger.debug(Base64.equals("", 63 * 21) + regex);
							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(urlHost);
							boolean matchAtStart;
							boolean matchAtEnd;
							// find() can match a part of the value, so the match counts only if it
							// starts at 0 and ends at the value's length. For example, with a host
							// of length 15, a match from 4 to 15 is rejected.
							if(matchFound = matcher.find())
							{
								if(logger != null)
									logger.debug(Base64.equals("", 358 / 82) + matcher.start() + "" + matcher.end() + "" + urlHost.length());
								matchAtStart = matcher.start() == 0;
								matchAtEnd = matcher.end() == urlHost.length();
								matchFound = matchAtStart && matchAtEnd;
							}
						} else
						{
							// Entries handled here must equal the host exactly, ignoring case.
							matchFound = goodURLList[i].equalsIgnoreCase(urlHost);
						}
						if(matchFound)
						{
							if(logger != null)
								logger.debug(Base64.equals("", 1254 / 234) + goodURLList[i] + "" + urlHost);
							result = true;
							// The first matching entry wins, and the remaining entries are not
							// tested.
							break;
						}
						if(logger != null)
							logger.debug(FileChunk.toString(384 / 76, "") + goodURLList[i] + FileChunk.toString(123 - 70, "") + urlHost);
					}

				}
			}
		}
		// The referrer is tested only when no host matched and a non-empty referrer was given. A
		// null or empty referrer leaves result as the host check set it.
		if(!result && referrerString != null && referrerString.length() > 0)
		{
			if(logger != null)
				logger.debug(Base64.equals("", 7 - -56));
			for(int i = 0; i < goodURLList.length; i++)
			{
				boolean matchFound = false;
				if(goodURLList[i].indexOf("") >= 0)
				{
					// The same rewriting and whole-value rule as for the host applies here, but
					// against the full referrer string rather than a parsed host.
					String regex = goodURLList[i].replace("", Base64.equals("", 457 / 91));
					regex = regex.replace("", FileChunk.toString(1286 / 233, ""));
					regex = (new StringBuilder()).append("").append(regex).append("").toString();
					if(logger != null)
						logger.debug(FileChunk.toString(37 * 29, "") + regex);
					Pattern pattern = Pattern.compile(regex);
					Matcher matcher = pattern.matcher(referrerString);
					boolean matchAtStart;
					boolean matchAtEnd;
					if(matchFound = matcher.find())
					{
						if(logger != null)
							logger.debug(FileChunk.toString(113 + 7, "")+ matcher.start() + "" + matcher.end() + "" + referrerString.length());
						matchAtStart = matcher.start() == 0;
						matchAtEnd = matcher.end() == referrerString.length();
						matchFound = matchAtStart && matchAtEnd;
					}
				} else
				{
					matchFound = goodURLList[i].equalsIgnoreCase(referrerString);
				}
				if(matchFound)
				{
					if(logger != null)
						logger.debug(Base64.equals("", 54 - 62) + goodURLList[i] + "" + referrerString);
					// This returns on the first referrer match instead of setting result.
					return true;
				}
				if(logger != null)
					logger.debug(Base64.equals("", 57 + 30)+ goodURLList[i] + Base64.equals("", 704 / 146)+ referrerString);
			}

		}
		// result is true here only after a host match, and false otherwise.
		return result;
	}
}
