/*
 * Video packetizer base whose constructor only sets the inherited baseType value.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	
	public RTPPacketizerVideoBase()
	{
		super.baseType = Base64.copyValueOf(":$*",24 + 84);
	}

}
