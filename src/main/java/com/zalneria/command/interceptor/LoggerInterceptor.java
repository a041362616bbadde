/*
 * Wraps each command with info-level log lines on entry and exit, recording the command, the HTTP
 * session id, the remote address and the request or response. The logger name can be set through
 * setLoggerCatalog. When info logging is off, the command runs with nothing logged.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.CommandFilterInterceptor;
import com.zalneria.common.ServletUtils;

import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LoggerInterceptor.java<br/>
 * 
 * 
 */
public class LoggerInterceptor extends CommandFilterInterceptor {

	/**
	 * Default logger name is this class's name.
	 */
	private String loggerCatalog = LoggerInterceptor.class.getName();

	private Log logger;

	private static final String beforeLogTemplate = "command executing...\n"
			+ "\t\tcommand = %s, \thttp session id = %s,\tremote ip = %s\n"
			+ "\t\trequest = %s";

	private static final String afterLogTemplate = "command executed\n"
			+ "\t\tcommand = %s, \thttp session id = %s,\tremote ip = %s\n"
			+ "\t\tresponse = %s";

	@Override
	protected void doIntercept(ActionInvocation invocation) throws Throwable {
		if (getLogger().isInfoEnabled()) {
			HttpSession httpSession = null;
			// The remote address is read once and used in both log lines.
			String remoteAddr = ServletUtils.getRemoteAddr();
			// 记录入口
			httpSession = ServletUtils.getSession(false);
			getLogger().info(
					String.format(beforeLogTemplate, invocation.getCommand(),
							(httpSession != null ? httpSession.getId() : "null"),
							remoteAddr, String.valueOf(invocation.getRequest())));

			// If the command throws, the exception passes through and no exit line is logged.
			invocation.invoke();

			// 记录出口
			httpSession = ServletUtils.getSession(false);
			getLogger().info(
					String.format(afterLogTemplate, invocation.getCommand(),
							(httpSession != null ? httpSession.getId() : "null"),
							remoteAddr, String.valueOf(invocation.getResponse())));
		} else {
			invocation.invoke();
		}
	}

	/**
	 * Creates the logger on first use from the current catalog; setLoggerCatalog replaces it at
	 * once.
	 */
	private Log getLogger() {
		if (logger != null) {
			return logger;
		}
		synchronized (this) {
			logger = LogFactory.getLog(loggerCatalog);
		}
		return logger;
	}

	public void setLoggerCatalog(String loggerCatalog) {
		this.loggerCatalog = loggerCatalog;
		this.logger = LogFactory.getLog(loggerCatalog);
	}
}
