/*
 * Base class for actions that adds static helpers: message lookup through the Spring
 * ApplicationContext from SpringObjectFactory, and setters that stamp a CommandResponseCodes value
 * onto a response. Each getMessage overload fetches the context first. When the context is null it
 * returns a fallback instead of resolving, so the helpers still return a string outside a running
 * Spring container.
 */
package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ServletUtils;
import com.zalneria.common.support.spring.SpringObjectFactory;

import java.util.Locale;

import org.springframework.context.ApplicationContext;

/**
 * 作为命令实现类的一个约定标准,提供国际化消息和设置响应码的辅助方法
 * @param <IN> 处理时候命令的传入参数的类型,需要继承自Request
 * @param <OUT> 处理时候命令的传出标准数据的类型, 需要继承自Response
 */
public abstract class ActionSupport<IN extends Request, OUT extends Response>
        implements Action<IN, OUT>, CommandResponseCodes {
    public static ApplicationContext getSpringAppContext() {
        return SpringObjectFactory.getAppContext();
    }

    /**
     * Passes Locale.ENGLISH to ServletUtils.getLocale; every getMessage overload without a locale
     * argument uses this result.
     */
    public static Locale getLocale() {
        return ServletUtils.getLocale(Locale.ENGLISH);
    }

    /**
     * Uses the code's decimal text as the message key, with no arguments; e.g. SYSTEM_ERROR (1)
     * looks up key "1".
     */
    public static String getMessage(int code) {
        return getMessage(String.valueOf(code), new Object[0]);
    }

    public static String getMessage(String key, Object ... args) {
        ApplicationContext appContext = getSpringAppContext();
        if (appContext != null) {
            // Spring's lookup without a default message throws NoSuchMessageException when the key
            // has no message for the locale.
            return appContext.getMessage(key, args, getLocale());
        }

        return key;
    }

    public static String getMessage(String key, Object[] args, String defaultMessage) {
        ApplicationContext appContext = getSpringAppContext();
        if (appContext != null) {
            return appContext.getMessage(key, args, defaultMessage, getLocale());
        }

        return key;
    }

    public static String getMessage(String key, Object[] args, Locale locale) {
        ApplicationContext appContext = getSpringAppContext();
        if (appContext != null) {
            return  appContext.getMessage(key, args, locale);
        }

        return key;
    }

    public static String getMessage(String key, Object[] args, String defaultMessage, Locale locale) {
        ApplicationContext appContext = getSpringAppContext();
        if (appContext != null) {
            return appContext.getMessage(key, args, defaultMessage, locale);
        }

        return defaultMessage;
    }

    /**
     * Sets the code on the given object and returns that same object typed as the caller's
     * subtype, so an action can write return setSuccessToResponse(new FooResponse()). The setters
     * below follow the same pattern, each with its own code.
     */
    public static <T extends Response> T setSuccessToResponse(T response) {
        response.setCode(SUCCESS);
        return response;
    }

    public static <T extends Response> T setNeedLoginToResponse(T response) {
        response.setCode(NEED_LOGIN);
        return response;
    }

    public static <T extends Response> T setInvalidRequestToResponse(T response) {
        response.setCode(INVALID_REQUEST);
        return response;
    }

    public static <T extends Response> T setSystemErrorToResponse(T response) {
        response.setCode(SYSTEM_ERROR);
        return response;
    }

    public static <T extends Response> T setServiceUnaccessableToResponse(T response) {
        response.setCode(SERVICE_UNACCESSABLE);
        return response;
    }

    public static <T extends Response> T setInsufficientPrivilegesToResponse(T response) {
        response.setCode(INSUFFICIENT_PRIVILEGES);
        return response;
    }

    public static <T extends Response> T setSessionExpiredToResponse(T response) {
        response.setCode(SESSION_EXPIRED);
        return response;
    }
}
