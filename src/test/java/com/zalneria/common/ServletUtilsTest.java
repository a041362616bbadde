/*
 * Tests ServletUtils' per-request helpers. The client address is taken from proxy headers before
 * the socket address. The locale is looked up in the session attribute, then the LOCALE cookie,
 * then the request's preferred locale, and a caller's default is used when no request is set.
 * setLocale writes both the session and a cookie, and parseLocale accepts both separators. Before
 * each read after a change, the tests clear ServletUtils and set the request again, so nothing
 * from an earlier read carries over.
 */
package com.zalneria.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ServletUtilsTest {

    private MockHttpServletRequest request;

    @Before
    public void setUp() {
        ServletUtils.clearServletContext();
        request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.9");
        ServletUtils.setRequest(request);
    }

    @After
    public void tearDown() {
        ServletUtils.clearServletContext();
    }

    /**
     * Re-sets the request before reading, so the address reflects the headers added since the last
     * call.
     */
    private String remoteAddr() {
        ServletUtils.clearServletContext();
        ServletUtils.setRequest(request);
        return ServletUtils.getRemoteAddr();
    }

    @Test
    public void clientAddressThroughProxyHeaders() {
        assertEquals("10.0.0.9", remoteAddr());
        request.addHeader("Proxy-Client-IP", "10.0.0.2");
        assertEquals("10.0.0.2", remoteAddr());
        request.addHeader("x-forwarded-for", "unknown, 10.0.0.1, 10.0.0.3");
        assertEquals("10.0.0.1", remoteAddr());
    }

    @Test
    public void localeFromSessionThenCookieThenRequest() {
        request.addPreferredLocale(Locale.GERMANY);
        assertEquals(Locale.GERMANY, ServletUtils.getLocale());

        request.setCookies(new Cookie("LOCALE", "fr_FR"));
        ServletUtils.clearServletContext();
        ServletUtils.setRequest(request);
        assertEquals(Locale.FRANCE, ServletUtils.getLocale());

        // A locale in the session attribute overrides the fr_FR cookie set above.
        request.getSession().setAttribute(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME, Locale.JAPAN);
        ServletUtils.clearServletContext();
        ServletUtils.setRequest(request);
        assertEquals(Locale.JAPAN, ServletUtils.getLocale());

        ServletUtils.clearServletContext();
        // With no request set, the default passed in is returned.
        assertEquals(Locale.KOREA, ServletUtils.getLocale(Locale.KOREA));
    }

    @Test
    public void setLocaleWritesSessionAndCookie() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletUtils.setResponse(response);
        ServletUtils.setLocale(Locale.CHINA);

        assertEquals(Locale.CHINA, request.getSession().getAttribute(ServletUtils.THIS_I18N_SESSION_ATTRIBUTE_NAME));
        Cookie cookie = response.getCookie("LOCALE");
        assertEquals("zh_CN", cookie.getValue());
        // 31536000 seconds is 365 days.
        assertEquals(31536000, cookie.getMaxAge());
        assertEquals("/", cookie.getPath());
        assertEquals(Locale.CHINA, ServletUtils.getLocale());
    }

    @Test
    public void parseLocale() {
        assertEquals(Locale.US, ServletUtils.parseLocale("en-US", null));
        assertEquals(Locale.US, ServletUtils.parseLocale("en_US", null));
        // A bare language gives a locale with empty country and variant, and "-US", which has no
        // language, gives null.
        assertEquals(new Locale("en", "", ""), ServletUtils.parseLocale("en", ""));
        assertNull(ServletUtils.parseLocale("-US", null));
    }
}
