/*
 * Chooses the MBeanServer the connector exposes. For two recognized platform values it first tries
 * a platform-specific lookup, either a JNDI name or a reflective static call. If that yields null,
 * or the platform is anything else, it falls back to an existing MBeanServer or the JVM platform
 * server. Lookup failures are logged and turned into null, so the fallback always runs.
 */
package com.zalneria.jmx;

import com.zalneria.common.ReflectUtils;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.MBeanServer;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MBeanServerFactory {
	
	private static final Log logger = LogFactory.getLog(MBeanServerFactory.class);
	
	private static final String WeblogicRuntimeMBeanServerJNDIName = "java:comp/env/jmx/runtime"; 
	
	public static MBeanServer findMBeanServer(Settings setting) {
		String platform = setting.getServerPlatform();
		// The comparison is case-sensitive, and a null platform goes straight to the fallback.
		if ("weblogic".equals(platform)) {
			MBeanServer server = findJndiWeblogicMBeanServer();
			if (server != null) return server;
		}
		else if ("resin".equals(platform)) {
			MBeanServer server = findResinMBeanServer();
			if (server != null) return server;
		}
		
		return findExistsMBeanServer();

	}
	
	public static MBeanServer findJndiWeblogicMBeanServer() {
		try {
			Context context = new InitialContext();
			return (MBeanServer)context.lookup(WeblogicRuntimeMBeanServerJNDIName);
		}
		catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("can not find Weblogic MBeanServer in jndi!", e);
			}
		}
		return null;
	}
	
	public static MBeanServer findResinMBeanServer() {
		try {
			String methodName = "com.caucho.jmx.Jmx.getContextMBeanServer()";
			return (MBeanServer)ReflectUtils.invokeMethod(null, methodName);
		}
		catch(Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error("can not find Resin MBeanServer! ", e);
			}
		}
		
		return null;
	}
	
	public static MBeanServer findExistsMBeanServer() {
		// A null agent id matches every registered server; when there are none, the JDK platform
		// MBeanServer is returned and is created on its first request.
		List servers = javax.management.MBeanServerFactory.findMBeanServer(null);
		if (servers != null && servers.size() > 0) {
			if (servers.size() > 1 && logger.isWarnEnabled()) {
				logger.warn("Found more than one MBeanServer instance. " +
						"Returning first from list.");
			}

			return (MBeanServer)servers.get(0);
		}
		
		return ManagementFactory.getPlatformMBeanServer();

	}
	
}
