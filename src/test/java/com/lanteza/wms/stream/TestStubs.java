/*
 * stub turns any interface into a reflective proxy that answers by method name from a flat list of
 * name-value pairs, reading deferred values at call time. startVHost writes a VHost config holding
 * one empty VHost element, makes an empty directory per named application under apps, and
 * initialises a VHost from those folders.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: stand-ins for the server's interfaces (vhost, application instance, …) that the stream tests run against,
 * and a real virtual host started from a config made in a temporary folder.
 */
public class TestStubs
{
	/** a virtual host started from the folder's conf/ (an empty VHost.xml), with the given application folders in apps/ */
	public static VHost startVHost(TemporaryFolder tmp, String name, String... applications) throws IOException
	{
		File home = tmp.newFolder("apps");
		for (String application : applications)
			new File(home, application).mkdir();
		File conf = tmp.newFolder("conf");
		FileWriter out = new FileWriter(new File(conf, VHost.CONFIG_FILE));
		out.write("<Root><VHost></VHost></Root>");
		out.close();
		VHost vhost = new VHost(name);
		// The apps folder becomes the application home, where each named application already has
		// its directory, and init then reads the config written to conf.
		vhost.setLocation(home.getPath(), conf.getPath(), 0);
		vhost.init(conf.getPath());
		return vhost;
	}

	/** an interface whose named methods answer the given values (an Object[] holds a value set later) and all others their type's default */
	public static <T> T stub(Class<T> type, final Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				// answers is read in pairs, name then value, and the first pair whose name matches
				// wins. Matching is by name only, so all overloads of a method share one answer.
				for (int i = 0; i < answers.length; i += 2)
				{
					// A value that is an Object[] is unwrapped to its first element on every call,
					// not when the proxy is built. This lets callers create a proxy first and fill
					// in the value once the objects it depends on exist.
					if (method.getName().equals(answers[i]))
						return answers[i + 1] instanceof Object[] ? ((Object[])answers[i + 1])[0] : answers[i + 1];
				}
				// Only boolean, int, long and double get a zero value; every other return type,
				// including the remaining primitives, gets null.
				Class<?> returnType = method.getReturnType();
				if (returnType == boolean.class)
					return Boolean.FALSE;
				if (returnType == int.class)
					return Integer.valueOf(0);
				if (returnType == long.class)
					return Long.valueOf(0);
				if (returnType == double.class)
					return Double.valueOf(0);
				return null;
			}
		}));
	}
}
