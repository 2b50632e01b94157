/*
 * Holds user-data values set by the parser: payload type and string, a name, and hinf bytes keyed
 * by data type.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

public class QTAtomudta extends QTAtom
{
	private int paytType = 0;
	private String paytStr = null;
	private String name = null;
	private Map<String, byte[]> hinfData = new HashMap<String, byte[]>();

	public QTAtomudta(QTAtom qtAtom)
	{
		super(qtAtom);
	}

	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}

	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void addHinfData(String dataType, byte[] data)
	{
		// Adding again under the same dataType replaces the earlier bytes.
		hinfData.put(dataType, data);
	}
}
