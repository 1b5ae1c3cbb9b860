package com.lanteza.wms.mediacaster;

/**
 * The bytes of one read from a media caster's source connection, as the decoder hands them on.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public void setMessage(byte[] message)
	{
		// Keeps the array as given, without a copy.
		this.message = message;
	}
}
