package com.zalneria.common;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 字符串、数字、布尔、字符（含基本类型及其包装类型）与日期之间的类型转换
 */
public abstract class TypeConverter {

	/**
	 * Tried in this order; the last is the form of Date.toString().
	 */
	private static final String[] datePatterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd", "EEE MMM dd HH:mm:ss zzz yyyy" };

	private static final Map<Class, Class> wrappers = new HashMap<Class, Class>();

	static {
		wrappers.put(boolean.class, Boolean.class);
		wrappers.put(byte.class, Byte.class);
		wrappers.put(char.class, Character.class);
		wrappers.put(short.class, Short.class);
		wrappers.put(int.class, Integer.class);
		wrappers.put(long.class, Long.class);
		wrappers.put(float.class, Float.class);
		wrappers.put(double.class, Double.class);
	}

	/**
	 * Like tryConvert, but gives null where the value can not be converted.
	 */
	public static Object convert(Object value, Class type) {
		try {
			return tryConvert(value, type);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Converts value to type, a primitive type giving its wrapper; null stays null.
	 * @throws IllegalArgumentException 无法转换时
	 */
	public static Object tryConvert(Object value, Class type) {
		if (value == null) {
			return null;
		}
		Class target = type.isPrimitive() ? wrappers.get(type) : type;
		if (target.isInstance(value)) {
			return value;
		}
		if (target == String.class) {
			return toString(value);
		}
		if (Number.class.isAssignableFrom(target)) {
			return toNumber(toBigDecimal(value), target);
		}
		if (target == Boolean.class) {
			Boolean parsed = value instanceof String ? parseBoolean((String) value) : null;
			return parsed != null ? parsed : toBigDecimal(value).signum() != 0;
		}
		if (target == Character.class) {
			String text = toString(value);
			if (value instanceof String && text.length() == 1) {
				return text.charAt(0);
			}
			return (char) toBigDecimal(value).intValue();
		}
		if (target.isAssignableFrom(Date.class)) {
			Date date = toDate(value);
			if (date != null) {
				return date;
			}
		}
		throw new IllegalArgumentException(String.format("can not convert [%s] to %s", value, type));
	}

	/**
	 * A Date as it is, a number as milliseconds, or text in one of the date patterns; null when
	 * the value is none of these.
	 */
	public static Date toDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		if (text.matches("-?\\d+")) {
			return new Date(Long.parseLong(text));
		}
		for (String pattern : datePatterns) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(text);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public static int toInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long toLong(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	/**
	 * "true" or "false" in any case; any other text, null included, gives the default.
	 */
	public static boolean toBoolean(String text, boolean defaultValue) {
		Boolean parsed = text == null ? null : parseBoolean(text.trim());
		return parsed != null ? parsed : defaultValue;
	}

	/**
	 * "true" or "false" in any case; null for any other text.
	 */
	private static Boolean parseBoolean(String text) {
		if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
			return Boolean.valueOf(text);
		}
		return null;
	}

	public static String toString(Object value) {
		return value == null ? null : value.toString();
	}

	private static BigDecimal toBigDecimal(Object value) {
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Character) {
			return BigDecimal.valueOf((Character) value);
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		// Numbers and text alike go through their text, so "12" and 12L both give 12.
		return new BigDecimal(value.toString().trim());
	}

	private static Number toNumber(BigDecimal number, Class target) {
		if (target == Integer.class) {
			return number.intValue();
		} else if (target == Long.class) {
			return number.longValue();
		} else if (target == Double.class) {
			return number.doubleValue();
		} else if (target == Float.class) {
			return number.floatValue();
		} else if (target == Short.class) {
			return number.shortValue();
		} else if (target == Byte.class) {
			return number.byteValue();
		} else if (target == BigInteger.class) {
			return number.toBigInteger();
		} else if (target.isAssignableFrom(BigDecimal.class)) {
			return number;
		}
		throw new IllegalArgumentException("unsupported number type " + target);
	}

}
