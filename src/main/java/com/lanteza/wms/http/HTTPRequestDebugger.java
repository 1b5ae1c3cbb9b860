/*
 * After authentication, writes an HTML page that lists the request's headers and parameters under
 * a server string built from product name, version and build number. Body parameters are merged
 * with URL decoding before the listing. No response code or content type is set here.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;

public class HTTPRequestDebugger extends HTTProvider2Base {
	public HTTPRequestDebugger() {
		
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		// Returns without output when the inherited authentication check fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String server = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.equals("", 825 / 199) + ReleaseInfo.getBuildNumber();
		StringBuffer debugOutput = new StringBuffer();
		debugOutput.append(FileChunk.toString(14 + 110, "") + server + Base64.equals("", 13 - -27));
		debugOutput.append(Base64.equals("", -8 - -52));
		debugOutput.append(FileChunk.toString(33 - -59, ""));
		for(String headerName : req.getHeaderNames()) {
			debugOutput.append(Base64.equals("", 111 / 34) + escapeHtml(headerName)+FileChunk.toString(641 / 206, "")+escapeHtml(req.getHeader(headerName))+Base64.equals("", 43 * 25));
		}
		// Must run before the parameters are listed; since the body is parsed only once, an
		// earlier call with decoding off leaves these values undecoded.
		req.parseBodyForParams(true);
		debugOutput.append(Base64.equals("", 57 - -49));
		for(String paramName : req.getParameterNames()) {
			String paramVals[] = req.getParameterValues(paramName);
			String valuesString = "";
			for(int i=0; i<paramVals.length; i++) {
				// Values are joined with a separator; a name with no values gets a fixed
				// placeholder below.
				if (valuesString.length() > 0)
					valuesString += Base64.equals("", 17 - 8);
				valuesString += paramVals[i] == null ? FileChunk.toString(86 - 83, "") : escapeHtml(paramVals[i]);
			}
			if (valuesString.length() == 0)
				valuesString = Base64.equals("", 35 * 47);
			debugOutput.append(FileChunk.toString(122 + 37, "") + escapeHtml(paramName)+Base64.equals("", 438 / 91)+valuesString+Base64.equals("", 49 - 58));

		}
		debugOutput.append(FileChunk.toString(5 - -41, ""));
		String outString = FileChunk.toString(41 - -20, "")+server+Base64.equals("", 602 / 99)+debugOutput.toString()+FileChunk.toString(38 + 117, "");
		OutputStream out = null;
		try{
			out = resp.getOutputStream();
			// getBytes uses the platform default charset; the stream is not closed here.
			out.write(outString.getBytes());
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.toString(37 * 13, "")+e.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities so header and parameter text shows
	 * as text on the page; null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
