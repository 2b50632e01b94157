package com.lanteza.wms.stream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Test helper: stand-ins for the server's interfaces (vhost, application instance, …) that the stream tests run against.
 */
public class TestStubs
{
	/** an interface whose named methods answer the given values (an Object[] holds a value set later) and all others their type's default */
	public static <T> T stub(Class<T> type, final Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (int i = 0; i < answers.length; i += 2)
				{
					if (method.getName().equals(answers[i]))
						return answers[i + 1] instanceof Object[] ? ((Object[])answers[i + 1])[0] : answers[i + 1];
				}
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
