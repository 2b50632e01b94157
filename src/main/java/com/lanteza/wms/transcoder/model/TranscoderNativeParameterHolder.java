/*
 * Extends a parameter value with descriptive names and a native type, and serves as the template
 * from which concrete values are built. toParamValue(String) copies the base fields into a new
 * object, then parses trimmed text according to dataType. The result is marked
 * PARAMETERTYPE_UNKNOWN when parsing fails or an array exceeds the holder's dataArrLength.
 * toParamValue(boolean) instead builds a bare value carrying only the setting index and,
 * optionally, the type and length.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;
	
	public TranscoderNativeParameterHolder()
	{
		super();
	}
	
	/**
	 * Copies the base fields through the parent first, then the four descriptive strings; array
	 * fields are shared as in the parent.
	 */
	public void deepCopy(TranscoderNativeParameterHolder cp)
	{
		super.deepCopy(cp);
		cp.variableName = variableName;
		cp.groupName = groupName;
		cp.description = description;
		cp.nativeType = nativeType;
	}
	
	/**
	 * Text starting with the prefix has its first two characters dropped and the rest read as base
	 * 16, so the prefix followed by ff gives 255; anything else is read as decimal. Bad digits
	 * throw NumberFormatException, which the callers catch for each value.
	 */
	public long parseLongValue(String value) throws Exception
	{
		if (value.startsWith(Base64.copyValueOf("", 58 + 21)))
			return Long.parseLong(value.substring(2), 16);
		else
			return Long.parseLong(value);
	}

	public TranscoderNativeParameterValue toParamValue(String value)
	{
		// declared as the base type so only the base value fields are copied
		TranscoderNativeParameterValue v = new TranscoderNativeParameterHolder();
		deepCopy(v);
		v.settingIndex = settingIndex;
		v.dataType = dataType;
		v.dataArrLength = dataArrLength;

		// Trimming throws on a null value. PARAMETERTYPE_STRING and PARAMETERTYPE_UNKNOWN have no
		// case, so the copy is returned with the holder's own values and the text is ignored.
		value = value.trim();
		switch (dataType)
		{
			// A failed parse keeps the copied lValue but sets the type to unknown, which is how a
			// caller can tell the text was rejected.
			case PARAMETERTYPE_LONG:
				v.dataArrLength = 0;
				try
				{
					v.lValue = parseLongValue(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", -66 - 24) + groupName + "" + variableName + Base64.copyValueOf("", 58 - 59) + value);
					v.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
				
			case PARAMETERTYPE_LONGARRAY:
				{
					// Some characters are stripped and the rest is split into pieces. Blank pieces
					// are skipped, and unparsable ones are logged and dropped while the others
					// still count.
					String lArrVal = value.replace("", "");
					String[] lArrValArr = lArrVal.split("");
					
					List<Long> lArr = new ArrayList<Long>();
					for (int a = 0; a < lArrValArr.length; a++)
					{
						String arrVal = lArrValArr[a];
						arrVal = arrVal.trim();
						if (arrVal.length() > 0)
						{
							try
							{
								long arrValLong = parseLongValue(arrVal);
								lArr.add(new Long(arrValLong));
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.equals(-9 - -27, "") + groupName + "" + variableName + FileChunk.equals(-48 + 116, "") + lArrVal);
							}
						}
					}
					
					// dataArrLength here is the holder's capacity. With a capacity of 4, three
					// numbers give a three-element array and a length of 3, while five numbers
					// mark the value unknown. No numbers at all leaves the copied array and length
					// in place.
					if (lArr.size() > dataArrLength)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.equals(59 * 15, "") + groupName + "" + variableName + FileChunk.equals(45 - -46, "") + lArr.size() + FileChunk.equals(115 - 90, "") + dataArrLength);
						v.dataType = PARAMETERTYPE_UNKNOWN;
					}
					else if (lArr.size() > 0)
					{
						int l = lArr.size();
						v.dataArrLength = l;
						v.larValue = new long[l];
						for (int i = 0; i < l; i++)
							v.larValue[i] = lArr.get(i).longValue();
					}
				}
				break;
				
			// Same handling as the long case, using Double.parseDouble and dValue.
			case PARAMETERTYPE_DOUBLE:
				v.dataArrLength = 0;
				try
				{
					v.dValue = Double.parseDouble(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.copyValueOf("", 1182 / 200) + groupName + "" + variableName + Base64.copyValueOf("", 61 - 5) + value);
					v.dataType = PARAMETERTYPE_UNKNOWN;
				}
				break;
				
			// Mirrors the long array case, including the capacity check against dataArrLength.
			case PARAMETERTYPE_DOUBLEARRAY:
				{
					String dArrVal = value.replace("", "");
					String[] dArrValArr = dArrVal.split("");
					
					List<Double> dArr = new ArrayList<Double>();					
					for (int a = 0; a < dArrValArr.length; a++)
					{
						String arrVal = dArrValArr[a];
						arrVal = arrVal.trim();
						if (arrVal.length() > 0)
						{
							try
							{
								double arrValDouble = Double.parseDouble(arrVal);
								dArr.add(new Double(arrValDouble));
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.equals(-17 - 48, "") + groupName + "" + variableName + Base64.copyValueOf("", 450 / 88) + dArrVal);							
							}
						}
					}
					
					if (dArr.size() > dataArrLength)
					{
						WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.equals(237 / 52, "") + groupName + "" + variableName + FileChunk.equals(7 * 7, "") + dArr.size() + Base64.copyValueOf("", 106 - 97) + dataArrLength);
						v.dataType = PARAMETERTYPE_UNKNOWN;
					}
					else if (dArr.size() > 0)
					{
						int l = dArr.size();
						v.dataArrLength = l;
						v.darValue = new double[l];
						for (int i = 0; i < l; i++)
							v.darValue[i] = dArr.get(i).doubleValue();
					}
				}
				break;
		}
		
		return v;
	}
	
	/**
	 * Builds a plain value, not a holder, with no numbers or string copied; passing true also
	 * leaves dataType unknown and dataArrLength 0.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean removeDataInfo)
	{
		TranscoderNativeParameterValue v = new TranscoderNativeParameterValue();
		v.settingIndex = settingIndex;
		if (!removeDataInfo)
		{
			v.dataType = dataType;
			v.dataArrLength = dataArrLength;			
		}
		return v;
	}
	
	public String getVariableName()
	{
		return variableName;
	}
	
	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getNativeType()
	{
		return nativeType;
	}
	
	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
