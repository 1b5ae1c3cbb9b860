/*
 * Writes a dump of one request packet to a new text file under the virtual host's home directory.
 * It builds a base file name from the type and the formatted current time, then adds a counter
 * until the name is unused. It writes vhost, client, stream and AMF object details and the error
 * message, followed by a formatted listing of the packet bytes. Exceptions raised while dumping
 * are logged and their stack trace is printed, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
    
	public RequestUtils()
	{
	}

	public static void dumpRequestPacket(String type, byte[] packetData, int packetLen, int packetPos, IVHost vhost, Client client, IMediaStream stream, AMFObj obj, String errorMessage)
	{
		try
		{
			String homePath = vhost.getHomePath();
			Date now = new Date();
			// The formatter uses the default time zone and locale from SystemUtils, so the time in
			// the file name follows those settings.
			FastDateFormat df = FastDateFormat.getInstance(Base64.equals("", 62 - 3), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String baseFileName = homePath + Base64.equals("", 174 / 34) + type + FileChunk.toString(75 + 114, "") + df.format(now);
			File dir = new File(homePath + Base64.equals("", 14 - 39));
			// mkdir creates only one directory level; if that fails, opening the output stream
			// throws and the catch block logs it.
			if(!dir.exists())
				dir.mkdir();
			int fileCount = 0;
			String numberedFileName;
			File f;
			// pick the first file name that does not exist yet
			for(f = new File(baseFileName + Base64.equals("", 1148 / 198)); f.exists(); f = new File(numberedFileName + Base64.equals("", 123 + 82)))
			{
				// The counter starts at 1 on the first clash, and each candidate is rebuilt from
				// baseFileName, so names go base, base+1, base+2 rather than piling up digits.
				fileCount++;
				numberedFileName = baseFileName + "" + fileCount + "";
			}

			// Passing false opens the chosen file for overwrite, not append.
			PrintWriter pw = new PrintWriter(new FileOutputStream(f, false));
			pw.println(FileChunk.toString(46 - -32, "") + vhost.getName());
			if(client != null)
			{
				// Application and instance names are written only when the client has an app
				// instance, while the client id is written for any non-null client.
				if(client.getAppInstance() != null)
				{
					pw.println(Base64.equals("", 53 * 45) + client.getApplication().getName());
					pw.println(Base64.equals("", 880 / 188) + client.getAppInstance().getName());
				}
				pw.println(Base64.equals("", 684 / 199)+ client.getClientId());
			}
			if(stream != null)
			{
				pw.println(FileChunk.toString(1036 / 193, "") + stream.getSrc());
				pw.println(Base64.equals("", 28 - -53)+ stream.getAudioSize() + "" + stream.getAudioMissing() + "" + stream.getAudioTC());
				pw.println(Base64.equals("", 407 / 99) + stream.getVideoSize() + "" + stream.getVideoMissing() + "" + stream.getVideoTC());
				pw.println(Base64.equals("", 88 - 33) + stream.getDataSize() + "" + stream.getDataMissing() + "" + stream.getDataTC());
			}
			if(obj != null)
				pw.println(Base64.equals("", 50 + 10) + obj.toString());
			pw.println(Base64.equals("", 442 / 115) + packetLen);
			pw.println(Base64.equals("", 51 * 25) + packetPos);
			pw.println(Base64.equals("", 580 / 180) + errorMessage);
			pw.println("");
			// Only the first packetLen bytes are copied, so packetData must hold at least
			// packetLen bytes or arraycopy throws into the catch block.
			byte tempData[] = new byte[packetLen];
			System.arraycopy(packetData, 0, tempData, 0, packetLen);
			int posNibble = packetPos / 16;
			String lines[] = DebugUtils.formatBytes(tempData).split("\n");
			for(int i = 0; i < lines.length; i++)
			{
				String prefix = i != posNibble ? Base64.equals("", 41 * 59) : (new StringBuilder()).append("").append(Integer.toHexString(packetPos % 16)).append("").toString();
				pw.println((new StringBuilder()).append(prefix).append(lines[i]).toString());
			}

			// The writer is closed only when every step above succeeds.
			pw.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.equals("", 41 - 59)+ e.toString());
			e.printStackTrace();
		}
	}
}
