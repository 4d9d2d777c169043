/*
 * Calls a method declared on the target's own runtime class by name and parameter types, bypassing
 * access checks; a null target or any failure, which is printed, gives null.
 */
package com.cc.mtjp.util;

import java.lang.reflect.Method;

public class ReflexUtil {
	@SuppressWarnings({ "unchecked", "static-access" })
	public static Object invokeMethod(Object target, String methodName,
			Class[] partypes, Object[] arguments) {
		if (target == null)
			return null;
		Class clazz = target.getClass();
		Method method;
		try {
			method = clazz.getDeclaredMethod(methodName, partypes);
			method.setAccessible(true);
			if (method == null)
				return null;
			return method.invoke(target, arguments);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		

	}
}
