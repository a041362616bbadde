/*
 * Calls SetLocaleServlet directly with mock requests. The locale named by a request parameter is
 * stored in the session and in a LOCALE cookie, and the body is "ok" with three no-cache headers.
 * The parameter's name comes from the "paramName" init parameter, and when that parameter is
 * absent the request's own locale is stored instead.
 */
package com.zalneria.common.web.servlet;

import static org.junit.Assert.assertEquals;

import com.zalneria.common.ServletUtils;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class SetLocaleServletTest {

    @Before
    public void setUp() {
        ServletUtils.clearServletContext();
    }

    /**
     * A new servlet for each call, initialized with the given config before service runs.
     */
    private static MockHttpServletResponse call(MockServletConfig config, MockHttpServletRequest request)
            throws Exception {
        SetLocaleServlet servlet = new SetLocaleServlet();
        servlet.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response;
    }

    private static Object sessionLocale(MockHttpServletRequest request) {
        return request.getSession().getAttribute(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME);
    }

    @Test
    public void storesTheLocaleParameter() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/setLocale");
        request.setParameter("locale", "zh_CN");
        MockHttpServletResponse response = call(new MockServletConfig(), request);

        assertEquals("ok", response.getContentAsString());
        assertEquals("no-cache", response.getHeader("Cache-Control"));
        assertEquals("no-cache", response.getHeader("Pragma"));
        assertEquals("-1", response.getHeader("Expires"));
        assertEquals(Locale.CHINA, sessionLocale(request));
        assertEquals("zh_CN", response.getCookie("LOCALE").getValue());
    }

    @Test
    public void parameterNameFromInitParamAndRequestLocaleWithout() throws Exception {
        MockServletConfig config = new MockServletConfig();
        config.addInitParameter("paramName", "lang");
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/setLocale");
        // Both POST and the hyphenated "en-US" are handled.
        request.setParameter("lang", "en-US");
        call(config, request);
        assertEquals(Locale.US, sessionLocale(request));

        request = new MockHttpServletRequest("GET", "/setLocale");
        request.setParameter("locale", "en-US");
        request.addPreferredLocale(Locale.ITALY);
        // With paramName set to "lang", the "locale" parameter is ignored, so the preferred
        // Italian locale is stored and the cookie reads "it_IT".
        assertEquals("it_IT", call(config, request).getCookie("LOCALE").getValue());
    }
}
