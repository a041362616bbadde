package com.zalneria.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.aop.support.AopUtils;

/**
 * 反射辅助方法；失败时抛出非受检异常
 */
public abstract class ReflectUtils {

	private static final Map<String, Class> primitiveClasses = new HashMap<String, Class>();

	static {
		Class[] primitives = { boolean.class, byte.class, char.class, short.class, int.class,
				long.class, float.class, double.class, void.class };
		for (Class primitive : primitives) {
			primitiveClasses.put(primitive.getName(), primitive);
		}
	}

	/**
	 * The user class behind a Spring AOP proxy or a CGLIB subclass, else the object's own class.
	 */
	public static Class getTargetClass(Object object) {
		return AopUtils.getTargetClass(object);
	}

	public static <T> T newInstance(Class<? extends T> clazz) {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("can not create instance of " + clazz, e);
		}
	}

	/**
	 * Invokes a method named in the form "pkg.Class.method()"; a null target calls a static method.
	 */
	public static Object invokeMethod(Object target, String methodName) {
		try {
			return findMethod(methodName).invoke(target);
		} catch (Exception e) {
			throw new RuntimeException("invoke method [" + methodName + "] error", e);
		}
	}

	public static Constructor[] findConstructors(Class clazz) {
		return clazz.getConstructors();
	}

	/**
	 * Accepts primitive names such as "int" and array names such as "[Ljava.lang.String;".
	 */
	public static Class findClass(String className) {
		Class primitive = primitiveClasses.get(className);
		if (primitive != null) {
			return primitive;
		}
		try {
			return Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("class [" + className + "] not found", e);
		}
	}

	/**
	 * A null array of names gives an empty array of classes.
	 */
	public static Class[] findClass(String[] classNames) {
		if (classNames == null) {
			return new Class[0];
		}
		Class[] classes = new Class[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			classes[i] = findClass(classNames[i]);
		}
		return classes;
	}

	public static Method findMethod(Class clazz, String methodName, Class... parameterTypes) {
		try {
			return clazz.getMethod(methodName, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("method [" + clazz.getName() + "." + methodName + "] not found", e);
		}
	}

	/**
	 * "pkg.Class.method" finds the first public method of that name; "pkg.Class.method(int,
	 * java.lang.String)" and "pkg.Class.method()" find the one with exactly those parameters.
	 */
	public static Method findMethod(String fullMethodName) {
		int paren = fullMethodName.indexOf('(');
		String name = paren < 0 ? fullMethodName : fullMethodName.substring(0, paren);
		int dot = name.lastIndexOf('.');
		Class clazz = findClass(name.substring(0, dot));
		String methodName = name.substring(dot + 1);
		if (paren >= 0) {
			String params = fullMethodName.substring(paren + 1, fullMethodName.lastIndexOf(')'));
			String[] paramNames = StringUtils.hasText(params) ? StringUtils.toArray(params, ',') : null;
			return findMethod(clazz, methodName, findClass(paramNames));
		}
		for (Method method : clazz.getMethods()) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		throw new RuntimeException("method [" + fullMethodName + "] not found");
	}

	public static Class findImplementedInterface(Class clazz, Class interfaceClass) {
		return findImplementedInterface(clazz, interfaceClass.getName());
	}

	/**
	 * Searches the class, its superclasses and all their interfaces; null when none matches.
	 */
	public static Class findImplementedInterface(Class clazz, String interfaceName) {
		for (Class current = clazz; current != null; current = current.getSuperclass()) {
			for (Class implemented : current.getInterfaces()) {
				if (implemented.getName().equals(interfaceName)) {
					return implemented;
				}
				Class found = findImplementedInterface(implemented, interfaceName);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The getter's return type, or the setter's parameter type when there is no getter.
	 */
	public static Class getAttributeType(Method getter, Method setter) {
		if (getter != null) {
			return getter.getReturnType();
		}
		return setter.getParameterTypes()[0];
	}

	public static Class findArrayElementType(Class arrayClass) {
		return arrayClass.getComponentType();
	}

}
