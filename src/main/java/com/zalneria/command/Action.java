package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;

/**
 * Action即一个动作,一个完整的处理业务流程实现
 * @param <IN> 处理时候命令的传入参数的类型,需要继承自Request
 * @param <OUT> 处理时候命令的传出标准数据的类型, 需要继承自Response
 */
public interface Action<IN extends Request, OUT extends Response> {
    /**
     * 执行一个Request指定的命令操作
     * @param request 当前请求的参数, 承载于 Request
     * @return 会返回一个处理结果, 一般是约定俗成的 Response, 其中应该有约定的返回码
     * @throws Exception 业务流程处理系统异常也会抛出
     */
    OUT execute(IN request) throws Exception;
}
