/*
 * Binds an HTTP session to the current thread for calls that arrive without one, finding it by the
 * session id carried in the request, and writes the bound session's id back into the response. It
 * also acts as a session listener, keeping a map of live sessions by id: entries are added on
 * creation and removed on destruction. The lookup finds sessions only if the class is registered
 * with the container as a listener. Resin sessions are checked for validity and have their access
 * time updated; other sessions always count as valid.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.Interceptor;
import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ServletUtils;
import com.zalneria.common.StringUtils;
import com.zalneria.common.web.ResinUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SessionInterceptor.java<br/>
 * 
 * 
 */
public class SessionInterceptor implements Interceptor, HttpSessionListener {

	private static final Log logger = LogFactory
			.getLog(SessionInterceptor.class);

	/**
	 * Static so that the instance registered as a listener and the instance in the interceptor
	 * chain share one map.
	 */
	protected static Map<String, HttpSession> sessionMap = new ConcurrentHashMap<String, HttpSession>();

	public void intercept(ActionInvocation invocation) throws Throwable {
		before(invocation);
		try {
			invocation.invoke();
		} finally {
			// Runs even when the command throws, so the session id is still written to any
			// response that exists.
			after(invocation);
		}
	}

	protected void before(ActionInvocation invocation) throws Throwable {
		HttpSession session = ServletUtils.getSession(false);
		// The request's session id is used only when no session is already bound to the thread.
		if (session == null) {
			Request request = invocation.getRequest();
			// 从request中获取session id
			String sessionId = request != null ? request.getSessionId() : null;
			if (StringUtils.notEmpty(sessionId)) {
				session = sessionMap.get(sessionId);
				if (session != null) {
					// Binding it here lets later interceptors and the command reach the session
					// through ServletUtils on this thread.
					ServletUtils.setSession(session);
					if (logger.isTraceEnabled()) {
						logger.trace(String.format(
								"bind session to threadlocal, session = %s",
								session));
					}
				}
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("request sessionId is empty!");
				}
			}

		}
		// Covers both a session that was already bound and one that was just found by id.
		if (session != null) {
			if (isValid(session)) {
				updateAccessTime(session);
			} else {
				// An invalid session is unbound, so the command runs as if no session existed.
				ServletUtils.setSession(null);
			}
		}
	}

	protected void after(ActionInvocation invocation) throws Throwable {
		Response response = invocation.getResponse();
		HttpSession session = ServletUtils.getSession(false);

		if (response != null && session != null) {
			// This uses the session bound when the command ends, which may be one the command
			// created rather than the one named in the request.
			response.setSessionId(session.getId());
		}
	}

	/**
	 * 更新最后访问时间
	 * 
	 * @param session
	 */
	private void updateAccessTime(HttpSession session) {
		if (ResinUtils.isResin(session)) {
			ResinUtils.updateAccessTime(session);
		}
	}

	private boolean isValid(HttpSession session) {
		if (ResinUtils.isResin(session)) {
			return ResinUtils.isValid(session);
		}
		return true;
	}

	public void sessionCreated(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		synchronized (sessionMap) {
			// A session created with an id already in the map replaces the earlier entry.
			sessionMap.put(session.getId(),
					session);
		}
	}

	public void sessionDestroyed(HttpSessionEvent event) {
		HttpSession session = event.getSession();
		synchronized (sessionMap) {
			sessionMap.remove(session.getId());
		}
	}

}
