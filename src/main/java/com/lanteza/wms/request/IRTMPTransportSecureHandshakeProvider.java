package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

/**
 * Does the key exchange of an encrypted RTMP handshake: puts the server's public key into the
 * server handshake and sets the client's ciphers.
 */
public interface IRTMPTransportSecureHandshakeProvider
{
	/**
	 * Called only for handshake type 6; RequestConnectHandshake answers 3 for every other type.
	 */
	public byte getServerHandshakeType(byte handshakeType);
	public void generateServerHandshake(byte[] buf, Client client, byte[] clientHandshake, int clientOffset, int clientSchema);
}
