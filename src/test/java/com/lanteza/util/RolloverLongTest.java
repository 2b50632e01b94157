/*
 * Tests that RolloverLong extends a wrapping 16- or 32-bit counter into a running long, both
 * forward across a wrap and back before it.
 */
package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void countsAcrossRolloverBothWays()
	{
		RolloverLong seq = new RolloverLong(16);
		seq.set(65530);
		// 3 after 65530 counts as a wrap: 65536 + 3 = 65539. 65534 then goes back before the wrap,
		// and 10 wraps again to 65546.
		seq.set(3);
		assertEquals(65539, seq.get());
		seq.set(65534);
		assertEquals(65534, seq.get());
		seq.set(10);
		assertEquals(65546, seq.get());

		RolloverLong ts = new RolloverLong(32);
		ts.setAbs(0x1FFFFFFF0L);
		ts.set(0x10);
		assertEquals(0x200000010L, ts.get());
	}
}
