package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Action一次处理调用的所有上下文，同一线程中，从开始到结束的整个处理过程的上下文数据的收集点，
 * 封装了调用过程中所有该流程中必须，和有用的所有数据对象。
 * 同时提供了用户自定义数据的存取操作
 */
public class ActionInvocation {
    /**
     * Holds the invocation being processed on this thread, so interceptors and actions can reach
     * it through get() without it being passed to them.
     */
    private final static ThreadLocal<ActionInvocation> threadContext =
            new ThreadLocal<ActionInvocation>();
    private String command;
    private Action action;
    private Request request;
    private Response response;
    private CommandConfig config;

    /**
     * TreeMap keeps attributes sorted by key and rejects a null key with NullPointerException.
     */
    private Map<String, Object> attributes = new TreeMap<String, Object>();
    /**
     * One iterator is shared by the whole chain. Each invoke() call advances it, so every
     * interceptor runs at most once per invocation.
     */
    private Iterator<Interceptor> interceptors;

    /**
     * 执行 ActionInvocation，会先通过 interceptors 流程，
     * 执行全部拦截器先各自的拦截逻辑后，最后才执行 Action 本身的逻辑
     * @throws Throwable 如果拦截器的拦截,执行, Action中的业务逻辑出现异常
     * 都会导致抛出异常, 由最顶层的调用逻辑来处理异常流程
     */
    public void invoke() throws Throwable {
        // Each interceptor must call invocation.invoke() itself to pass control down the chain. If
        // one returns without calling it, the action never runs and the response stays whatever
        // setResponse left.
        if (interceptors.hasNext()) {
            // 如果有下一层拦截器,则继续调用
            Interceptor interceptor = interceptors.next();
            interceptor.intercept(this);
        } else {
            // 没有下一层,则说明到最底层,走真正的Action执行方法
            invokeAction();
        }
    }

    /**
     * 执行 Action 核心逻辑
     * @throws Exception 如果执行异常,会直接抛出
     */
    private void invokeAction() throws Exception {
        // This overwrites any response an interceptor set earlier in the chain.
        this.response = action.execute(request);
    }

    /**
     * 获得当前线程正在处理的 ActionInvocation
     * @return 如果不在处理某个 ActionInvocation，则返回 null
     */
    public static ActionInvocation get() {
        return threadContext.get();
    }

    /**
     * CommandExecutor calls this before invoke(), so get() already returns this invocation while
     * the chain runs.
     */
    void setThreadLocal() {
        threadContext.set(this);
    }

    /**
     * CommandExecutor calls this when a command ends, to put back the invocation it interrupted,
     * or none.
     */
    static void restoreThreadLocal(ActionInvocation previous) {
        if (previous == null) {
            threadContext.remove();
        } else {
            threadContext.set(previous);
        }
    }

    /**
     * 设置一个扩展属性，供拦截器或 Action 使用
     * @param key 扩展属性的名称
     * @param value 扩展属性的值
     */
    public void setAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * 获得一个针对当前 ActionInvocation 的扩展属性
     * @param key 需要取得的扩展属性的 key
     * @return 对应的值
     */
    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * 获得执行中的请求参数对象
     * @return 对应本次请求的 Request 对象
     */
    public Request getRequest() {
        return request;
    }

    void setRequest(Request request) {
        this.request = request;
    }

    /**
     * 获得执行以后的返回的标准对象, 该方法应该在拦截器完成以后调用否则一会为 null
     * @return 返回一个约定好结构的Response或者其子类,该方法应该在拦截器完成以后调用否则一会为 null
     */
    public Response getResponse() {
        return response;
    }

    public void setResponse(Response response) {
        this.response = response;
    }

    /**
     * 获得后续的拦截器迭代器
     * @return 后续的拦截器迭代器
     */
    public Iterator<Interceptor> getInterceptors() {
        return interceptors;
    }

    void setInterceptors(Iterator<Interceptor> interceptors) {
        this.interceptors = interceptors;
    }

    void setCommand(String command) {
        this.command = command;
    }

    void setAction(Action action) {
        this.action = action;
    }

    /**
     * 获得本次需要执行的命令所对应的 Action 实例
     * @return 返回此次处理的命令对应的 Action 实例
     */
    public Action getAction() {
        return action;
    }

    /**
     * 获得本次执行的命令的名字
     * @return 返回本次执行的命令
     */
    public String getCommand() {
        return command;
    }

    /**
     * 获得本次呼叫执行请求所对应的一个配置对象
     * @return 获得本次呼叫的配置信息对象
     */
    public CommandConfig getConfig() {
        return config;
    }

    void setConfig(CommandConfig config) {
        this.config = config;
    }
}
