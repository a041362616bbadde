/*
 * Wraps the base process for JSON text. The request JSON is parsed into the command's configured
 * request class, the action runs through the inherited process, and the response object is
 * serialized back. Any Exception along the way is logged and replaced by a fixed error reply, so
 * an Exception never reaches the caller.
 */
package com.zalneria.command;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.support.json.JSON;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSON字符串的处理模式的引擎,前置和后置需要处理将JSON和Java对象的转化问题
 */
public class JSONCommandExecutor extends CommandExecutor {
    private static final Log logger = LogFactory.getLog(JSONCommandExecutor.class);

    /**
     * 通过基类的processor模式执行一个命令,前置和后置需要处理将JSON和Java对象的转化问题
     * <p>协议是约定一个命令 + JSON 格式的 Request结构 返回一个JSON 格式的 Response 结构</p>
     * @param command 需要执行的命令
     * @param json 命令参数的JSON字符串
     * @return 处理结果,JSON字符串,会自动转化
     */
    public String process(String command, String json) {
        if (logger.isTraceEnabled()) {
            logger.trace(String.format("json command executing...\n\t\tcommand = %s\n\t\trequest json=%s",
                    command, json));
        }

        String responseJSON = null;
        try {
            // The config is looked up first only to learn the request class; the base process then
            // finds it again in the map. An unknown command throws here and ends in the error
            // reply.
            CommandConfig config = findCommandConfig(command);
            Request request = JSON.toJava(json, config.getRequestClass());
            Response response = process(command, request);
            responseJSON = JSON.toJSON(response);

        } catch (Exception e) {
            if(logger.isErrorEnabled()) {
                logger.error("json command executing error!", e);
            }
            // Written by hand rather than serialized, giving {"code": 1, "msg": "system error!"}.
            StringBuilder buff = new StringBuilder();
            buff.append('{');
            buff.append("\"code\": ").append(CommandResponseCodes.SYSTEM_ERROR).append(", ");
            buff.append("\"msg\": ").append("\"").append("system error!").append("\"");
            buff.append('}');

            responseJSON = buff.toString();
        }

        if (logger.isTraceEnabled()) {
            logger.trace(String.format("json command executed\n\t\tcommand = %s\n\t\tresponse json=%s",
                    command, responseJSON));
        }

        return responseJSON;
    }
}
