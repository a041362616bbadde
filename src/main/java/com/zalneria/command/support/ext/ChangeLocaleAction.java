/*
 * Turns the request's locale text into a Locale through ServletUtils.parseLocale with a null
 * fallback, and applies it only when that gives a value. The response carries just a status code,
 * not the chosen locale.
 */
package com.zalneria.command.support.ext;

import com.zalneria.command.ActionSupport;
import com.zalneria.common.ServletUtils;
import com.zalneria.common.StringUtils;

import java.util.Locale;

/**
 * "changeLocale" 命令：解析请求中的 locale 并设置到当前线程、session 和 cookie
 */
public class ChangeLocaleAction extends ActionSupport<ChangeLocaleRequest, ChangeLocaleResponse> {

    public ChangeLocaleResponse execute(ChangeLocaleRequest request) {
        ChangeLocaleResponse response = new ChangeLocaleResponse();
        String text = request.getLocale();
        // An empty or unparsable locale, such as "-US", changes nothing.
        Locale locale = StringUtils.hasText(text) ? ServletUtils.parseLocale(text, null) : null;
        if (locale == null) {
            return setInvalidRequestToResponse(response);
        }
        // Reached only after a successful parse, so a rejected request leaves the locale
        // unchanged.
        ServletUtils.setLocale(locale);
        return setSuccessToResponse(response);
    }
}
