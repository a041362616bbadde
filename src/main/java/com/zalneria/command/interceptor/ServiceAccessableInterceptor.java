/*
 * Filter that lets the command run only when the subclass reports the service as accessible.
 * Otherwise the command is skipped, and the existing response, or a new instance of the configured
 * response class, is marked as service-unaccessible.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.ActionSupport;
import com.zalneria.command.CommandFilterInterceptor;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ReflectUtils;

/**
 * ServiceAccessableInterceptor.java<br/>
 * 
 * 服务可访问性拦截器<br/>
 * 
 * 需要重写isServiceAccessable方法实现
 * 
 * 
 */
public abstract class ServiceAccessableInterceptor extends
		CommandFilterInterceptor {

	@Override
	protected void doIntercept(ActionInvocation invocation) throws Throwable {
		if (isServiceAccessable()) {
			invocation.invoke();
		} else {
			Response response = invocation.getResponse();
			if (response == null) {
				Class<? extends Response> responseClass = invocation
						.getConfig().getResponseClass();
				response = ReflectUtils.newInstance(responseClass);
				invocation.setResponse(response);
			}
			ActionSupport.setServiceUnaccessableToResponse(response);
		}
	}

	/**
	 * Takes no invocation, so the decision cannot depend on which command is being run.
	 */
	protected abstract boolean isServiceAccessable();

}
