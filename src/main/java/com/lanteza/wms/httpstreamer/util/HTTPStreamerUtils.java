/*
 * Static helpers for the HTTP streaming layer. They turn session type and protocol codes from
 * IHTTPStreamerSession into display names, and read encryption keys given inline as hex or Base64
 * text or as a key file of name/value lines. They also pick the streamer adapter that handles a
 * request path, and URL-encode and URL-decode strings. The methods share no state. The key and URL
 * methods catch their own failures, log them through WMSLoggerFactory and return a fallback
 * instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils {
    public static final String KEYFILEEXTENSION = "";

    /**
     * Starts from a default name and overrides it for codes 1 to 3 (live, VOD and live DVR in the
     * interface constants). Code 0 and every unlisted code keep the default.
     */
    public static String httpSessionTypeToName(int sessionType) {
        String strSessionType = Base64.equals("", 49 * 33);

        switch (sessionType) {
            case 1:
                strSessionType = Base64.equals("", 23 - -6);
                break;
            case 2:
                strSessionType = Base64.equals("", -57 - -4);
                break;
            case 3:
                strSessionType = FileChunk.toString(-28 - 19, "");
        }

        return strSessionType;
    }

    /**
     * Uses the same scheme for protocol codes 0 to 4. SESSIONPROTOCOL_UNKNOWN (-1),
     * SESSIONPROTOCOL_COUNT (5) and any other value keep the default name.
     */
    public static String httpSessionProtocolToName(int sessionProtocol) {
        String strSessionProtocol = Base64.equals("", 68 + 68);
        switch (sessionProtocol) {
            case 0:
                strSessionProtocol = FileChunk.toString(-12 - -24, "");
                break;
            case 1:
                strSessionProtocol = Base64.equals("", 13 - -30);
                break;
            case 2:
                strSessionProtocol = Base64.equals("", 40 - 22);
                break;
            case 3:
                strSessionProtocol = Base64.equals("", 162 / 43);
                break;
            case 4:
                strSessionProtocol = Base64.equals("", -43 - -44);
        }

        return strSessionProtocol;
    }

    /**
     * Returns null for null, blank or undecodable input, so callers must check for null. Text that
     * begins with the prefix has its first two characters dropped and the rest decoded as hex;
     * anything else is decoded as Base64. A decoding exception is logged and swallowed, which
     * leaves keyBytes null.
     */
    public static byte[] keyFileStrToBytes(String keyFileStr) {
        byte[] keyBytes = null;
        if (keyFileStr != null) {
            keyFileStr = keyFileStr.trim();
            if (keyFileStr.length() > 0) {
                try {
                    if (keyFileStr.startsWith(FileChunk.toString(41 + 107, ""))) {
                        keyBytes = BufferUtils.decodeHexString(keyFileStr.substring(2));
                    } else {
                        keyBytes = Base64.decode(keyFileStr);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(HTTPStreamerUtils.class)
                            .error(Base64.equals("", -30 - -17) + FileChunk.toString(41 * 29, "") + e.toString());
                }
            }
        }
        return keyBytes;
    }

    public static Map<String, String> parseEncryptionKeyFile(File keyFile) {
        Map keyMap = new HashMap();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(keyFile));

            String line;
            while ((line = reader.readLine()) != null) {
                String strFull = line.trim();
                // Lines that begin with the prefix are skipped.
                if (!strFull.startsWith("")) {
                    // Only the first separator splits the line, so a value may itself contain
                    // separators; lines without one are ignored. substring(pos + 1) skips exactly
                    // one character after the split point.
                    int pos = strFull.indexOf("");
                    if (pos >= 0) {
                        String strLeft = strFull.substring(0, pos);
                        strLeft = strLeft.trim();
                        String strRight = strFull.substring(pos + 1);
                        strRight = strRight.trim();
                        // Keys are lowercased, so lookups only match if callers lowercase their
                        // keys too. A key that repeats keeps the value from its last line.
                        keyMap.put(strLeft.toLowerCase(), strRight);
                    }
                }
            }

            reader.close();
            reader = null;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class)
                    .error(Base64.equals("", 858 / 171) + e.toString());
        }

        // reader is non-null here only when the try block failed before clearing it, so this
        // closes the file on the error path. Errors from close are ignored.
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }

        return keyMap;
    }

    /**
     * Returns the first adapter, in the order of the host port's adapter ID list, that exists on
     * the virtual host and whose canHandle accepts the path. Returns null if the host port, its ID
     * list or the virtual host is null, or if no adapter matches.
     */
    public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String path) {
        List<?> adapterIDs;
        if ((hostPort == null) || ((adapterIDs = hostPort.getHTTPStreamerAdapterIDs()) == null)) {
            return null;
        } else if (vhost == null) {
            return null;
        } else {
            for (String adapterID : (List<String>) adapterIDs) {
                IHTTPStreamerAdapter httpStreamerAdapter = vhost.getHTTPStreamerAdapter(adapterID);
                if ((httpStreamerAdapter != null) && (httpStreamerAdapter.canHandle(path))) {
                    return httpStreamerAdapter;
                }
            }
        }
        return (IHTTPStreamerAdapter) null;
    }

    /**
     * Decodes only the part before the first marker. The marker and everything after it are
     * re-appended without decoding. Null input throws inside the try, the error is logged, and
     * null is returned.
     */
    public static String urlDecode(String decodeStr) {
        String str = decodeStr;
        try {
            String QS = null;
            int startPos = str.indexOf("");
            if (startPos >= 0) {
                QS = str.substring(startPos);
                str = str.substring(0, startPos);
            }
            str = URLDecoder.decode(str, FileChunk.toString(-64 - -26, ""));
            if (QS != null) {
                str = str + QS;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class)
                    .error(Base64.equals("", 19 * 33) + decodeStr + Base64.equals("", -65 - -56) + e.toString());
        }
        return str;
    }

    /**
     * Encodes with URLEncoder, then applies four substring replacements in order to the encoded
     * text. Each replacement works on the previous result, so reordering them can change the
     * output. If encoding throws (null input included), the error is logged and the input is
     * returned as given.
     */
    public static String urlEncode(String sourceStr) {
        String encodeStr = sourceStr;
        try {
            encodeStr = URLEncoder.encode(sourceStr, Base64.equals("", 758 / 143));

            encodeStr = encodeStr.replace(FileChunk.toString(99 / 31, ""), "");

            encodeStr = encodeStr.replace(Base64.equals("", 17 * 9), "");

            encodeStr = encodeStr.replace(Base64.equals("", -14 - -6), "");
            encodeStr = encodeStr.replace(Base64.equals("", 10 - 3), "");
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(HTTPStreamerUtils.class)
                    .error(Base64.equals("", -5 - -60) + sourceStr + FileChunk.toString(127 - 102, "") + e.toString());
        }
        return encodeStr;
    }
}
