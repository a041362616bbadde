package com.zalneria.common;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}

	/**
	 * True when the text holds at least one character that is not white space.
	 */
	public static boolean hasText(String text) {
		return text != null && text.trim().length() > 0;
	}

	/**
	 * Like String.valueOf, but arrays and maps show their elements: [a, b] and {k=v}.
	 */
	public static String toString(Object object) {
		if (object == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		if (object.getClass().isArray()) {
			sb.append('[');
			int length = Array.getLength(object);
			for (int i = 0; i < length; i++) {
				sb.append(i > 0 ? ", " : "").append(toString(Array.get(object, i)));
			}
			return sb.append(']').toString();
		}
		if (object instanceof Map) {
			sb.append('{');
			for (Iterator iter = ((Map) object).entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				sb.append(toString(entry.getKey())).append('=').append(toString(entry.getValue()));
				sb.append(iter.hasNext() ? ", " : "");
			}
			return sb.append('}').toString();
		}
		return object.toString();
	}

	/**
	 * Splits the text at each separator and trims every part.
	 */
	public static String[] toArray(String text, char separator) {
		String[] parts = text.split(Pattern.quote(String.valueOf(separator)), -1);
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	public static String capitalFirstLetter(String text) {
		if (isEmpty(text)) {
			return text;
		}
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

}
