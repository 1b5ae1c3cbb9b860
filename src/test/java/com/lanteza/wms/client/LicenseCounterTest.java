package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class LicenseCounterTest
{
	// no licence counter grants a licence without a key. The server's counter asks the
	// server's licence (none held: refused); a counter with no validator refuses; an application's
	// counter runs the first commit's validator, which reads the licence key first and fails without it.
	@Test
	public void licenceCountersRefuseWithoutKey()
	{
		Server server = new Server();
		LicenseHolder holder = new LicenseHolder();
		assertFalse(server.getLicenseCounter(IVHost.LICENSECOUNTER_PUBLISHER).validateNewConnection(holder, new byte[ModuleConnect.lc.length]));
		assertFalse(new LicenseCounter(IVHost.LICENSECOUNTER_PUBLISHER).validateNewConnection(holder, new byte[0]));

		// An application built with a null vhost still hands back a counter for the transcode
		// decode type.
		LicenseCounter counter = new Application("live", null).getLicenseCounter(IVHost.LICENSECOUNTER_TRANSCODE_DECODE);
		try
		{
			// The validator throws before it marks the holder, so the checks below see the holder
			// and counter exactly as they were before the call.
			counter.validateNewConnection(holder, new byte[ModuleConnect.lc.length]);
			fail("licence validated without a key");
		}
		catch (NullPointerException e)
		{
		}
		// A validation that throws leaves the holder invalid and counts nothing, so current stays
		// 0.
		assertFalse(holder.isValid());
		assertEquals(0, counter.getCurrent());
	}

	// accepting checks the licence key before the holder is marked, so without a key the holder stays
	// invalid and nothing is counted
	@Test
	public void acceptWithoutKeyLeavesHolderInvalid()
	{
		LicenseCounter counter = new LicenseCounter(IVHost.LICENSECOUNTER_NDVR);
		LicenseHolder holder = new LicenseHolder();
		try
		{
			// Accepting throws on the key read before the holder is marked and before the current
			// or total accepted counts move.
			counter.acceptConnection(holder, new byte[ModuleConnect.lc.length]);
			fail("licence accepted without a key");
		}
		catch (NullPointerException e)
		{
		}
		assertFalse(holder.isValid());
		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
	}
}
