/*
 * Opens named resources, first from the class path and then from the file system, and can load
 * them as Properties. The caller owns the stream from getResourceAsStream, but
 * getResourceAsProperties closes the stream it opened in every outcome.
 */
package com.zalneria.common;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class ResourceUtils {

	/**
	 * Looks the name up on the class path, then as a file.
	 * @throws NullPointerException 两处都找不到时
	 */
	public static InputStream getResourceAsStream(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The context loader can be null, and then this class's own loader is used instead.
		InputStream in = (loader != null ? loader : ResourceUtils.class.getClassLoader())
				.getResourceAsStream(name);
		if (in != null) {
			return in;
		}
		File file = new File(name);
		if (file.isFile()) {
			try {
				return new FileInputStream(file);
			} catch (IOException e) {
				throw new RuntimeException("can not read " + name, e);
			}
		}
		throw new NullPointerException("resource [" + name + "] not found");
	}

	public static Properties getResourceAsProperties(String name) {
		InputStream in = getResourceAsStream(name);
		try {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException e) {
			throw new RuntimeException("can not read " + name, e);
		} finally {
			// In finally so the stream is closed whether loading succeeds or throws.
			closeResource(in);
		}
	}

	/**
	 * Closes quietly; null is ignored.
	 */
	public static void closeResource(Closeable resource) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (IOException e) {
		}
	}

}
