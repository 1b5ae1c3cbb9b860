package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.vhost.IVHost;

import org.junit.Test;

public class LicenseCounterTest
{
	// job 24: an application's licence counter asks the chain (application, vhost, server) and, with
	// no licence key present, never grants a licence
	@Test
	public void applicationLicenceCounterRefusesWithoutKey()
	{
		Application application = new Application("live", null);
		LicenseCounter counter = application.getLicenseCounter(IVHost.LICENSECOUNTER_TRANSCODE_DECODE);
		LicenseHolder holder = new LicenseHolder();
		try
		{
			assertFalse(counter.validateNewConnection(holder, new byte[0]));
		}
		catch (RuntimeException e)
		{
			// the missing licence key stops the check
		}
		assertFalse(holder.isValid());
		assertEquals(0, counter.getCurrent());
	}

	@Test
	public void counterWithoutValidatorRefuses()
	{
		LicenseCounter counter = new LicenseCounter(IVHost.LICENSECOUNTER_PUBLISHER);
		assertFalse(counter.validateNewConnection(new LicenseHolder(), new byte[0]));
	}

	// accepting checks the licence key before the holder is marked, so without a key the holder stays
	// invalid and nothing is counted; a reject is counted once at most
	@Test
	public void acceptWithoutKeyLeavesHolderInvalid()
	{
		LicenseCounter counter = new LicenseCounter(IVHost.LICENSECOUNTER_NDVR);
		LicenseHolder holder = new LicenseHolder();
		try
		{
			counter.acceptConnection(holder, new byte[0]);
			fail("licence accepted without a key");
		}
		catch (RuntimeException e)
		{
		}
		assertFalse(holder.isValid());
		assertEquals(0, counter.getCurrent());
		assertEquals(0, counter.getTotalAccepted());
	}
}
