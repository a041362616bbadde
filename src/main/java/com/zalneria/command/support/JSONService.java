/*
 * Contract for a single operation that changes the locale from a JSON parameter string.
 */
package com.zalneria.command.support;

public interface JSONService {
	public String changeLocale(String jsonParams);
}
