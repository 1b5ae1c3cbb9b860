/*
 * Holds a frame body made of one text-encoding byte, a zero-terminated description and a trailing
 * value; deserializeFrame builds it for three ids. deserializeBody fills the three fields, and
 * getBodySize must predict exactly what serializeBody writes, since ID3V2FrameBase.serialize puts
 * that prediction in the header.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	/**
	 * New frames default to the UTF8 code; parsing replaces it with the first body byte.
	 */
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;

	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}	

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
	}	

	public ID3V2FrameComment()
	{
		super(Base64.equals("", 49 * 29), FLAGS_DEFAULT);
	}	
		
	
	@Override
	public int serializeBody(byte[] buff, int offset)
	{
		int size = 0;
		try
		{
			//  $xx - Text encoding
			buff[offset + size] = (byte) (textEncoding & 0x00FF);
			size += 1;
			
			// Description
			size += serializeString(description, buff, offset + size);
			
			// Value
			if (value != null)
			{
				// The value is written with no terminator, so getBodySize counts it with
				// byteStringLen and adds no extra byte.
				byte[] bytes = value.getBytes(Base64.equals("", 38 + 99));
				System.arraycopy(bytes, 0, buff, offset + size, bytes.length);
				size += bytes.length;
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(-50 - 41, "") + e.toString());
		}
		return size;
	}
	
	@Override
	public void deserializeBody(byte[] buff, int offset, int endpos)
	{
		try
		{
			int pos = offset;
			// Needs at least two bytes, the encoding plus one more; shorter bodies leave every
			// field as it was.
			if (pos + 1 < endpos)
			{
				// textEncoding
				textEncoding = buff[pos] & 0xFF;
				pos += 1;
				
				// description, ending with a zero in the text encoding (two bytes for UTF-16)
				int step = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
				int e = pos;
				// Stops at a terminator or when the next unit would pass endpos. Example with step
				// 2 and body bytes X,Y,0,0: e = 0 is not a zero pair, so it moves on, and e = 2
				// matches, giving a 2-byte description and pos = 4.
				while (e + step <= endpos && !(buff[e] == 0 && (step == 1 || buff[e + 1] == 0)))
					e += step;
				// With no terminator found, the description and value keep their earlier values.
				if (e + step <= endpos)
				{
					description = new String(buff, pos, e - pos, ID3V2FrameTextInformation.textEncodingToCharset(textEncoding));
					pos = e + step;
					
					int len = endpos - pos;
					if (len > 0)
					{
						// One-byte encodings decode the value through BufferUtils whatever
						// textEncoding says; two-byte ones use the encoding's charset and drop one
						// trailing zero character.
						value = (step == 1) ? BufferUtils.byteArrayToString(buff, pos, len) : trimTrailingZero(new String(buff, pos, len, ID3V2FrameTextInformation.textEncodingToCharset(textEncoding)));
						pos += len;
					}
				}					
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(49 * 35, "") + e.toString());
		}
	}

	@Override
	public int getBodySize()
	{
		//  $xx - Text encoding
		return 1 + serializeStringLen(description) + byteStringLen(value);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}	
	
	
}
