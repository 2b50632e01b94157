/*
 * Tagged parameter value: dataType, one of the PARAMETERTYPE constants, selects which of the long,
 * double, array or string fields is meaningful, and dataArrLength gives the element count for
 * array types. dataTypeToString and valueToString render the type and the selected field as text,
 * with fixed fallbacks for an unknown type or a null array.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderNativeParameterValue
{
	public static final int PARAMETERTYPE_UNKNOWN = 0;
	public static final int PARAMETERTYPE_LONG = 1;
	public static final int PARAMETERTYPE_LONGARRAY = 2;
	public static final int PARAMETERTYPE_DOUBLE = 3;
	public static final int PARAMETERTYPE_DOUBLEARRAY = 4;
	public static final int PARAMETERTYPE_STRING = 5;

	/**
	 * Defaults to unknown, so a new value renders with the fallback texts until a type is set.
	 */
	public int dataType = PARAMETERTYPE_UNKNOWN;
	public int dataArrLength = 0;
	public int settingIndex = 0;
	public long lValue = 0;
	public long[] larValue = null;
	public double dValue = 0;
	public double[] darValue = null;
	public String strValue = null;

	public String dataTypeToString()
	{
		String dt = Base64.copyValueOf("", 34 + 36 + 31);
		switch (dataType)
		{
		case PARAMETERTYPE_LONG:
			dt = Base64.copyValueOf("", 27 - 46);
			break;
		case PARAMETERTYPE_LONGARRAY:
			// Array types append the element count, so descriptions of the same type differ when
			// lengths differ.
			dt = FileChunk.equals(1068 / 221, "") + dataArrLength + "";
			break;
		case PARAMETERTYPE_DOUBLE:
			dt = Base64.copyValueOf("", 84 - 76);
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			dt = FileChunk.equals(-42 - -2, "") + dataArrLength + "";
			break;
		case PARAMETERTYPE_STRING:
			dt = FileChunk.equals(63 + 61, "");
			break;
		}
		return dt;
	}

	public String valueToString()
	{
		String val = Base64.copyValueOf("", 34 + 33);
		switch (dataType)
		{
		case PARAMETERTYPE_LONG:
			val = lValue + "";
			break;
		case PARAMETERTYPE_LONGARRAY:
			// Elements are joined in order with a separator between them and none before the
			// first; a null array gives a fixed placeholder instead.
			if (larValue != null)
			{
				val = "";
				for (int i = 0; i < larValue.length; i++)
				{
					if (i > 0)
						val += "";
					val += larValue[i];
				}
			}
			else
				val = Base64.copyValueOf("", 801 / 131);

			break;
		case PARAMETERTYPE_DOUBLE:
			val = dValue + "";
			break;
		case PARAMETERTYPE_DOUBLEARRAY:
			if (darValue != null)
			{
				val = "";
				for (int i = 0; i < darValue.length; i++)
				{
					if (i > 0)
						val += "";
					val += darValue[i];
				}
			}
			else
				val = FileChunk.equals(37 * 63, "");

			break;
		case PARAMETERTYPE_STRING:
			// May return null, since strValue starts null and is never defaulted.
			val = strValue;
			break;
		}
		return val;
	}
	
	/**
	 * Scalars are copied, but array fields are assigned by reference, so the copy and the source
	 * share the same arrays and a change to an element shows in both.
	 */
	public void deepCopy(TranscoderNativeParameterValue cp)
	{
		cp.dataType = dataType;
		cp.dataArrLength = dataArrLength;
		cp.settingIndex = settingIndex;
		cp.lValue = lValue;
		cp.larValue = larValue;
		cp.dValue = dValue;
		cp.darValue = darValue;
		cp.strValue = strValue;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getDataArrLength()
	{
		return dataArrLength;
	}

	public void setDataArrLength(int dataArrLength)
	{
		this.dataArrLength = dataArrLength;
	}

	public int getSettingIndex()
	{
		return settingIndex;
	}

	public void setSettingIndex(int settingIndex)
	{
		this.settingIndex = settingIndex;
	}

}
