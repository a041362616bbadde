package com.zalneria.common.support.spring.context;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Spring's ResourceBundleMessageSource with its bundles open to callers such as SpringTextProvider.
 */
public class ResourceBundleMessageSource extends org.springframework.context.support.ResourceBundleMessageSource {

	@Override
	public ResourceBundle getResourceBundle(String basename, Locale locale) {
		return super.getResourceBundle(basename, locale);
	}

	/**
	 * The bundle of the first basename; null when no basename is set.
	 */
	public ResourceBundle getResourceBundle(Locale locale) {
		Iterator<String> basenames = getBasenameSet().iterator();
		return basenames.hasNext() ? getResourceBundle(basenames.next(), locale) : null;
	}

}
