/*
 * Holds the encryption descriptors attached to a DVR chunk and converts them to and from bytes.
 * The byte form is a version byte and a 4-byte count, then for each entry a 4-byte length followed
 * by that entry's serialized bytes. An entry that serializes to null is written as a length of 0.
 * deserialize reads the same layout, accepting base64 text as well, and passes each entry to
 * DvrEncryptionInfoFactory. DvrChunkCreator sizes and writes this form inside its DVR header atom.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> thisClass = DvrEncryptionInfoHolder.class;
	
	/**
	 * Set in the constructor and replaced only by setEncrypts, never with null. getEncrypts
	 * returns this same list, so changes made through it change the holder.
	 */
	private List<IDvrEncryptionInfo> encryptions;
	
	public DvrEncryptionInfoHolder()
	{
		encryptions = new ArrayList<IDvrEncryptionInfo>();
	}

	public int size()
	{
		return CollectionUtils.size(encryptions);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptions);
	}

	/**
	 * Returns the first entry whose encryption type equals type, or null when none matches.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		if (encryptions != null)
		{
			if (size() > 0)
			{
				for (IDvrEncryptionInfo enc : encryptions)
				{
					if (enc.getEncryptionType() == type)
						return enc;
				}
			}
		}
		return null;
	}
	
	public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
	{
		// Copies the entries into a new list, so later changes to the caller's list are not seen
		// here.
		encryptions = new ArrayList<IDvrEncryptionInfo>();
		encryptions.addAll(encrypts);
	}
	
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		encryptions.add(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> newencryptions)
	{
		encryptions.addAll(newencryptions);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		return this.encryptions;
	}
	
	/**
	 * The 5 covers the version byte and the count, and each entry adds its 4-byte length field.
	 * Two entries of 20 and 30 bytes give 5 + 24 + 34 = 63. An empty list gives 0 even though
	 * serialize still writes 5 bytes, which is why writeAtomUUIDDvrChunkHeader serializes only a
	 * non-empty holder.
	 */
	public int getSerializeSize()
	{
		int ret = 0;
		if (CollectionUtils.size(encryptions) > 0)
		{
			ret = 5;
			for (IDvrEncryptionInfo e : encryptions)
			{
				ret += (4 + e.getSerializeSize());
			}
		}
		return ret;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1); // version
			int size = CollectionUtils.size(encryptions);
			dos.writeInt(size);
			if (size > 0)
			{
				for(IDvrEncryptionInfo enc : encryptions)
				{
					byte[] bytes = enc.serialize();
					if (bytes != null)
					{
						dos.writeInt(bytes.length);
						dos.write(bytes);
					}
					else
						dos.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so the stream may end part-way through a record.
			WMSLoggerFactory.getLogger(thisClass).error(FileChunk.toString(29 * 61,  "") + e.toString());
			e.printStackTrace();
		}
	}

    public byte[] serialize()
    {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bao);
        this.serialize(dos);
        return bao.toByteArray();
    }
    
    public void deserializeBase64(String drmHolderStr)
	{
		try
		{
	    	// Null or empty text, or text that decodes to no bytes, leaves the holder unchanged.
	    	if (StringUtils.isEmpty(drmHolderStr))
				return;

			byte[] bytes = Base64.decode(drmHolderStr);
			if (ArrayUtils.isEmpty(bytes))
				return;

			deserialize(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals( "", 26 - 48) + e.toString());
			e.printStackTrace();
		}
	}
    
	public void deserialize(byte bytes[])
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
    
    public void deserialize(ByteBuffer buf)
	{
		try
		{
			// Entries are appended to the current list rather than replacing it, so reading into a
			// non-empty holder keeps the old entries.
			buf.get(); // version
			int size = buf.getInt();
			if (size > 0)
			{
				for (int i = 0; i < size; i++)
				{
				
				    int fragmentResultSize = buf.getInt();
					// A zero length marks an entry that serialized to null and is skipped. An
					// entry the factory cannot rebuild is dropped, so size() can end up lower than
					// the stored count.
					if (fragmentResultSize > 0)
					{
						byte b[] = new byte[fragmentResultSize];
						buf.get(b, 0, fragmentResultSize);
						IDvrEncryptionInfo enc = DvrEncryptionInfoFactory.deserialize(b);
						if (enc != null)
							addEncryption(enc);
					}				
				}
			}
		}
		catch (Exception e)
		{
			// On failure, entries read before the error stay in the list. The log shows the
			// buffer's capacity and position at that point.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.equals( "", 51 - 62) + buf.capacity() + "" + buf.position() + Base64.equals( "", 45 * 7) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.equals("", -59 - -44), Base64.equals("", 1397 / 205), Integer.valueOf(CollectionUtils.size(encryptions)), encryptions);
	}
}
