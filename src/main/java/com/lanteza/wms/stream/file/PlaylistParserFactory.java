package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String parserName)
	{
		PlaylistParser mpl = null;
		try
		{
			Class p = Class.forName(parserName);
	
			if (p == null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.toString(63 * 47,"vwg]{ecywy~&=svsrkmc%QJ[Yfjuag|dAsagpd7{u{ho'>")+parserName);
			}
			else
			{
				mpl = (PlaylistParser) p.newInstance();
				if (mpl == null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.toString(39 * 17,"p}mSuoi\u007fqcd8#awthz)iyilzf~v2DYFF{y`vroiN~22'1d,(4<($()wn")+parserName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.equals("# 2\u000e&:>*\".+upy",9 + 59)+parserName+FileChunk.toString(5 * 35,"&*1")+e.toString());
			e.printStackTrace();
		}
		return mpl;
	}

}
