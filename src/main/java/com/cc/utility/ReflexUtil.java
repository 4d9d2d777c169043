/*
 * Calls a method by name through reflection, even a non-public one, but only if it is declared on
 * the object's own runtime class; returns its result, or null on a null object or any failure.
 */
package com.cc.utility;

import java.lang.reflect.Method;

public class ReflexUtil
{

	public static Object invokeMethod(Object o, String methodName, Class<?>[] parameterTypes, Object[] args)
	{
		Class<?> clz = null;
		Object ret = null;
		if (o == null)
		{
			return null;

		} else
		{
			clz = o.getClass();
			Method method;
			try
			{
				method = clz.getDeclaredMethod(methodName, parameterTypes);
				method.setAccessible(true);
				if (method == null)
				{

				} else
					ret = method.invoke(o, args);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}
}
