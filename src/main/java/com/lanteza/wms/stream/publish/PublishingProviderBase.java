package com.lanteza.wms.stream.publish;

/**
 * The common root of the publishing providers: whether a provider sends the source's metadata
 * before its first packet.
 */
public abstract class PublishingProviderBase implements IPublishingProvider
{
	protected boolean sendOnMetadata = true;

	public String toString()
	{
		return getClass().getSimpleName() + "[duration:" + getDuration() + "]";
	}
}
