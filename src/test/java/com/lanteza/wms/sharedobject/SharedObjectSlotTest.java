package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SharedObjectSlotTest
{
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
		assertEquals(2, so.getVersion());
		so.deleteSlot("msg");

		assertEquals("set msg=hi@1", events.get(0));
		assertEquals("set msg=there@2", events.get(1));
		assertTrue(events.get(2).startsWith("delete msg"));
	}
}
