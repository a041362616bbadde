package com.zalneria.command;

/**
 * 针对 Request, Action 处理流程的一个拦截器,用于在处理流程中灵活的通过AOP织入多个处理逻辑同时又不影响自存功能逻辑的实现
 */
public interface Interceptor {

    /**
     * 每个 Interceptor 都可以有自己的实现,然后在请求处理的每个阶段执行对应的逻辑
     * @param invocation 包含了所有请求处理流程中,主线程的上下文数据,
     *  <p> 这其中有一个 {@link CommandConfig} 标识了对应的 command 这样就可以通过command和{@link com.zalneria.command.vo.Request}来实现细粒度的权限控制</p>
     *  <p>可以在流程中继续扩展 invocation 携带的数据</p>
     * @throws Throwable 如果拦截器的处理中出现错误**可以抛出**,最终会由顶层的代理调用者统一处理,参见 {@link CommandExecutor#process(String, com.zalneria.command.vo.Request)} 的方式
     */
    void intercept(ActionInvocation invocation) throws Throwable;
}
