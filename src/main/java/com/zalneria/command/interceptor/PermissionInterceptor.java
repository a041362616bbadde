/*
 * Filter that lets the command run only when the subclass's hasPermission check passes. Otherwise
 * the command is skipped, and the existing response, or a new one of the configured class created
 * by reflection, is marked as lacking privileges. Unlike the authority filter, the check receives
 * the invocation, so the decision can depend on the command or request.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.ActionSupport;
import com.zalneria.command.CommandFilterInterceptor;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ReflectUtils;

/**
 * PermissionInterceptor.java<br/>
 * 权限拦截器<br/>
 * 
 */
public abstract class PermissionInterceptor extends CommandFilterInterceptor {

	@Override
	protected void doIntercept(ActionInvocation invocation) throws Throwable {
		if (hasPermission(invocation)) {
			invocation.invoke();
		} else {
			Response response = invocation.getResponse();
			if (response == null) {
				Class<? extends Response> responseClass = invocation
						.getConfig().getResponseClass();
				response = ReflectUtils.newInstance(responseClass);
				invocation.setResponse(response);
			}
			ActionSupport.setInsufficientPrivilegesToResponse(response);
		}
	}

	/**
	 * Called before the command runs, so the invocation's response may still be null here.
	 */
	protected abstract boolean hasPermission(ActionInvocation invocation);
}
