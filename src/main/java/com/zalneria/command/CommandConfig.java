/*
 * Holds one command's name, action, request and response classes, and interceptor list.
 * afterPropertiesSet trims the interceptors to those that accept the command. When either message
 * class is unset, it fills both by reflection from the action's generic type arguments.
 * CommandExecutor builds these objects and reads them on every call, so this setup must run before
 * a config is used.
 */
package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.ReflectUtils;
import com.zalneria.common.StringUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 命令配置部分抽象，每个命令都需要一个配置，可以在配置里为命令添加专属的多个拦截器，
 * 最重要的是，该配置对象会用于命令处理的整个流程。
 */
public class CommandConfig implements InitializingBean {
    private static final Log logger = LogFactory.getLog(CommandConfig.class);

    private String command;
    private Action action;
    private Class<? extends Request> requestClass;
    private Class<? extends Response> responseClass;
    private Collection<Interceptor> interceptors = new ArrayList<Interceptor>();

    /**
     * Neither a missing command name nor a failed type detection stops initialisation; both are
     * only logged, and the affected fields keep their previous values.
     */
    public void afterPropertiesSet() {
        if (StringUtils.notEmpty(command)) {
            filterCommand();
        } else {
            if (logger.isWarnEnabled()) {
                logger.warn("command name required!");
            }
        }

        if (null == requestClass || null == responseClass) {
            try {
                detectMessageType();
            } catch (Exception e) {
                if (logger.isErrorEnabled()) {
                    String msg = String.format(
                            "auto detect message type error, action type = %s", action.getClass());
                    logger.error(msg, e);
                }
            }
        }
    }

    /**
     * Keeps every interceptor that is not a CommandFilterInterceptor, plus those whose
     * applyInterceptor(command) returns true, in their original order. The result goes into a new
     * list, so a collection passed in through setInterceptors is not modified. When the list is
     * empty, the original reference stays.
     */
    private void filterCommand() {
        if (interceptors.isEmpty()) {
            return;
        }
        Collection<Interceptor> filteredInterceptors = new ArrayList<Interceptor>();
        for (Interceptor interceptor : interceptors) {
            boolean isApply = true;
            if (interceptor instanceof CommandFilterInterceptor) {
                isApply = ((CommandFilterInterceptor)interceptor).applyInterceptor(command);
            }
            if (isApply) {
                filteredInterceptors.add(interceptor);
                if (logger.isTraceEnabled()) {
                    logger.trace(interceptor + "] will intercept: command["
                            + command + "] with " + action);
                }
            }
        }
        this.interceptors = filteredInterceptors;
    }

    @SuppressWarnings("unchecked")
    private void detectMessageType() {
        Class actionClass = ReflectUtils.getTargetClass(action);
        // Walks up from the action's class, checking its generic interfaces and then its generic
        // superclass at each level, until Object is reached or a match is found.
        search: while (actionClass != Object.class) {
            // Only interfaces declared directly on the current class are examined, not the
            // interfaces they extend.
            Type[] types = actionClass.getGenericInterfaces();
            for (Type type : types) {
                if (type instanceof ParameterizedType && detect((ParameterizedType)type)) {
                    break search;
                }
            }
            Type type = actionClass.getGenericSuperclass();
            // E.g. for FooAction extends ActionSupport<FooRequest, FooResponse>: FooAction has no
            // generic interfaces, and its generic superclass is that parameterized type, so detect
            // sets both classes here and the loop ends.
            if (type instanceof ParameterizedType && detect((ParameterizedType) type)) {
                break;
            } else if (type instanceof Class) {
                // A plain superclass, as in BarAction extends FooAction, moves the search up one
                // level to FooAction.
                actionClass = (Class)type;
            } else {
                // Reached when the superclass is parameterized with arguments that are not
                // classes, such as type variables; the search goes on with the raw superclass.
                actionClass = actionClass.getSuperclass();
            }
        }
        if ((null == requestClass || null == responseClass)
                && logger.isWarnEnabled()) {
            String msg = String.format("Detect message type failed, action %s",
                    action.getClass());
            logger.warn(msg);
        }
    }

    /**
     * Accepts only a parameterization with exactly two arguments that are both concrete classes.
     * The first becomes the request type and the second the response type, and the two fields are
     * set together or not at all. The casts are unchecked, so nothing verifies that the classes
     * extend Request or Response.
     */
    private boolean detect(ParameterizedType genericType) {
        if (null != genericType) {
            Type[] argTypes = genericType.getActualTypeArguments();
            if (argTypes.length == 2) {
                Type requestType = argTypes[0];
                Type responseType = argTypes[1];
                if (requestType instanceof Class && responseType instanceof Class) {
                    this.requestClass = (Class<? extends Request>)requestType;
                    this.responseClass = (Class<? extends Response>)responseType;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the same acceptance test as filterCommand, with whatever command name is set at the
     * time of the call, and appends an accepted interceptor after those already present.
     */
    public void addInterceptor(Interceptor interceptor) {
        boolean isApply = true;
        if (interceptor instanceof CommandFilterInterceptor) {
            isApply = ((CommandFilterInterceptor)interceptor).applyInterceptor(command);
        }
        if (isApply) {
            interceptors.add(interceptor);
            if (logger.isTraceEnabled()) {
                logger.trace(interceptor + "] will intercept: command["
                        + command + "] with " + action);
            }
        }
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public Class<? extends Request> getRequestClass() {
        return requestClass;
    }

    public void setRequestClass(Class<? extends Request> requestClass) {
        this.requestClass = requestClass;
    }

    public Class<? extends Response> getResponseClass() {
        return responseClass;
    }

    public void setResponseClass(Class<? extends Response> responseClass) {
        this.responseClass = responseClass;
    }

    public Collection<Interceptor> getInterceptors() {
        return interceptors;
    }

    public void setInterceptors(Collection<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }
}
