/*
 * Registers module classes with an application instance's ModuleFunctions table by reflection, and
 * splits extension prefixes off stream names. addModuleToApp creates one instance of a concrete
 * class. It binds the class's instance methods to that instance and its static methods to no
 * target. addComponentModuleToApp files a class's client functions under a component name. Both
 * methods log exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Loads the modules that an application's config names: each public method of a module that takes
 * (IClient, RequestFunction, AMFDataList) becomes a function that clients can call by its name; the module's
 * event handlers (the special functions) are registered as such.
 */
public class ModuleUtils
{
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass)
	{
		Object module = null;
		try
		{
			Class<?> clazz = Class.forName(moduleClass);
			// For an abstract class module stays null, so only static methods can be registered
			// and null is returned.
			if (!Modifier.isAbstract(clazz.getModifiers()))
				module = clazz.newInstance();
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			for (Method method : clazz.getMethods())
			{
				// getMethods includes the public methods inherited from Object; those are never
				// registered.
				if (method.getDeclaringClass() == Object.class)
					continue;
				String name = method.getName();
				Object target = Modifier.isStatic(method.getModifiers()) ? null : module;
				// An instance method with no instance to run on is skipped.
				if (target == null && !Modifier.isStatic(method.getModifiers()))
					continue;
				ModuleFunction function = new ModuleFunction(clazz, method, name, target);
				// Special names are checked first and register whatever their parameters; any
				// other method must have the client signature or it is ignored.
				if (modFunctions.isSpecial(name))
					modFunctions.addSpecial(name, function);
				else if (isClientFunction(method))
					modFunctions.add(name, function);
			}
			WMSLoggerFactory.getLogger(ModuleUtils.class).info("ModuleUtils.addModuleToApp[" + appInstance.getContextStr() + "]: " + moduleName + " (" + moduleClass + ")");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addModuleToApp[" + moduleName + "]: " + moduleClass + ": " + e.toString());
		}
		return module;
	}

	/**
	 * A module that lives in a component: its class is named for the component and its client functions are the component's.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClass)
	{
		try
		{
			Class<?> clazz = Class.forName(moduleClass);
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			modFunctions.addComponentClass(componentName, moduleClass);
			for (Method method : clazz.getMethods())
			{
				// No instance is created and special names are not looked at; every
				// client-signature method, static or not, gets a null target.
				if (isClientFunction(method))
					modFunctions.addComponentFunction(componentName, method.getName(), new ModuleFunction(clazz, method, method.getName(), null));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addComponentModuleToApp[" + componentName + "/" + moduleName + "]: " + moduleClass + ": " + e.toString());
		}
	}

	private static boolean isClientFunction(Method method)
	{
		Class<?>[] types = method.getParameterTypes();
		// Parameter types must match exactly, so a method declared with a subclass of one of these
		// types does not count.
		return types.length == 3 && types[0] == IClient.class && types[1] == RequestFunction.class && types[2] == AMFDataList.class;
	}

	/**
	 * Splits a stream name of the form "ext:name" into {name, ext}; a name without a prefix gets the default extension.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		String name = streamName;
		String ext = defaultExt;
		if (streamName != null)
		{
			int pos = streamName.indexOf(':');
			// The prefix must be 1 to 15 characters without '/'. "mp4:a.mp4" gives {"a.mp4",
			// "mp4"}, while ":x", "a/b:c" and null keep the whole name and defaultExt.
			if (pos > 0 && pos < 16 && streamName.substring(0, pos).indexOf('/') < 0)
			{
				ext = streamName.substring(0, pos);
				name = streamName.substring(pos + 1);
			}
		}
		return new String[] {name, ext};
	}
}
