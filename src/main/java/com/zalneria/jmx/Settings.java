/*
 * Reads JMX server settings, looking each key up first in a properties file and then in system
 * properties, with defaults and range checks for ports. The file is loaded once, in the
 * constructor, from the path in the com.sun.management.config.file system property. If that
 * property is unset or the load fails, jmx.properties is tried; if both fail, prop stays null and
 * only system properties are consulted.
 */
package com.zalneria.jmx;

import com.zalneria.common.ResourceUtils;
import com.zalneria.common.StringUtils;
import com.zalneria.common.TypeConverter;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Settings {
	
	private static final Log logger = LogFactory.getLog(Settings.class);
	
	public static final String SERVER_PLATFORM = "jmx.server.platform";
	
	public static final String SERVER_PROTOCOL = "jmx.server.serviceURL.protocol";
	
	public static final String SERVER_HOST = "jmx.server.serviceURL.host";
	
	public static final String SERVER_PORT = "jmx.server.serviceURL.port";
	
	public static final String SERVER_URLPATH = "jmx.server.serviceURL.urlPath";
	
	public static final String SERVER_NAMINGPORT = "jmx.server.serviceURL.namingPort";
	
	public static final String SERVER_HTTP_PORT = "jmx.server.http.port";
	
	public static final String REMOTE_SSL = "jmx.remote.ssl";
	
	public static final String REMOTE_AUTHENTICATE = "jmx.remote.authenticate";
	
	public static final String REMOTE_ACCESSFILE = "jmx.remote.x.access.file";
	
	public static final String REMOTE_PASSWORDFILE = "jmx.remote.x.password.file";
	
	/**
	 * Null when no properties file could be loaded.
	 */
	private Properties prop;
	
	public Settings() {
		loadProperties();
	}

	public String getServerPlatform() {
		return getProperty(SERVER_PLATFORM);
	}
	
	public String getServerProtocol() {
		String protocol = getProperty(SERVER_PROTOCOL);
		if (StringUtils.hasText(protocol)) { return protocol; }
		// Used when the property is missing or blank.
		return "jmxmp";
	}
	
	public String getServerHost() {
		String serverHost = getProperty(SERVER_HOST);
		if (!StringUtils.hasText(serverHost)) {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException ignore) {
				return "localhost";
			}
		}
		return serverHost;
	}
	
	public int getServerPort() {
		int serverPort = TypeConverter.toInt(getProperty(SERVER_PORT), -1);
		// A missing value arrives as -1, so it and anything outside 0..65535 become 8842, while 0
		// is kept; for example "70000" gives 8842.
		if ((serverPort > 65535) || (serverPort < 0)) {
			serverPort = 8842;
		}
		return serverPort;
	}
	
	public String getServerUrlPath() {
		String urlPath = getProperty(SERVER_URLPATH);
		if (StringUtils.hasText(urlPath)) { return urlPath; }
		return "";
	}
	
	public int getServerNamingPort() {
		int namingPort = TypeConverter.toInt(getProperty(SERVER_NAMINGPORT), -1);
		// Same rule with a default of 8843; this is the registry port for the rmi protocol.
		if ((namingPort > 65535) || (namingPort < 0)) {
			namingPort = 8843;
		}
		return namingPort;
	}
	
	public int getHttpPort() {
		int httpPort = TypeConverter.toInt(getProperty(SERVER_HTTP_PORT), -1);
		// Missing or out-of-range values become 0, which addAdapters reads as no HTML adaptor.
		if ((httpPort > 65535) || (httpPort < 0)) {
			httpPort = 0;
		}
		return httpPort;
	}
	
	public boolean isRemoteSSL() {
		return TypeConverter.toBoolean(getProperty(REMOTE_SSL), false);
	}
	
	public boolean isRemoteAuthenticate() {
		return TypeConverter.toBoolean(getProperty(REMOTE_AUTHENTICATE), false);
	}
	
	public String getRemoteAccessFile() {
		return getProperty(REMOTE_ACCESSFILE);
	}
	
	public String getRemotePasswordFile() {
		return getProperty(REMOTE_PASSWORDFILE);
	}
	
	/**
	 * A file value wins over a system property, and null is returned only when both are absent; an
	 * empty file value is returned without falling back.
	 */
	public String getProperty(String propertyName) {
		String result = null;
		if (prop != null) {
			result = prop.getProperty(propertyName);
		}
		if (result == null) {
			result = System.getProperty(propertyName);
		}
		return result;
	}
	
	public Properties getProperties() {
		return prop;
	}
	
	private void loadProperties() {
		String configFileName = System.getProperty("com.sun.management.config.file");
		
		if (StringUtils.hasText(configFileName)) {
			try {
				prop = ResourceUtils.getResourceAsProperties(configFileName);
				// Returning here skips the jmx.properties fallback.
				return;
			}
			catch(Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error(new StringBuilder(configFileName)
						.append(" not found!").toString(), e);
				}
			}
		}
		else {
			if (logger.isDebugEnabled()) {
				logger.debug("System Property [com.sun.management.config.file] not configed");
			}
		}
		
		// Reached when the system property is unset or its file failed to load.
		configFileName = "jmx.properties";
		
		try {
			prop = ResourceUtils.getResourceAsProperties(configFileName);
		}
		catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(new StringBuilder(configFileName)
					.append(" not found!").toString());
			}
		}
	}

}
