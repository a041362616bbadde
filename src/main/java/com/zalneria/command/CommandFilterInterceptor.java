/*
 * Base class whose intercept passes straight to the subclass's doIntercept. The exclusion set is
 * read only through applyInterceptor, so skipping a command is up to the caller and intercept
 * itself never checks the command name.
 */
package com.zalneria.command;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * 可以按命令过滤的拦截器。CommandExecutor 会把全局拦截器加到每个命令上，
 * 所以这里的规则是排除：excludeCommands 中的命令不经过此拦截器，其余命令（包括 null）都经过。
 */
public abstract class CommandFilterInterceptor implements Interceptor {

    private final Set<String> excludeCommands = new HashSet<String>();

    public void intercept(ActionInvocation invocation) throws Throwable {
        doIntercept(invocation);
    }

    /**
     * 拦截器自身的逻辑，需要继续处理时调用 invocation.invoke()
     */
    protected abstract void doIntercept(ActionInvocation invocation) throws Throwable;

    /**
     * CommandConfig 用它决定此拦截器是否作用于该命令
     * @param command 命令名称
     * @return 命令不在排除列表中时返回 true
     */
    public boolean applyInterceptor(String command) {
        return !excludeCommands.contains(command);
    }

    public void setExcludeCommands(Collection<String> excludeCommands) {
        // Calls add to the one set rather than replacing it, and a null collection throws.
        this.excludeCommands.addAll(excludeCommands);
    }
}
