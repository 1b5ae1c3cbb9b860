package com.lanteza.wms.plugin.multicastpublish;

/**
 * Maps published streams to multicast addresses; the DRM resource mappers log under this name.
 */
public class MulticastPublishAddressMapper
{
	/**
	 * No instances are made; the class serves only as a logger name.
	 */
	private MulticastPublishAddressMapper()
	{
	}
}
