/*
 * SOAP endpoint bound to the Service contract. It sends each request to the inherited executor
 * under the command name changeLocale.
 */
package com.zalneria.command.support;

import com.zalneria.command.CommandExecutor;
import com.zalneria.command.support.ext.ChangeLocaleRequest;
import com.zalneria.command.support.ext.ChangeLocaleResponse;

import javax.jws.WebService;

@WebService(endpointInterface = "com.zalneria.command.support.Service")
public class ServiceImpl extends CommandExecutor implements Service {

	public ChangeLocaleResponse changeLocale(ChangeLocaleRequest request) {
		// The cast throws ClassCastException if process returns anything other than a
		// ChangeLocaleResponse.
		return (ChangeLocaleResponse) process("changeLocale",request);
	}

}
