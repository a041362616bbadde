/*
 * Implements the JSON locale operation by passing the raw string to the inherited executor.
 */
package com.zalneria.command.support;

import com.zalneria.command.JSONCommandExecutor;

public class JSONServiceImpl extends JSONCommandExecutor implements JSONService {

	public String changeLocale(String jsonParams) {
		return process("changeLocale",jsonParams);
	}

}
