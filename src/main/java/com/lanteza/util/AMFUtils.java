/*
 * Turns Java values into AMF data: convertParams maps an array element by element through
 * convertParam, which picks a conversion by the value's type in a fixed order and recurses into
 * maps, collections and object arrays.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] params)
	{
		// A null array gives null, not an empty array.
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	// a Java value as the AMF value that carries it
	public static AMFData convertParam(Object param)
	{
		if (param == null)
			return new AMFDataItem();
		if (param instanceof AMFData)
			return (AMFData)param;
		if (param instanceof String)
			return new AMFDataItem((String)param);
		// Every Number becomes a double, so Integer 5 becomes 5.0 and the long 2^53+1 becomes
		// 2^53.
		if (param instanceof Number)
			return new AMFDataItem(((Number)param).doubleValue());
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean)param).booleanValue());
		if (param instanceof Date)
			return new AMFDataItem((Date)param);
		if (param instanceof byte[])
			return new AMFDataItem((byte[])param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			for (Iterator<?> iter = ((Map<?, ?>)param).entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>)iter.next();
				// Keys pass through String.valueOf, so a null key becomes "null".
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof Collection || param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			Iterable<?> items = param instanceof Collection ? (Collection<?>)param : java.util.Arrays.asList((Object[])param);
			for (Object item : items)
				array.add(convertParam(item));
			return array;
		}
		// Anything else, primitive arrays other than byte[] included, goes as its toString text.
		return new AMFDataItem(param.toString());
	}
}
