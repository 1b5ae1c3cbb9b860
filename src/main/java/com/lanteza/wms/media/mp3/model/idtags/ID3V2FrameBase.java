/*
 * Reads and writes ID3v2 frames and holds the string helpers the frame subclasses share. A frame
 * is a 4-byte id, a 4-byte body size converted by ID3V2Utils' SafeSync methods, 2 bytes of flags,
 * then a body whose layout each subclass supplies through deserializeBody, getBodySize and
 * serializeBody. deserializeFrame reads the header and checks that the body fits before endpos. It
 * then picks a subclass by comparing the id and hands that subclass the body range. serialize
 * writes the header from getBodySize and then calls serializeBody, and errors in these paths are
 * logged rather than thrown.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Header length: 4 id bytes + 4 size bytes + 2 flag bytes = 10, matching the offsets advanced
	 * in deserializeFrame and serialize; getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;
	
	/**
	 * Encoding codes kept in the first body byte of text-bearing frames; ID3V2FrameComment treats
	 * codes 1 and 2 as two-byte encodings whose terminator is two zero bytes.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;
	
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";	
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";	
	public static final String TAG_TDEN = "TDEN";	
	public static final String TAG_TDLY = "TDLY";	
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";	
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";	
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";	
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	
	/**
	 * Filled during class initialisation from library calls, so an exception in those calls
	 * surfaces when the class is first loaded.
	 */
	public static final String[] TAGS_TEXTINFORMATION = new String[] {
		Base64.equals("", -24 - 23),
		FileChunk.toString(45 - 41, ""),
		Base64.equals("", 31 * 31),
		Base64.equals("", 515 / 83),
		Base64.equals("", 23 * 33),
		FileChunk.toString(13 - 47, ""),
		FileChunk.toString(17 * 35, ""),
		Base64.equals("", 711 / 121),
		Base64.equals("PATD", 41 + 91),
		FileChunk.toString(22 - -58, ""),
		Base64.equals("", 234 / 75),
		FileChunk.toString(1118 / 160, ""),
		Base64.equals("", 1138 / 251),
		FileChunk.toString(45 * 11, ""),
		FileChunk.toString(95 - 64, ""),
		FileChunk.toString(29 - -28, ""),
		FileChunk.toString(41 - 5, ""),
		FileChunk.toString(465 / 82, ""),
		Base64.equals("", 29 * 33),
		Base64.equals("PIGI", 671 / 144),
		FileChunk.toString(-6 - -47, ""),
		Base64.equals("", -53 + 127),
		Base64.equals("SELN", 31 - -8),
		FileChunk.toString(31 * 17, "[]^]"),
		FileChunk.toString(32 + 35, ""),
		Base64.equals("", 21 * 45),
		FileChunk.toString(7 * 3, ""),
		FileChunk.toString(426 / 130, ""),
		FileChunk.toString(168 / 52, ""),
		Base64.equals("", 815 / 172),
		Base64.equals("", 38 - 54),
		Base64.equals("", 1391 / 220),
		Base64.equals("", 59 - 54),
		FileChunk.toString(8 + 34, ""),
		Base64.equals("", 15 - -28),
		FileChunk.toString(-5 - -62, ""),
		Base64.equals("", 28 - 11),
		FileChunk.toString(-66 - 50, ""),
		FileChunk.toString(40 - 27, ""),
		FileChunk.toString(63 - 14, ""),
		Base64.equals("", 25 * 23),
		FileChunk.toString(1127 / 163, ""),
		Base64.equals("", -59 - 63),
		Base64.equals("", -23 - 47),
		FileChunk.toString(-22 - 24, "")
	};
		
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";
	
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * Every constructor shown overwrites this initial value with its idStr argument.
	 */
	private String idStr = Base64.equals("", 11 - 62);
	private int flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Returns the encoded byte count with no terminator, or 0 for null or when getBytes throws,
	 * since the exception is swallowed; used for a trailing value that is written without a zero
	 * byte.
	 */
	public static int byteStringLen(String s)
	{
		int size1 = 0;
		if (s != null)
		{
			try
			{
				size1 = s.getBytes(Base64.equals("", 17 * 15)).length;
			}
			catch (Exception e)
			{
			}
		}
		
		return size1;
	}

	/**
	 * Predicts what serializeString writes: the encoded bytes plus one terminating zero, or just
	 * that zero for null; if getBytes throws, the char count stands in for the byte count.
	 */
	public static int serializeStringLen(String s)
	{
		int size1 = 0;
		if (s != null)
		{
			size1 = s.length();
			try
			{
				byte[] bytes = s.getBytes(Base64.equals("", 28 + 51));
				size1 = bytes.length;
			}
			catch (Exception e)
			{
			}
		}
		
		// Example: null gives 1, and a string that encodes to 3 bytes gives 4.
		return (s == null) ? 1 : size1 + 1;
	}

	/**
	 * Removes at most one trailing character equal to a single zero byte decoded with the default
	 * charset; a null s throws NullPointerException.
	 */
	public static String trimTrailingZero(String s)
	{
		byte[] zb = new byte[1];
		if (s.endsWith(new String(zb)))
			s = s.substring(0, s.length() - 1);
		return s;
	}
	
	/**
	 * Writes the encoded bytes followed by one zero byte and returns the count written; null and
	 * empty strings both write a lone zero. The caller must size buff, and an out-of-range write
	 * is logged and the count reached so far is returned.
	 */
	public static int serializeString(String s, byte[] buff, int offset)
	{
		int pos = 0;
		try
		{
			if (s == null)
			{
				buff[offset] = 0;
				pos++;
			}
			else
			{
				if (s.length() > 0)
				{
					byte[] bytes = s.getBytes(Base64.equals("", 118 - 33));
					System.arraycopy(bytes, 0, buff, offset, bytes.length);				
					pos += bytes.length;
				}
				buff[offset + pos] = 0;				
				pos++;
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(746 / 111, "") + e.toString());
		}
		return pos;
	}

	/**
	 * Scans from offset for the first zero byte before endpos and returns the bytes before it,
	 * terminator excluded, or null if no zero lies in range. Example: bytes 'a','b',0 with offset
	 * 0 and endpos 3 stop at i = 2, giving a two-character string.
	 */
	public static String deserializeString(byte[] buff, int offset, int endpos)
	{
		String s = null;		
		int i = 0; boolean ok = false;
		while (offset + i < endpos)
		{
			if (buff[offset + i] == 0)			
			{
				ok = true;
				break;
			}
			i++;
		}
		if (ok)		
			s = BufferUtils.byteArrayToString(buff, offset, i);
		return s;
	}

	/**
	 * Returns null when fewer than 10 bytes remain or the declared body size runs past endpos;
	 * otherwise the subclass parses exactly [offset, offset + bodySize) after the header.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buff, int offset, int endpos)
	{
		ID3V2FrameBase frame = null;
		try
		{
			if (endpos - offset >= HEADERSIZE)
			{
				String idStr = BufferUtils.byteArrayToString(buff, offset, 4);
				offset += 4;
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buff, offset, 4);
				offset += 4;
				int flags = BufferUtils.byteArrayToInt(buff, offset, 2);
				offset += 2;
				
				// Offset is now past the header, so this compares the declared body size against
				// the bytes actually left.
				if (endpos - offset >= bodySize)
				{

					// The first matching id test wins, and each branch builds its subclass with
					// the parsed id and flags before parsing the body; the final branch keeps the
					// body as unparsed bytes.
					if (idStr.equals(FileChunk.toString(3 - 30, "")))
					{
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(Base64.equals("", -5 - -60)))
					{
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(FileChunk.toString(485 / 102, "")))
					{
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);
					}
					else if (idStr.equals(FileChunk.toString(8 + 113, "")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					else if (idStr.equals(Base64.equals("", -18 - 52)))
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					else if 
					(
							idStr.equals(FileChunk.toString(123 - 53, "")) || 
							idStr.equals(Base64.equals("", 906 / 170)) || 
							idStr.equals(Base64.equals("", 79 + 110))
					)
					{
						// This one comment class serves all three ids tested above.
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					else if (idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					else
					{
						frame = new ID3V2FrameRawBytes(idStr, flags);
						frame.deserializeBody(buff, offset, offset + bodySize);					
					}
					
				}
			}
		}
		catch (Exception e)
		{
            // Exceptions are logged without rethrowing; one raised after frame was assigned still
            // returns that partly filled frame.
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals("", 53 - -29) + e.toString());
		}
		return frame;
	}

	/**
	 * Writes header then body at offset and returns the bytes written; the caller must provide
	 * getSize() bytes of room.
	 */
	public int serialize(byte[] buff, int offset)
	{
		int pos = 0;
		try
		{
			// A fresh zeroed array pads ids shorter than 4 bytes with zeros, and Math.min cuts
			// longer ids to 4; getBytes here uses the default charset.
			byte[] barr = new byte[4]; // frame id
			byte[] bytes = idStr.getBytes();
			System.arraycopy(bytes, 0, barr, 0, Math.min(bytes.length, 4));
			System.arraycopy(barr, 0, buff, offset + pos, barr.length);
			
			pos += barr.length;
			
			// The size field comes from getBodySize, not from what serializeBody returns, so the
			// two must agree or the header will not match the body.
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), buff, offset + pos, 4);
			pos += 4;

			BufferUtils.intToByteArray(flags, buff, offset + pos, 2);
			pos += 2;
			
			int size = this.serializeBody(buff, offset + pos);
			pos += size;
			
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals("", 38 + 28) + e.toString());
		}
		return pos;
	}

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	public int getSize()
	{
		// Example: a body of 5 bytes gives a frame of 15 bytes.
		return getBodySize() + HEADERSIZE;
	}

	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * Subclasses parse the range [offset, endpos), report the exact byte count serializeBody will
	 * write, and write at the given offset, returning that count.
	 */
	public abstract void deserializeBody(byte[] buff, int offset, int endpos);

	public abstract int getBodySize();
	
	public abstract int serializeBody(byte[] bytes, int i);
	
}
