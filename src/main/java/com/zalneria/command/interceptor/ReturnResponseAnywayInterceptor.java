/*
 * Interceptor that makes sure the caller always gets a response. Any throwable from the rest of
 * the chain, or a chain that finishes without a response, becomes a response carrying the system
 * error code. In every case a missing message is then filled from the response code. Exceptions
 * are logged and not rethrown, so nothing escapes intercept through the chain.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.ActionSupport;
import com.zalneria.command.Interceptor;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ReflectUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ReturnResponseAnywayInterceptor.java<br/>
 * 
 * 总是返回response的拦截器
 * 
 * 
 */
public class ReturnResponseAnywayInterceptor implements Interceptor {

	private static final Log logger = LogFactory
			.getLog(ReturnResponseAnywayInterceptor.class);

	public void intercept(ActionInvocation invocation) {
		try {
			invocation.invoke();
			if (invocation.getResponse() == null) {
				// A chain that ends without a response is treated as a failure, so the catch below
				// creates a response and marks it as a system error.
				throw new RuntimeException("action processed without response!");
			}
		} catch (Throwable t) {
			catchException(invocation, t);
		} finally {
			// Runs after catchException as well, so a system-error response also gets its message.
			internationalizeMessage(invocation);
		}
	}

	/**
	 * 处理异常
	 * 
	 * @param invocation
	 * @param t
	 */
	protected void catchException(ActionInvocation invocation, Throwable t) {
		if (logger.isErrorEnabled()) {
			logger.error("process action error!", t);
		}
		// An existing response is kept, but its code is overwritten with the system error code,
		// whatever the command had set.
		Response response = invocation.getResponse();
		if (response == null) {
			Class<? extends Response> responseClass = invocation.getConfig()
					.getResponseClass();
			response = ReflectUtils.newInstance(responseClass);
			invocation.setResponse(response);
		}
		// 置系统错误代码到响应
		ActionSupport.setSystemErrorToResponse(response);
	}

	/**
	 * 将错误信息国际化
	 * 
	 * @param invocation
	 */
	protected void internationalizeMessage(ActionInvocation invocation) {
		try {
			Response response = invocation.getResponse();
			// Only a null message is filled, so a message set by the command or an earlier
			// interceptor is kept.
			if (response != null && response.getMsg() == null) {
				response.setMsg(ActionSupport.getMessage(response.getCode()));
			}
		} catch (Exception e) {
		}
	}

}
