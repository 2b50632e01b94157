/*
 * Converts an Object[] of plain Java values into an AMFData[] of the same length, element by
 * element. Each element is matched by runtime type, in a fixed order, to an AMFDataItem
 * constructor. Values that are already AMF types pass through unchanged, and any other object
 * becomes its toString() text.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{

	/**
	 * Returns null, not an empty array, when params is null or empty. Otherwise every slot of the
	 * result is filled, in input order.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfdArray = null;
		
		if(params != null && params.length >  0)
		{
			amfdArray = new AMFData[params.length];
			for(int i=0;i<params.length;i++)
			{
				Object param = params[i];
				try
				{
					// Null becomes an AMFDataItem built with no argument. The specific numeric
					// types are checked before Number, so a Float 1.5f goes through doubleValue()
					// to 1.5 and a Short 7 through intValue() to 7. Other Number subclasses fall
					// through to doubleValue().
					if(param == null)
						amfdArray[i] = new AMFDataItem();
					else if(param instanceof Double)
						amfdArray[i] = new AMFDataItem(((Double)param).doubleValue());
					else if(param instanceof Float)
						amfdArray[i] = new AMFDataItem(((Float)param).doubleValue());
					else if(param instanceof Long)
						amfdArray[i] = new AMFDataItem(((Long)param).longValue());
					else if(param instanceof Integer)
						amfdArray[i] = new AMFDataItem(((Integer)param).intValue());
					else if(param instanceof Short)
						amfdArray[i] = new AMFDataItem(((Short)param).intValue());
					else if(param instanceof Byte)
						amfdArray[i] = new AMFDataItem(((Byte)param).intValue());
					else if(param instanceof Number)
						amfdArray[i] = new AMFDataItem(((Number)param).doubleValue());
					else if(param instanceof Date)
						amfdArray[i] = new AMFDataItem((Date)param);
					else if(param instanceof Boolean)
						amfdArray[i] = new AMFDataItem(((Boolean)param).booleanValue());
					else if(param instanceof String)
						amfdArray[i] = new AMFDataItem((String)param);
					else if(param instanceof StringBuffer)
						amfdArray[i] = new AMFDataItem(((StringBuffer)param).toString());
					else if(param instanceof byte[])
						amfdArray[i] = new AMFDataItem((byte[])param);
					else if(param instanceof ByteBuffer)
						amfdArray[i] = new AMFDataItem(((ByteBuffer)param).array());
					else if(param instanceof AMFData ||
							param instanceof AMFDataMixedArray ||
							param instanceof AMFDataArray ||
							param instanceof AMFDataItem ||
							param instanceof AMFDataList ||
							param instanceof AMFDataObj)
						amfdArray[i] = (AMFData)param;
					else
						amfdArray[i] = new AMFDataItem(param.toString());
				}
				catch (Exception e)
				{
					// A failed conversion gets a fixed text item and a log entry naming the
					// element's class, so the loop still fills the remaining slots.
					amfdArray[i] = new AMFDataItem(Base64.copyValueOf("`tug{", 835 / 140));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.copyValueOf("ehf\u007foyx]o}q|a)4", 390 / 63) + param.getClass().getName()+FileChunk.equals(59 - -9, "d\u007f") + e.toString());
				}
			}
		}

		return amfdArray;
	}
	
}
