/*
 * Chooses a locale for the caller from a request parameter, hands it to ServletUtils.setLocale,
 * then answers with the plain text "ok". init settles the parameter name once from the servlet's
 * init parameters. Both GET and POST go through the same process method, which reads that name on
 * each request. The locale falls back from the parameter to the request's own locale to the JVM
 * default, so a locale is always passed on.
 */
package com.zalneria.common.web.servlet;

import com.zalneria.common.ServletUtils;
import com.zalneria.common.StringUtils;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 读取参数并设置相应的locale
 * <p/>
 * 如果参数为空，则以当前请求的语言环境作为设置的语言环境.
 * <p/>
 * 配置示例如下:
 * <p/>
 * &lt;servlet><br/>
 * &nbsp;&nbsp;&lt;servlet-name>SetLocaleServlet&lt;/servlet-name><br/>
 * &nbsp;&nbsp;&lt;servlet-class>com.zalneria.common.web.servlet.SetLocaleServlet&lt;/servlet-class><br/>
 * &nbsp;&nbsp;&lt;init-param><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-name>paramName&lt;/param-name><br/>
 * &nbsp;&nbsp;&nbsp;&nbsp;&lt;param-value>local&lt;/param-value><br/>
 * &nbsp;&nbsp;&lt;/init-param><br/>
 * &lt;/servlet><br/>
 * <p/>
 * 说明: <br/>
 * 设置完成后，响应中写入"ok"，并禁止缓存<br/>
 */
public class SetLocaleServlet extends HttpServlet {

    private static final long serialVersionUID = 3779530825577578449L;
    
    private static final Log logger = LogFactory.getLog(SetLocaleServlet.class);

    /**
     * Name used when the "paramName" init parameter is missing or empty.
     */
    private static final String DEFAULT_PARAM_NAME = "locale";

    /**
     * Set only in init and read on every request afterwards, so process depends on init having run
     * first.
     */
    private String paramName;

    /* 转入process中进行处理
     *
     * @param request  http请求
     * @param response http响应
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        process(request, response);
    }

    /**
     * 初始化方法
     *
     * @throws ServletException 如发生Servlet类型的异常
     */
    @Override
    public void init() throws ServletException {
        this.paramName = getInitParameter("paramName");
        // An absent init parameter (null) and an empty one both fall back to "locale".
        if (StringUtils.isEmpty(this.paramName)) {
            this.paramName = DEFAULT_PARAM_NAME;
        }
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("parameter name: ").append(this.paramName).toString());
        }
    }

    /**
     * 读取参数并设置语言环境
     *
     * @param request  http请求
     * @param response http响应
     * @throws IOException 如发生IO类型的异常
     */
    protected void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String paramValue = request.getParameter(this.paramName);
        Locale locale = null;
        // With a missing or empty parameter, the locale the container derives for the request is
        // used, such as from its Accept-Language header.
        if (StringUtils.isEmpty(paramValue)) {
            locale = request.getLocale();
        } else {
            // parseLocale gets null as its default, so a value it cannot parse leaves locale null
            // and drops to the check below.
            locale = ServletUtils.parseLocale(paramValue, null);
        }
        // The JVM default is the last fallback, so setLocale never receives null.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(new StringBuilder("locale to be set: ").append(locale).toString());
        }
        ServletUtils.setLocale(request, response, locale);
        // The three headers together ask HTTP/1.1 and HTTP/1.0 clients and caches not to reuse the
        // response, so each call reaches the servlet.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "-1");

        response.getWriter().write("ok");
        // flushBuffer commits the status, headers and the "ok" body to the client at once.
        response.flushBuffer();

    }

}
