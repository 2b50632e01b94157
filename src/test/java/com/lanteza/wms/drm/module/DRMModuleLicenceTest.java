/*
 * Tests that each of the three key-server module constructors throws while no licence is loaded.
 */
package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.ezdrm.ModuleDRMEZDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;

public class DRMModuleLicenceTest
{
	/** Without a licence loaded, no key-server module can be made. */
	@Test
	public void modulesRefuseWithoutLicence()
	{
		try
		{
			new ModuleDRMBuyDRM();
			// fail throws an AssertionError, which is an Error, so the catch of Exception below
			// does not swallow it, and a constructor that succeeds fails the test.
			fail("buydrm module made without a licence");
		}
		catch (Exception e)
		{
		}
		try
		{
			new ModuleDRMEZDRM();
			fail("ezdrm module made without a licence");
		}
		catch (Exception e)
		{
		}
		try
		{
			new ModuleDRMVerimatrix();
			fail("verimatrix module made without a licence");
		}
		catch (Exception e)
		{
		}
	}
}
