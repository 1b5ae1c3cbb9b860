/*
 * Rebuilds one encryption descriptor from the bytes of a single serialized entry. The layout is a
 * version byte, which is skipped, then a type byte choosing Cupertino (1) or PlayReady (2), then
 * that type's fields in a fixed order, read big-endian as ByteBuffer does by default. Variable
 * fields each have a 16-bit length in front of them. An unknown type returns null, and any
 * exception, such as running past the end of the buffer, is logged and also returns null, so
 * callers must allow for a null result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
    private static final Class<DvrEncryptionInfoFactory> thisClass = DvrEncryptionInfoFactory.class;

    public static IDvrEncryptionInfo deserialize(byte bytes[])
    {
        // wrap shares the array rather than copying it, and reading starts at index 0.
        return DvrEncryptionInfoFactory.deserialize(ByteBuffer.wrap(bytes));
    }

    public static IDvrEncryptionInfo deserialize(ByteBuffer buf)
    {
        try
        {
            buf.get(); // version

            byte encType = buf.get();

            switch (encType)
            {
                case 1: // Cupertino

                    // read the protocolId string
                    int length = buf.getShort();
                    // Lengths come from getShort and are therefore signed. A zero or negative
                    // length leaves the field null and reads no more bytes for it.
                    String protocolId = null;
                    if (length > 0)
                    {
                        byte b[] = new byte[length];
                        buf.get(b, 0, length);
                        // new String without a charset uses the platform default charset, so the
                        // bytes must have been encoded the same way.
                        protocolId = new String(b);
                    }

                    // read the ivString string
                    length = buf.getShort();
                    String ivString = null;
                    if (length > 0)
                    {
                        byte b[] = new byte[length];
                        buf.get(b, 0, length);
                        ivString = new String(b);
                    }

                    // read the cupertinoKey bytes
                    length = buf.getShort();
                    byte b[] = null;
                    if (length > 0)
                    {
                        b = new byte[length];
                        buf.get(b, 0, length);
                    }

                    // The constructor takes the key bytes before the IV string, the reverse of the
                    // order they were read in.
                    CupertinoEncInfo cupertinoEncInfo = new CupertinoEncInfo(protocolId, b, ivString);
                    return cupertinoEncInfo;

               case 2: // PlayReady

                // PlayReady data starts with two fixed 4-byte ints. After them come key id, seed,
                // content key, checksum and license URL, each with a length in front.
                int algorithmId = buf.getInt();
                int ivLen = buf.getInt();

                // read the keyId bytes
                length = buf.getShort();
                byte keyId[] = null;
                if (length > 0)
                {
                    keyId = new byte[length];
                    buf.get(keyId, 0, length);
                }

                // read the seed bytes
                length = buf.getShort();
                byte seed[] = null;
                if (length > 0)
                {
                    seed = new byte[length];
                    buf.get(seed, 0, length);
                }

                // read the contentKey bytes
                length = buf.getShort();
                byte contentKey[] = null;
                if (length > 0)
                {
                    contentKey = new byte[length];
                    buf.get(contentKey, 0, length);
                }
                // read the checksum bytes
                length = buf.getShort();
                byte checksum[] = null;
                if (length > 0)
                {
                    checksum = new byte[length];
                    buf.get(checksum, 0, length);
                }

                // read the licenseURL string bytes
                length = buf.getShort();
                String licenseURL = null;
                if (length > 0)
                {
                    byte[] strBytes = new byte[length];
                    buf.get(strBytes, 0, length);
                    licenseURL = new String(strBytes);
                }

                PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
                playReadyKeyInfo.setAlgorithmId(algorithmId);
                playReadyKeyInfo.setIvLen(ivLen);
                playReadyKeyInfo.setKeyId(keyId);
                playReadyKeyInfo.setSeed(seed);
                playReadyKeyInfo.setContentKey(contentKey);
                playReadyKeyInfo.setChecksum(checksum);
                playReadyKeyInfo.setLicenseURL(licenseURL);

            return playReadyKeyInfo;

            }
            // An unrecognised type returns here without reading past the type byte.
            return null;

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(thisClass).error(Base64.equals("", 14 - 43) + e.toString());
            e.printStackTrace();
        }
        return null;
    }
}
