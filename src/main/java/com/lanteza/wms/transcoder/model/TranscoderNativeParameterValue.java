package com.lanteza.wms.transcoder.model;

/**
 * A codec setting handed to the native side: its index and data type (1 integer, 2 floating point,
 * 3 text, 4 flag) with the value in the field of that type; array settings hold their values in the
 * array fields.
 */
public class TranscoderNativeParameterValue
{
	public static final int DATATYPE_NONE = 0;
	public static final int DATATYPE_INT = 1;
	public static final int DATATYPE_DOUBLE = 2;
	public static final int DATATYPE_STRING = 3;
	public static final int DATATYPE_BOOLEAN = 4;

	public int settingIndex = 0;
	public int dataType = DATATYPE_NONE;
	/**
	 * 0 means a single value. Above 0, the values sit in longValues or doubleValues and the single
	 * fields stay unused.
	 */
	public int dataArrLength = 0;
	public long longValue = 0;
	public double doubleValue = 0.0;
	public String stringValue = null;
	public long[] longValues = null;
	public double[] doubleValues = null;

	public String dataTypeToString()
	{
		String name;
		switch(dataType)
		{
			case DATATYPE_INT:
				name = "int";
				break;
			case DATATYPE_DOUBLE:
				name = "double";
				break;
			case DATATYPE_STRING:
				name = "string";
				break;
			case DATATYPE_BOOLEAN:
				name = "boolean";
				break;
			default:
				name = "none";
				break;
		}
		// For example, an int array of length 4 reads "int[4]".
		return dataArrLength > 0 ? name+"["+dataArrLength+"]" : name;
	}

	public String valueToString()
	{
		switch(dataType)
		{
			case DATATYPE_INT:
			case DATATYPE_BOOLEAN:
				// The array field wins when it is set. A flag prints as true or false, so
				// longValue 2 gives "true".
				return longValues != null ? java.util.Arrays.toString(longValues) : (dataType == DATATYPE_BOOLEAN ? String.valueOf(longValue != 0) : String.valueOf(longValue));
			case DATATYPE_DOUBLE:
				return doubleValues != null ? java.util.Arrays.toString(doubleValues) : String.valueOf(doubleValue);
			case DATATYPE_STRING:
				return stringValue;
			default:
				// Type none prints as an empty text.
				return "";
		}
	}
}
