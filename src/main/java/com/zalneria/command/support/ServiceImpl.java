package com.zalneria.command.support;

import com.zalneria.command.CommandExecutor;
import com.zalneria.command.support.ext.ChangeLocaleRequest;
import com.zalneria.command.support.ext.ChangeLocaleResponse;

/**
 * The cast assumes process answers the "changeLocale" command with a ChangeLocaleResponse;
 * anything else throws ClassCastException.
 */
public class ServiceImpl extends CommandExecutor implements Service {

	public ChangeLocaleResponse changeLocale(ChangeLocaleRequest request) {
		return (ChangeLocaleResponse) process("changeLocale",request);
	}

}
