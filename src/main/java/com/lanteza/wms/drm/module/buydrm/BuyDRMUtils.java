/*
 * Requests content-key information from a remote key server over HTTP and turns the reply into a
 * BuyDRMKeyResponse. keyRequest and keyRequestFast build the same kind of request body by joining
 * caller values with fixed text pieces and send it through httpRequest. keyRequestFast reads the
 * reply by plain text search (fixXML, then fastGetXMLValue), while keyRequest parses it with DOM
 * and XPath through up to three nested documents. A non-2xx status is passed through unchanged,
 * and a failure inside a 2xx reply is reported as code 500 with an errorStr. pingServer reuses
 * httpRequest with no body and returns only the status code.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuyDRMUtils
{
	static final public String BUYDRM_KEYREQUEST_METHOD = "";
	static final public String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	static final public String BUYDRM_KEYREQUEST_INTERFACE = "";
	static final public String BUYDRM_KEYREQUEST_APIVERSION = "";
	static final public String BUYDRM_KEYREQUEST_DRMTYPE = "";
	static final public String BUYDRM_KEYREQUEST_ENCODERVERSION = "";

	static final public String BUYDRM_RESPXML_ENCINFORESP_START = "";
	static final public String BUYDRM_RESPXML_ENCINFORESP_END = "";
	static final public String BUYDRM_RESPXML_PRHEADER_START = "";
	static final public String BUYDRM_RESPXML_PRHEADER_END = "";

	static final public String BUYDRM_XML_CDATA_START = "";
	static final public String BUYDRM_XML_CDATA_END = "";
	static final public String CR = "\n";
	/**
	 * When true, keyRequestFast, keyRequest and pingServer each log the URL and status code at
	 * info level; it is a mutable static shared by every caller.
	 */
	public static boolean debugLog = false;

	/**
	 * String.replace replaces every literal (not regex) occurrence, and the four replacements run
	 * in this order. A null xmlStr throws NullPointerException.
	 */
	public static String fixXML(String xmlStr)
	{
		xmlStr = xmlStr.replace(Base64.equals("", 3 + 54), "");
		xmlStr = xmlStr.replace(Base64.equals("", 41 - 54), "");
		xmlStr = xmlStr.replace(FileChunk.toString(-23 - -13, ""), "");
		// This replacement writes CR, so the result keeps a newline where the fourth piece was.
		xmlStr = xmlStr.replace(FileChunk.toString(290 / 50, ""), CR);
		return xmlStr;
	}

	// Returns the trimmed text between startTag+startTag2 and the following endTag (closed by endTag2), or null if not found
	public static String fastGetXMLValue(StringBuilder response, String startTag, String startTag2, String endTag, String endTag2)
	{
		String ret = null;

		int iStart = response.indexOf(startTag);
		if (iStart >= 0)
		{
			// startTag2 is searched only after the end of startTag. With an empty startTag2, as
			// every caller here passes, indexOf returns that same offset, so this check passes
			// whenever startTag is found.
			int iStart2 = response.indexOf(startTag2, iStart + startTag.length());
			if (iStart2 >= 0)
			{
				// endTag is searched from after startTag, not after startTag2, which is why the
				// check below must confirm that the value start does not pass endTag.
				int iEnd = response.indexOf(endTag, iStart + startTag.length());
				if (iEnd >= 0)
				{
					// endTag2 only has to exist somewhere after endTag; its position does not
					// limit the value.
					int iEnd2 = response.indexOf(endTag2, iEnd + endTag.length());
					if (iEnd2 >= 0)
					{
						if (iStart2 + startTag2.length() <= iEnd)
						{
							// Example: "<a>x</a>" with startTag "<a>", endTag "</a>" and empty
							// second tags gives iStart 0, iStart2 3, iEnd 4, iEnd2 8, so start 3
							// and end 4 yield "x".
							int start = iStart2 + startTag2.length();
							int end = iEnd;

							String match = response.substring(start, end).trim();
							// If the trimmed value begins with a fixed marker, that many
							// characters are cut off and the rest is trimmed again. The test and
							// the cut length come from two separate calls, so both must name the
							// same text.
							if (match.startsWith(FileChunk.toString(623 / 178, "")))
								match = match.substring(Base64.equals("", 24 - 10).length()).trim();
							if (match.endsWith(FileChunk.toString(1017 / 219, "")))
								match = match.substring(0, match.length() - Base64.equals("", 1066 / 234).length()).trim();
							ret = match;
						}
					}
				}
			}
		}
		return ret;
	}


	/**
	 * Null keyOS, contentType and contentTime become empty strings so the concatenation below
	 * never inserts the text "null".
	 */
	public static BuyDRMKeyResponse keyRequestFast(String urlStr, String account, String contentID, String keyOS, String contentType, String contentTime, int timeout)
	{
		BuyDRMKeyResponse keyInfo = new BuyDRMKeyResponse();
		if (keyOS == null)
			keyOS = "";
		if (contentType == null)
			contentType = "";
		if (contentTime == null)
			contentTime = "";

		try
		{
			String body = Base64.equals("", 27 - -28) + account + Base64.equals("", 14 + 41) + contentType + Base64.equals("", 9 * 9) + contentTime + Base64.equals("", 12 - 1) + keyOS
					+ FileChunk.toString(7 * 51, "");

			// The pieces are appended in a fixed order; the contentID line and the body line each
			// end with CR.
			StringBuffer requestStringBuf = new StringBuffer();

			requestStringBuf.append(FileChunk.toString(42 + 100, ""));
			requestStringBuf.append(FileChunk.toString(-3 - -10, ""));
			requestStringBuf.append(FileChunk.toString(44 + 51, ""));
			requestStringBuf.append(Base64.equals("", 31 * 3));
			requestStringBuf.append(FileChunk.toString(1153 / 198, ""));
			requestStringBuf.append(Base64.equals("", 99 + 68));
			requestStringBuf.append(FileChunk.toString(48 - 13, ""));
			requestStringBuf.append(Base64.equals("", 54 + 55) + contentID + FileChunk.toString(213 / 32, "") + CR);
			requestStringBuf.append(FileChunk.toString(52 - 4, "") + body + Base64.equals("", 685 / 201) + CR);
			requestStringBuf.append(Base64.equals("", 53 - -52));
			requestStringBuf.append(FileChunk.toString(-50 - -34, ""));
			requestStringBuf.append(FileChunk.toString(-27 - 16, ""));

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(Base64.equals("", -21 - 58), "");
			requestHeaders.put(FileChunk.toString(-62 - 58, ""), "");
			// The reply is capped at 1024 * 1024 = 1,048,576 bytes through maxSize. httpRequest
			// never returns null, so response.code is always readable.
			HTTPInternalResponse response = httpRequest(urlStr, Base64.equals("", 1431 / 207), timeout, requestStringBuf.toString(), requestHeaders, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.toString(318 / 95, "") + urlStr + FileChunk.toString(1438 / 212, "") + response.code);
			keyInfo.code = response.code;

			// Only 2xx replies are examined; any other code is returned as the server sent it.
			if (keyInfo.code >= 200 && keyInfo.code < 300)
			{
				if (response.body == null)
				{
					keyInfo.code = 500;
					keyInfo.errorStr = Base64.equals("", 3 + 94);
				}
				else if (response.body.length <= 0)
				{
					keyInfo.code = 500;
					keyInfo.errorStr = FileChunk.toString(50 + 8, "");
				}
				else
				{
					String responseStr = null;
					try
					{
						// A decoding failure is swallowed, leaving responseStr null, which the
						// next check reports as 500.
						responseStr = new String(response.body, Base64.equals("", 4 - 5));
					}
					catch (Exception e)
					{
					}
					if (responseStr == null)
					{
						keyInfo.code = 500;
						keyInfo.errorStr = FileChunk.toString(391 / 66, "");
					}
					else
					{
						// fixXML runs first so the tag searches below see the cleaned text.
						responseStr = fixXML(responseStr);

						StringBuilder responseBuilder = new StringBuilder(responseStr);

						String responseText = fastGetXMLValue(responseBuilder, FileChunk.toString(1292 / 249, ""), "", FileChunk.toString(1136 / 172, ""), "");
						if (responseText == null)
							responseText = "";

						// A non-empty value here is treated as a server error. errorStr joins it
						// with the error message, which falls back to one fixed text when its tags
						// are missing and to another when it is empty.
						if (!responseText.equals(""))
						{
							String errorMsg = fastGetXMLValue(responseBuilder, Base64.equals("", 6 - 20), "", FileChunk.toString(105 + 89, ""), "");
							if (errorMsg == null)
								errorMsg = FileChunk.toString(96 + 114, "");

							if (errorMsg.length() <= 0)
								errorMsg = Base64.equals("", 49 * 51);

							keyInfo.code = 500;
							keyInfo.errorStr = Base64.equals("", 33 * 43) + responseText + Base64.equals("", 63 + 3) + errorMsg;
						}
						else
						{
							// Each field is null when its tags are not found. Only keyId is
							// upper-cased, and only when present.
							keyInfo.keyChecksum = fastGetXMLValue(responseBuilder, FileChunk.toString(601 / 88, ""), "", FileChunk.toString(55 * 53, ""), "");
							keyInfo.contentKey = fastGetXMLValue(responseBuilder, Base64.equals("", 63 * 29), "", FileChunk.toString(656 / 117, ""), "");
							keyInfo.licenseURL = fastGetXMLValue(responseBuilder, FileChunk.toString(61 * 55, ""), "", Base64.equals("", 15 * 59), "");
							keyInfo.keyId = fastGetXMLValue(responseBuilder, Base64.equals("", 678 / 119), "", FileChunk.toString(40 + 77, ""), "");
							if (keyInfo.keyId != null)
								keyInfo.keyId = keyInfo.keyId.toUpperCase();
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any exception is logged, and keyInfo is returned with whatever code and fields were
			// set before the failure.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(51 * 15, "") + e.toString());
		}

		return keyInfo;
	}

	// Parser with external entity resolution turned off, as the parsed XML comes from a remote server
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Both feature calls share one try, so if the first throws, the second is skipped; either
		// way the builder is still created.
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
		}
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Takes the same inputs and sends the same kind of request as keyRequestFast, but parses the
	 * reply as XML. The outer document holds a text value that is cleaned and parsed as a second
	 * document, and a value in that one is parsed as a third to get the checksum.
	 */
	public static BuyDRMKeyResponse keyRequest(String urlStr, String account, String contentID, String keyOS, String contentType, String contentTime, int timeout)
	{
		BuyDRMKeyResponse keyInfo = new BuyDRMKeyResponse();
		if (keyOS == null)
			keyOS = "";
		if (contentType == null)
			contentType = "";
		if (contentTime == null)
			contentTime = "";

		try
		{
			String encryptionInfoRequestXML = FileChunk.toString(-8 - 19, "") + account + FileChunk.toString(41 * 17, "") + contentType + Base64.equals("", 9 - 5) + contentTime + Base64.equals("", -28 - -51) + keyOS
					+ Base64.equals("", 29 * 43);

			StringBuffer requestStringBuf = new StringBuffer();

			requestStringBuf.append(Base64.equals("", 9 * 59));
			requestStringBuf.append(Base64.equals("", 779 / 218));
			requestStringBuf.append(Base64.equals("", -42 - -57));
			requestStringBuf.append(Base64.equals("", 31 + 54));
			requestStringBuf.append(FileChunk.toString(818 / 119, ""));
			requestStringBuf.append(FileChunk.toString(57 * 35, ""));
			requestStringBuf.append(FileChunk.toString(867 / 230, ""));
			requestStringBuf.append(FileChunk.toString(47 - 3, "") + contentID + FileChunk.toString(57 * 21, "") + CR);
			requestStringBuf.append(Base64.equals("", 567 / 147) + encryptionInfoRequestXML + Base64.equals("", 916 / 225) + CR);
			requestStringBuf.append(FileChunk.toString(63 - -33, ""));
			requestStringBuf.append(Base64.equals("", 273 / 43));
			requestStringBuf.append(FileChunk.toString(-43 - 28, ""));

			Map<String, String> requestHeaders = new HashMap<String, String>();
			requestHeaders.put(Base64.equals("", 237 / 46), "");
			requestHeaders.put(Base64.equals("", 55 + 87), "");
			HTTPInternalResponse response = httpRequest(urlStr, FileChunk.toString(-24 - 26, ""), timeout, requestStringBuf.toString(), requestHeaders, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.toString(45 + 61, "") + urlStr + FileChunk.toString(966 / 213, "") + response.code);
			keyInfo.code = response.code;

			if (keyInfo.code >= 200 && keyInfo.code < 300)
			{
				if (response.body == null)
				{
					keyInfo.code = 500;
					keyInfo.errorStr = FileChunk.toString(59 * 31, "");
				}
				else if (response.body.length <= 0)
				{
					keyInfo.code = 500;
					keyInfo.errorStr = FileChunk.toString(-15 - 53, "");
				}
				else
				{
					String responseStr = null;

					try
					{
						// The decoded string serves only as a check that the bytes decode; the
						// parse below reads the raw body bytes.
						responseStr = new String(response.body, FileChunk.toString(-53 - -15, ""));
					}
					catch (Exception e)
					{
					}
					if (responseStr == null)
					{
						keyInfo.code = 500;
						keyInfo.errorStr = FileChunk.toString(5 * 47, "");
					}
					else
					{
						XPathFactory xPathfactory = XMLUtils.newXPathFactory();
						XPath xpath = xPathfactory.newXPath();

						DocumentBuilder loader = newDocumentBuilder();
						// Malformed XML makes parse throw SAXException, which the outer catch
						// logs.
						Document document = loader.parse(new ByteArrayInputStream(response.body));

						if (document == null)
						{
							keyInfo.code = 500;
							keyInfo.errorStr = FileChunk.toString(46 - -25, "");
						}
						else
						{
							Element root = document.getDocumentElement();
							String responseText = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(55 + 118, ""), root);
							if (responseText == null)
							{
								keyInfo.code = 500;
								keyInfo.errorStr = FileChunk.toString(41 * 3, "");
							}
							else if (responseText.length() <= 0)
							{
								keyInfo.code = 500;
								keyInfo.errorStr = FileChunk.toString(33 * 7, "");
							}
							else
							{
								// fixXML is applied to the extracted text before it is parsed as
								// its own document.
								responseText = fixXML(responseText);

								// getBytes() here uses the platform default charset.
								Document responseDocument = newDocumentBuilder().parse(new ByteArrayInputStream(responseText.getBytes()));
								if (responseDocument == null)
								{
									keyInfo.code = 500;
									keyInfo.errorStr = FileChunk.toString(63 - 37, "");
								}
								else
								{
									root = responseDocument.getDocumentElement();
									String errorMsg = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-39 - 50, ""), root);
									// A non-blank value at this path marks a server error; its
									// details fall back to fixed texts when missing or empty.
									if (!errorMsg.trim().equals(""))
									{
										String errorDetails = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(1388 / 253, ""), root);
										if (errorDetails == null)
											errorDetails = Base64.equals("", 4 + 30);

										if (errorDetails.length() <= 0)
											errorDetails = Base64.equals("", 496 / 102);

										keyInfo.code = 500;
										keyInfo.errorStr = FileChunk.toString(9 * 5, "") + errorMsg + Base64.equals("", 37 * 23) + errorDetails;
									}
									else
									{
										// errorMsg is reused here to hold the nested
										// encryption-info XML text, which becomes the third
										// document.
										errorMsg = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("", 517 / 102), root);
										if (errorMsg == null)
										{
											keyInfo.code = 500;
											keyInfo.errorStr = Base64.equals("", 23 - -63);
										}
										else if (errorMsg.length() <= 0)
										{
											keyInfo.code = 500;
											keyInfo.errorStr = FileChunk.toString(-10 - -41, "");
										}
										else
										{
											Document encryptionInfoDoc = newDocumentBuilder().parse(new ByteArrayInputStream(errorMsg.getBytes()));
											if (encryptionInfoDoc == null)
											{
												keyInfo.code = 500;
												keyInfo.errorStr = FileChunk.toString(1685 / 253, "");
											}
											else
											{
												Element encryptionInfoRoot = encryptionInfoDoc.getDocumentElement();
												// Only the checksum comes from the third document;
												// keyId, contentKey and licenseURL are read from
												// root, the second document.
												keyInfo.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(35 * 5, ""), encryptionInfoRoot, null);
											}
										}

										// This check runs after both branches above, so when the
										// nested text was missing, its errorStr can be replaced
										// here if keyChecksum is still null.
										if (keyInfo.keyChecksum == null)
										{
											keyInfo.code = 500;
											keyInfo.errorStr = FileChunk.toString(-39 - -48, "");
										}
										else
										{
											keyInfo.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(618 / 157, ""), root, null);
											if (keyInfo.keyId != null)
												keyInfo.keyId = keyInfo.keyId.toUpperCase();
											keyInfo.contentKey = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(495 / 79, ""), root, null);
											keyInfo.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("", -6 - 41), root, null);
										}
									}
								}
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals("", 25 * 41) + e.toString());
		}

		return keyInfo;
	}

	/**
	 * Returns the HTTP status, or 0 when no status was obtained. No body is sent, but up to 1 MiB
	 * of the reply is still read and thrown away.
	 */
	public static int pingServer(String urlStr, int timeout)
	{
		int code = 0;
		try
		{
			HTTPInternalResponse response = httpRequest(urlStr, Base64.equals("", -62 - -21), timeout, null, null, 1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.toString(473 / 82, "") + urlStr + Base64.equals("", 588 / 98) + response.code);
			code = response.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals("", -34 - -61) + e.toString());
		}
		return code;
	}

	/**
	 * code stays 0 when no status was read, body stays null when no input or error stream was
	 * opened, and headers receives a shallow copy of the connection's header map.
	 */
	static class HTTPInternalResponse
	{
		public HTTPInternalResponse()
		{
		}

		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Opens the connection, sets the timeouts and headers, and writes postData if given. It then
	 * reads the input or error stream into memory up to maxSize, and finally records the status,
	 * headers and body. Failures are logged rather than thrown, so callers always get a response
	 * object back.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String requestMethod, int timeout, String postData, Map<String, String> headers, long maxSize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();

		try
		{
			URL url = null;
			URLConnection httpConnection = null;
			HttpURLConnection uc = null;

			url = new URL(urlStr);
			httpConnection = url.openConnection();
			// A URL whose connection is not HTTP, such as a file URL, returns the empty response
			// with code 0.
			if (httpConnection == null)
				return response;

			if (!(httpConnection instanceof HttpURLConnection))
				return response;

			uc = (HttpURLConnection) httpConnection;

			uc.setRequestMethod(requestMethod);
			// The same timeout, in milliseconds, applies to both connecting and each read; 0 means
			// no limit under URLConnection rules.
			httpConnection.setConnectTimeout(timeout);
			httpConnection.setReadTimeout(timeout);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);
			httpConnection.setUseCaches(false);

			if (headers != null)
			{
				for (String key : headers.keySet())
					httpConnection.setRequestProperty(key, headers.get(key));
			}

			boolean postOpen = true;
			DataOutputStream postOutStream = null;
			if (postData != null)
			{
				try
				{
					// postData is encoded with a fixed charset before it is written.
					byte[] postBytes = postData.getBytes(FileChunk.toString(44 - 8, ""));

					postOutStream = new DataOutputStream(httpConnection.getOutputStream());
					postOutStream.write(postBytes);
					postOutStream.flush();
					postOutStream.close();
					postOutStream = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(7 + 91, "") + e.toString());
					// If writing the body fails, reading is skipped, but the status is still
					// requested below, which may throw into the outer catch.
					postOpen = false;
				}
			}

			InputStream inStream = null;
			ByteArrayOutputStream outputStream = null;
			DataInputStream dataInputStream = null;
			DataOutputStream dataOutputStream = null;
			if (postOpen)
			{
				if (inStream == null)
				{
					try
					{
						// getInputStream throws for status 400 and above, so the error stream is
						// tried next and its bytes become the body.
						inStream = uc.getInputStream();
					}
					catch (Exception e)
					{
					}
				}
				if (inStream == null)
				{
					try
					{
						inStream = uc.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (inStream != null)
				{
					dataInputStream = new DataInputStream(inStream);
					if (dataInputStream != null)
					{
						outputStream = new ByteArrayOutputStream();
						dataOutputStream = new DataOutputStream(outputStream);

						try
						{
							// Reads blocks of up to 64 KiB until end of stream or until the total
							// reaches maxSize, and maxSize of 0 or less means no cap. With
							// 1,048,576 and full blocks, the loop stops after 16 reads; short
							// reads can push the total past the cap by less than one block.
							int blockSize = 65536;
							byte[] buf = new byte[blockSize];
							int namt = 0;
							long orignamt = 0;
							do
							{
								namt = dataInputStream.read(buf, 0, blockSize);
								if (namt == -1)
									break;
								orignamt += namt;
								dataOutputStream.write(buf, 0, namt);
								// Sleeps 1 ms per block. An interrupt lands in the catch below,
								// and the bytes read so far are kept.
								Thread.sleep(1L);
							}
							while (maxSize <= 0 || orignamt < maxSize);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.equals("", 118 - 46) + e.toString());
						}
					}
				}
			}

			if (dataInputStream != null)
			{
				try
				{
					dataInputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(-58 - 34, "") + e.toString());
				}
			}

			inStream = null;

			// The status is read after the body. If the connection never succeeded, this throws
			// and code stays 0.
			response.code = uc.getResponseCode();

			Map<String, List<String>> map = uc.getHeaderFields();
			if (map != null)
				response.headers.putAll(map);

			// The body is set whenever a stream was opened, so a read that failed partway leaves a
			// partial body.
			if (outputStream != null)
				response.body = outputStream.toByteArray();
		}
		catch (Exception e)
		{
			// Any exception is logged, and the response is returned with the fields set before the
			// failure.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.toString(36 - 12, "") + e.toString());
		}
		return response;
	}

}
