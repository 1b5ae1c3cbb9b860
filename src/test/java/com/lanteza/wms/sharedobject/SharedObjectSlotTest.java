/*
 * Tests shared objects: slot changes sent as updates to each joined client, requests decoded and
 * checked against read and write access, slot listeners seeing each new version, and a client
 * joining an object built with the three-argument constructor. Updates are read by slotEntryType,
 * which collects a client's pending updates, writes its response functions out and scans the bytes
 * for the "msg" slot entry. Calling it empties what is pending, so tests also call it just to
 * clear earlier replies before the step they check. Each test that builds a VHost constructs a
 * Server first.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessSO;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectSlotTest
{
	// the update a client gets: the slot's entry is [type][length]["msg"], type 4 for a change
	// by another client, 5 for the acknowledgement of its own change
	private static int slotEntryType(Client client)
	{
		client.getSharedObjectUpdates();
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(1024);
		client.getRespFunctions().output(out, 65536);
		byte[] bytes = out.toByteArray();
		// An entry is type byte, 4-byte length, then the UTF name: 0x00 0x03 'm' 's' 'g' at
		// offsets 5 to 9. The bound keeps i + 9 inside the array; the first match wins.
		for (int i = 0; i + 9 < bytes.length; i++)
		{
			if (bytes[i + 5] == 0 && bytes[i + 6] == 3 && bytes[i + 7] == 'm' && bytes[i + 8] == 's' && bytes[i + 9] == 'g')
				return bytes[i];
		}
		return -1;
	}

	@Test
	public void slotChangeReachesTheOtherClients()
	{
		new Server();
		VHost vhost = new VHost("sovhost");
		Client writer = new Client(vhost, 1);
		Client reader = new Client(vhost, 2);
		SharedObject so = new SharedObject("chat");
		so.addClient(writer);
		so.addClient(reader);
		slotEntryType(writer);
		slotEntryType(reader);

		so.setSlotValue(writer, "msg", new AMFDataItem("hi"));
		assertEquals(4, slotEntryType(reader));
		assertEquals(5, slotEntryType(writer));
		// nothing new: no update
		reader.getSharedObjectUpdates();
		assertFalse(reader.getRespFunctions().isPending());
	}

	// an AMF0 shared object message (type 19) laid out as SharedObject writes them: name, version,
	// flags, reserved, then one event; a change request carries the slot name and the AMF value
	private static void request(Client client, String name, int event, String key, String value) throws Exception
	{
		// Name goes with writeUTF, a 2-byte length and then the bytes.
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);
		out.writeUTF(name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		byte[] val = value == null ? new byte[0] : new AMFDataItem(value).serialize();
		out.writeByte(event);
		// Counts the key's 2-byte length prefix, its bytes and the value: for key "msg" that is 5
		// plus the value's serialized size; with no key the length is 0 and nothing follows.
		// key.length() matches the byte count only for ASCII keys.
		out.writeInt(key == null ? 0 : 2 + key.length() + val.length);
		if (key != null)
			out.writeUTF(key);
		out.write(val);
		RequestFunction function = new RequestFunction();
		function.setType(19);
		// Size must equal the bytes added so the whole message is read.
		function.setSize(buff.size());
		function.addData(buff.toByteArray(), 0, buff.size());
		RequestProcessSO.execute(null, client, function);
	}

	// shared objects over the request path: SharedObjectActions checks write access and writes the error replies
	@Test
	public void requestsWithoutWriteAccessAreRefused() throws Exception
	{
		new Server();
		VHost vhost = new VHost("sorequest");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		Client writer = new Client(vhost, 1);
		Client denied = new Client(vhost, 2);
		for (Client client : new Client[] {writer, denied})
		{
			client.init(appInstance);
			client.setIsConnected(true);
		}
		// the access list's separator is hidden (blank), so "abc" grants the prefixes a, b and c only
		denied.setSharedObjectWriteAccess("abc");

		// The writer's use makes "room"; the denied client joins it too, but may not create
		// "newroom".
		request(writer, "room", RequestProcessSO.EVENT_USE, null, null);
		request(denied, "room", RequestProcessSO.EVENT_USE, null, null);
		request(denied, "newroom", RequestProcessSO.EVENT_USE, null, null);
		assertNull(appInstance.getSharedObjects(false).get("newroom"));
		// The refusal is a reply waiting in the denied client's response functions.
		assertTrue(denied.getRespFunctions().isPending());
		slotEntryType(writer);
		slotEntryType(denied);

		// Refused: no slot is made, and a reply is again pending.
		request(denied, "room", RequestProcessSO.EVENT_CHANGE_REQUEST, "msg", "no");
		assertFalse(appInstance.getSharedObjects(false).get("room").containsSlot("msg"));
		assertTrue(denied.getRespFunctions().isPending());
		slotEntryType(denied);

		// The denied client still belongs to "room", so the writer's change reaches it as a type-4
		// entry.
		request(writer, "room", RequestProcessSO.EVENT_CHANGE_REQUEST, "msg", "hi");
		assertEquals(4, slotEntryType(denied));
	}

	// a client that may not read the shared object is refused and gets none of its messages
	@Test
	public void connectWithoutReadAccessGetsNoMessages() throws Exception
	{
		new Server();
		VHost vhost = new VHost("soread");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		Client denied = new Client(vhost, 2);
		denied.init(appInstance);
		denied.setIsConnected(true);
		denied.setSharedObjectReadAccess("abc");
		// Put straight into the map so "room" exists before the use request.
		appInstance.getSharedObjects(false).put("room", new SharedObject("room"));
		request(denied, "room", RequestProcessSO.EVENT_USE, null, null);
		assertTrue(denied.getRespFunctions().isPending());
		slotEntryType(denied);

		appInstance.getSharedObjects(false).get("room").send("news");
		// Refused on use, the client is not among those the message goes to.
		assertFalse(denied.getRespFunctions().isPending());
	}

	@Test
	public void slotChangesReachListenersWithNewVersions()
	{
		final List<String> events = new ArrayList<String>();
		SharedObject so = new SharedObject("chat");
		so.addSlotListener(new ISharedObjectSlotNotify()
		{
			public void onSlotSetValue(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("set " + slot.getName() + "=" + slot.getData().getValue() + "@" + slot.getSoVersion());
			}

			public void onSlotDelete(ISharedObject sharedObject, ISharedObjectSlot slot)
			{
				events.add("delete " + slot.getName());
			}
		});

		so.setProperty("msg", "hi");
		so.setSlotValue(null, "msg", new AMFDataItem("there"));
		assertEquals("there", so.getProperty("msg").getValue());
		// Two changes to "msg" raise the object's version from 1 to 2, as the listener events also
		// show.
		assertEquals(2, so.getVersion());
		so.deleteSlot("msg");

		assertEquals("set msg=hi@1", events.get(0));
		assertEquals("set msg=there@2", events.get(1));
		assertTrue(events.get(2).startsWith("delete msg"));
	}

	@Test
	public void clientsJoinASharedObjectMadeWithStorageSettings()
	{
		new Server();
		// Built with the three-argument constructor; addClient must still register the client.
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(new Client(new VHost("sostore"), 1));
		assertEquals(1, so.getClients().size());
	}
}
