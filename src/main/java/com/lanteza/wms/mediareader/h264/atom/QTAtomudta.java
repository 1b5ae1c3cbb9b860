/*
 * Keeps what was read from a user data box: a name, a payload type with its text, and hint info
 * entries keyed by type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A user data (udta) box: the name, the hint payload type and the hint info entries.
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * The value -1 means no payload type has been set.
	 */
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * A LinkedHashMap keeps keys in the order they were added. Adding a type again replaces its
	 * bytes but keeps its place.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(QTAtom atom)
	{
		super(atom);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String infType, byte[] data)
	{
		hinfData.put(infType, data);
	}

	public String toString()
	{
		return "{QTAtomudta: name: "+name+", payt: "+paytType+" "+paytStr+", hinf: "+hinfData.keySet()+"}";
	}
}
