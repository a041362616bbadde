/*
 * Recognises Resin sessions by walking the session's class chain for the Resin class name. It
 * calls isValid and setAccessTime by looking them up reflectively on the runtime class, and any
 * lookup or call failure becomes a RuntimeException naming the method.
 */
package com.zalneria.common.web;

import com.zalneria.common.ReflectUtils;

import javax.servlet.http.HttpSession;

/**
 * Resin session support, reached by reflection so that no Resin jar is needed.
 */
public abstract class ResinUtils {

	private static final String RESIN_SESSION_CLASS = "com.caucho.server.session.SessionImpl";

	public static boolean isResin(HttpSession session) {
		// A null session skips the loop and answers false, and subclasses of the Resin class also
		// count.
		for (Class clazz = session == null ? null : session.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
			if (RESIN_SESSION_CLASS.equals(clazz.getName())) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValid(HttpSession session) {
		return (Boolean) invoke(session, "isValid", new Class[0]);
	}

	public static void updateAccessTime(HttpSession session) {
		invoke(session, "setAccessTime", new Class[] { long.class }, System.currentTimeMillis());
	}

	private static Object invoke(HttpSession session, String methodName, Class[] parameterTypes, Object... args) {
		try {
			return ReflectUtils.findMethod(session.getClass(), methodName, parameterTypes).invoke(session, args);
		} catch (Exception e) {
			throw new RuntimeException("invoke Resin session method [" + methodName + "] error", e);
		}
	}

}
