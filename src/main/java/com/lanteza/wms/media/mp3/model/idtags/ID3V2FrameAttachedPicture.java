/*
 * Models an ID3v2 attached-picture frame whose body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw picture bytes. serializeBody writes that
 * layout, getBodySize reports its length and deserializeBody parses it back, so the three must
 * stay in step. loadFile fills the picture bytes and MIME type from an image file, checking its
 * size and its PNG or JFIF signature. getMapIdStr adds the picture type to the frame id, so an
 * ID3Frames set holds one picture frame per type.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {

	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;

	public static final String MIMETYPES_JPEG = "";
	
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	
	private int textEncoding = TEXTENCODING_UTF8;
	private String mimeType;
	private int pictureType;
	private String description;
	private byte[] pictureData;
	
	/**
	 * Upper limit in bytes (1 MiB) checked by loadFile; it is public and not final, so it can
	 * change at runtime.
	 */
	public static long PICTUREMAXFILESIZE = 1048576;
	
	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		mimeType = FileChunk.toString(19 * 63, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.equals("", 27 * 53), 0);
		mimeType = FileChunk.toString(83 + 85, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	@Override
	public int serializeBody(byte[] buf, int bodyOffset)
	{
		int pos = 0;
		
		try
		{
			buf[bodyOffset+pos] = (byte)(textEncoding & 0xff);
			pos++;
			pos += serializeString(mimeType, buf, bodyOffset+pos);
			buf[bodyOffset+pos] = (byte)(pictureType & 0xff);
			pos++;
			pos += serializeString(description, buf, bodyOffset+pos);
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buf, bodyOffset+pos, pictureData.length);
				pos += pictureData.length;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals("", 1099 / 199)+ex.toString());
		}
		
		return pos;
	}

	@Override
	public void deserializeBody(byte[] buf, int start, int end)
	{
		try
		{
			int i = start;
			if ((i+1) < end)
			{
				textEncoding = buf[i] & 0xff;
				i++;
				String s = deserializeString(buf, i, end);
				if (s != null)
				{
					mimeType = s;
					// Skips the MIME characters plus one terminator byte.
					i+=s.length()+1;
					
					if ((i+1) < end)
					{
						pictureType = buf[i] & 0xff;
						i++;
						// the description ends with a zero in its text encoding (two bytes for UTF-16)
						int step = (textEncoding == TEXTENCODING_UTF16 || textEncoding == TEXTENCODING_UTF16BE) ? 2 : 1;
						int e = i;
						while (e + step <= end && !(buf[e] == 0 && (step == 1 || buf[e + 1] == 0)))
							e += step;
						// Without a terminator before end, the description and picture data are
						// left unchanged.
						if (e + step <= end)
						{
							description = new String(buf, i, e - i, ID3V2FrameTextInformation.textEncodingToCharset(textEncoding));
							i = e + step;
							
							// All bytes after the description terminator, up to end, are picture
							// data; when none remain the previous pictureData is kept.
							int len = end - i;
							if (len > 0) 
							{
								pictureData = new byte[len];
								System.arraycopy(buf, i, pictureData, 0, len);
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(3 + 112, "")+ex.toString());
		}
	}

	@Override
	public String getMapIdStr()
	{
		String pt = Integer.toHexString(pictureType);
		if (pt.length() < 2)
			pt = "" + pt;
		return getIdStr() + Base64.equals("", 16 + 40) + pt;
	}
	
	@Override
	public int getBodySize()
	{
		return 1 // text encoding
			+ serializeStringLen(mimeType) // mime type
			+ 1 // picture type
			+ serializeStringLen(description) // description
			+ (pictureData==null?0:pictureData.length); // picture data
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int encoding)
	{
		textEncoding = encoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	/**
	 * Stores the string's bytes in the platform default charset as the picture data; the MIME type
	 * is not changed here.
	 */
	public void setPictureDataAsURL(String url)
	{
		pictureData = url.getBytes();
	}

	/**
	 * Returns true only if the file exists, is at most PICTUREMAXFILESIZE bytes, is longer than 16
	 * bytes and has a PNG or JFIF signature; only then are pictureData and mimeType replaced.
	 */
	public boolean loadFile(File file)
	{
		boolean isFileLoaded = false;
		RandomAccessFile raf = null;
		
		try
		{
			if (!file.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.equals("", 399 / 74)+file.getAbsolutePath()+"");
				return false;
			}

			if (file.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.toString(523 / 141, "")+file.getAbsolutePath()+Base64.equals("", 26 + 89)+file.length()+Base64.equals("", 3 * 31)+PICTUREMAXFILESIZE);
				return false;
			}

			// The length is already at most PICTUREMAXFILESIZE, so with the default limit the int
			// cast keeps the whole length.
			byte[] b = new byte[(int)file.length()];
			
			raf = new WowzaRandomAccessFile(file, "");
			raf.readFully(b);
			raf.close();
			// Clearing raf stops the cleanup block below from closing it twice; if readFully
			// throws, raf stays set and is closed there.
			raf = null;
			
			// The signature checks read up to index 9, and the rejection log prints the first 16
			// bytes.
			if (b.length > 16)
			{
				isFileLoaded = true;
				// PNG files carry "PNG" at bytes 1 to 3, and JFIF JPEGs carry "JFIF" at bytes 6 to
				// 9; a JPEG without the JFIF marker is rejected.
				if (b[1] == 0x50 && b[2] == 0x4e && b[3] == 0x47) // PNG
				{
					mimeType = Base64.equals("", 663 / 105);
				}
				else if (b[6] == 0x4a && b[7] == 0x46 && b[8] == 0x49 && b[9] == 0x46) // JFIF
				{
					mimeType = FileChunk.toString(5 - 54, "");
				}
				else
				{
					isFileLoaded = false;
				}
				
				if (isFileLoaded)
				{
					pictureData = b;
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.toString(852 / 225, "")+file.getAbsolutePath()+FileChunk.toString(27 * 23, "")+mimeType+Base64.equals("", 53 * 23)+pictureData.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.equals("", 17 + 46)+file.getAbsolutePath()+FileChunk.toString(752 / 227, "")+BufferUtils.encodeHexString(b, 0, 16));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.equals("", 544 / 95)+file.getAbsolutePath()+Base64.equals("", -8 - 7)+file.length());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.equals("", 31 + 80)+ex.toString());
		}

		try
		{
			if (raf != null)
				raf.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.toString(55 - 7, "")+ex.toString());
		}
		
		return isFileLoaded;
	}
	
}
