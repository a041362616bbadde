/*
 * Runs commands. process finds or builds the CommandConfig for a name and wraps it, with the
 * request, in a fresh ActionInvocation. It publishes that invocation as the thread's current one
 * and drives the interceptor chain down to the action. Configs come from setCommands, from
 * setActions, or lazily from an action bean found by naming convention. afterPropertiesSet gives
 * the executor-wide interceptors to the configs registered before it runs.
 */
package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.support.spring.ConventionRuntimeBeanLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.InitializingBean;

/**
 * 命令执行引擎,能够将命令转化为一次Intercept-处理流程,通过配置完成自动的代理逻辑处理
 */
public class CommandExecutor implements InitializingBean {
    private final Map<String, CommandConfig> commands =
            new ConcurrentHashMap<String, CommandConfig>();
    private final Collection<Interceptor> interceptors =
            new ArrayList<Interceptor>();
    private final ConventionRuntimeBeanLocator actionBeanLocator = 
            new ConventionRuntimeBeanLocator();

    /**
     * 处理一个命令。查找到这个command对应的 Action,有就执行,没有就报RuntimeException
     * @param command 需要执行的命令
     * @param request 命令对应的请求参数
     * @param <T> 返回结果的类型
     * @return 执行结果,结果结构在 Response 里
     */
    @SuppressWarnings("unchecked")
    public <T extends Response> T process(String command, Request request) {
        // Saving the thread's current invocation lets a process call made from inside another
        // action restore the outer invocation in finally, instead of clearing it.
        ActionInvocation previous = ActionInvocation.get();
        try {
            CommandConfig config = findCommandConfig(command);

            ActionInvocation invocation = new ActionInvocation();
            invocation.setCommand(command);
            invocation.setConfig(config);
            invocation.setAction(config.getAction());
            invocation.setRequest(request);
            // A fresh iterator on each call makes every invocation walk the whole interceptor
            // chain from its start.
            invocation.setInterceptors(config.getInterceptors().iterator());
            invocation.setThreadLocal();
            invocation.invoke();

            // The cast is unchecked; a response of another type fails with ClassCastException only
            // where the caller assigns it.
            return (T) invocation.getResponse();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            ActionInvocation.restoreThreadLocal(previous);
        }
    }

    protected CommandConfig findCommandConfig(String command) {
        CommandConfig config = commands.get(command);

        if (null == config) {
            // Commands missing from the map are built on demand from a bean located by naming
            // convention, then cached; a thread that waited here takes the one already cached.
            synchronized (commands) {
                config = commands.get(command);
                if (null != config) {
                    return config;
                }
                Action action = (Action) actionBeanLocator.getBean(command);
                if (null != action) {
                    config = new CommandConfig();
                    config.setCommand(command);
                    config.setAction(action);
                    // A lazily built config receives the executor's interceptor collection itself;
                    // the config's afterPropertiesSet then filters it for this command.
                    config.setInterceptors(interceptors);
                    config.afterPropertiesSet();
                    commands.put(command, config);
                    return config;
                }
            }
            throw new RuntimeException(new StringBuilder("command [")
                    .append(command).append("] is not found!").toString());
        }

        return config;
    }

    public void setConventionActionNameFormat(String actionNameFormat) {
        actionBeanLocator.setBeanNameFormat(actionNameFormat);
    }

    public Map<String, CommandConfig> getCommands() {
        return commands;
    }

    /**
     * This setter and setInterceptors add to the existing final collections rather than replacing
     * them.
     */
    public void setCommands(Map<String, CommandConfig> commands) {
        this.commands.putAll(commands);
    }

    public void setInterceptors(Collection<Interceptor> interceptors) {
        this.interceptors.addAll(interceptors);
    }

    public void setActions(Map<String, Action> actions) {
        for (Map.Entry<String, Action> entry : actions.entrySet()) {
            String command = entry.getKey();
            Action action = entry.getValue();
            CommandConfig config = new CommandConfig();
            config.setCommand(command);
            config.setAction(action);
            // These configs start with an empty interceptor list, so the executor's interceptors
            // reach them only through afterPropertiesSet below.
            config.afterPropertiesSet();
            commands.put(command, config);
        }
    }

    /**
     * Offers each executor interceptor in turn to every registered config. Each config therefore
     * ends up with its own interceptors followed by the accepted executor ones, in executor order.
     * Configs created later by findCommandConfig are not visited here.
     */
    public void afterPropertiesSet() {
        if (interceptors.isEmpty()) {
            return;
        }
        for (Interceptor interceptor : interceptors) {
            for (Map.Entry<String, CommandConfig> entry : commands.entrySet()) {
                CommandConfig config = entry.getValue();
                config.addInterceptor(interceptor);
            }
        }
    }
}
