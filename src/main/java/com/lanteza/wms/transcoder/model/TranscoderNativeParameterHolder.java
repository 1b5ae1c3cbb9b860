package com.lanteza.wms.transcoder.model;

/**
 * A known codec setting: its name, group, description and native type, and how to read a value of it
 * from the template's text.
 */
public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public String getVariableName()
	{
		return variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * The setting with the text's value (comma separated for arrays); data type none when the text does
	 * not read as this setting's type.
	 */
	public TranscoderNativeParameterValue toParamValue(String text)
	{
		TranscoderNativeParameterValue value = new TranscoderNativeParameterValue();
		// Index and array length are copied before any parsing, so even a failed result still
		// names its setting.
		value.settingIndex = settingIndex;
		value.dataArrLength = dataArrLength;
		// Null text gives data type none.
		if (text == null)
			return value;
		text = text.trim();
		try
		{
			// Arrays need exactly dataArrLength comma separated parts. For length 3, "1, 2, 3"
			// reads, while "1,2" gives data type none.
			String[] parts = dataArrLength > 0 ? text.split(",") : new String[]{text};
			if (dataArrLength > 0 && parts.length != dataArrLength)
				return value;
			switch(dataType)
			{
				case DATATYPE_INT:
				case DATATYPE_BOOLEAN:
				{
					long[] values = new long[parts.length];
					for (int i = 0; i < parts.length; i++)
					{
						String part = parts[i].trim();
						// Flags take true or false in any case, or any integer. For example,
						// "TRUE" gives 1, and "0x10" gives 16 through Long.decode.
						if (dataType == DATATYPE_BOOLEAN && (part.equalsIgnoreCase("true") || part.equalsIgnoreCase("false")))
							values[i] = part.equalsIgnoreCase("true") ? 1 : 0;
						else
							values[i] = Long.decode(part).longValue();
					}
					if (dataArrLength > 0)
						value.longValues = values;
					else
						value.longValue = values[0];
					break;
				}
				case DATATYPE_DOUBLE:
				{
					double[] values = new double[parts.length];
					for (int i = 0; i < parts.length; i++)
						values[i] = Double.parseDouble(parts[i].trim());
					if (dataArrLength > 0)
						value.doubleValues = values;
					else
						value.doubleValue = values[0];
					break;
				}
				case DATATYPE_STRING:
					value.stringValue = text;
					break;
				default:
					return value;
			}
			// Set only after every part has parsed; a NumberFormatException leaves the type as
			// none.
			value.dataType = dataType;
		}
		catch (NumberFormatException e)
		{
			value.dataType = DATATYPE_NONE;
		}
		return value;
	}
}
