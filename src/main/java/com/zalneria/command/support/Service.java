/*
 * JAX-WS contract for the locale change. The WebResult annotation names the response element
 * result.
 */
package com.zalneria.command.support;

import com.zalneria.command.support.ext.ChangeLocaleRequest;
import com.zalneria.command.support.ext.ChangeLocaleResponse;

import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface Service {
	
	@WebResult(name="result")
	public ChangeLocaleResponse changeLocale(ChangeLocaleRequest request);
	
}
