package com.lanteza.wms.request;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

/**
 * Carries out a remote shared object message (type 19, or 16 with a leading format byte):
 * object name (UTF-8 with a 2 byte length), version (4), flags (4, 2 = persistent), 4 reserved,
 * then events of type (1), length (4) and data: 1 use, 2 release, 3 change request (name and
 * AMF value), 6 send message (method name and AMF arguments), 10 delete request (name).
 * The acknowledgements go out with the object's client updates.
 */
public class RequestProcessSO
{
	public static final int EVENT_USE = 1;
	public static final int EVENT_RELEASE = 2;
	public static final int EVENT_CHANGE_REQUEST = 3;
	public static final int EVENT_SEND_MESSAGE = 6;
	public static final int EVENT_DELETE_REQUEST = 10;

	public static void execute(IVHost vhost, IClient client, RequestFunction reqFunc)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null || !client.isConnected())
			return;

		byte[] b = reqFunc.getData();
		// AMF3 shared object messages (CONTENTTYPE_SHAREDOBJECTS3) start with a format byte, which
		// is skipped here.
		int pos = reqFunc.getType() == IVHost.CONTENTTYPE_SHAREDOBJECTS3 ? 1 : 0;
		try
		{
			int nameLen = BufferUtils.byteArrayToInt(b, pos, 2);
			String name = new String(b, pos + 2, nameLen, "UTF-8");
			pos += 2 + nameLen;
			// Skips the 4 byte version.
			pos += 4;
			int flags = BufferUtils.byteArrayToInt(b, pos, 4);
			// Skips the 4 flag bytes just read and the 4 reserved bytes.
			pos += 8;
			boolean persistent = (flags & 2) != 0;

			// Every event needs at least its 5 byte header of type and length.
			while (pos + 5 <= b.length)
			{
				int eventType = b[pos] & 0xff;
				int eventLen = BufferUtils.byteArrayToInt(b, pos + 1, 4);
				int dataPos = pos + 5;
				// A negative length or one past the buffer ends the loop; events before it have
				// already been carried out.
				if (eventLen < 0 || eventLen > b.length - dataPos)
					break;
				// pos moves past the event first, so the value and arguments end at pos. Example:
				// an event at 20 with length 10 has data at 25..34, and pos becomes 35.
				pos = dataPos + eventLen;

				switch (eventType)
				{
					case EVENT_USE:
						SharedObjectActions.connect(client, name, persistent);
						break;
					case EVENT_RELEASE:
						SharedObjectActions.disconnect(client, name, persistent);
						break;
					case EVENT_CHANGE_REQUEST:
					case EVENT_DELETE_REQUEST:
					{
						// Too short to hold the key length, so the event is skipped.
						if (eventLen < 2)
							break;
						int keyLen = BufferUtils.byteArrayToInt(b, dataPos, 2);
						String key = new String(b, dataPos + 2, keyLen, "UTF-8");
						if (eventType == EVENT_DELETE_REQUEST)
							SharedObjectActions.delete(client, name, persistent, key);
						else
						{
							int valuePos = dataPos + 2 + keyLen;
							// The value is the rest of the event after the key.
							byte[] value = new byte[pos - valuePos];
							System.arraycopy(b, valuePos, value, 0, value.length);
							SharedObjectActions.setValue(client, name, persistent, key, value);
						}
						break;
					}
					case EVENT_SEND_MESSAGE:
					{
						// the method name is an AMF0 string: marker 2, 2 byte length, characters
						if (eventLen < 3 || b[dataPos] != 2)
							break;
						int methodLen = BufferUtils.byteArrayToInt(b, dataPos + 1, 2);
						String method = new String(b, dataPos + 3, methodLen, "UTF-8");
						int argsPos = dataPos + 3 + methodLen;
						byte[] args = new byte[pos - argsPos];
						System.arraycopy(b, argsPos, args, 0, args.length);
						SharedObjectActions.send(client, name, persistent, method, args);
						break;
					}
					default:
						break;
				}
			}
		}
		catch (Exception e)
		{
			// A read that throws drops the rest of the message; events already handled stay in
			// effect.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error("RequestProcessSO.execute: " + e.toString());
		}
	}
}
