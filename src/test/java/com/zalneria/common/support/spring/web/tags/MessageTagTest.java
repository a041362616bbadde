/*
 * Renders MessageTag against a mock page whose servlet context holds a static web application
 * context with English and French messages. The tag must use the locale set in ServletUtils and
 * print the code itself when no message exists. render sets the code and a single argument, runs
 * the start and end of the tag, and returns what was written to the mock response.
 */
package com.zalneria.common.support.spring.web.tags;

import static org.junit.Assert.assertEquals;

import com.zalneria.common.ServletUtils;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

public class MessageTagTest {

    @After
    public void tearDown() {
        // Clears the French locale set here so it cannot reach other tests.
        ServletUtils.clearServletContext();
    }

    private static String render(MockPageContext pageContext, String code) throws Exception {
        MessageTag tag = new MessageTag();
        tag.setPageContext(pageContext);
        tag.setCode(code);
        tag.setArguments("Tom");
        tag.doStartTag();
        tag.doEndTag();
        // Each call gets a new MockPageContext and so a fresh response, and the content read back
        // holds only this tag's output.
        MockHttpServletResponse response = (MockHttpServletResponse) pageContext.getResponse();
        return response.getContentAsString();
    }

    @Test
    public void rendersInServletUtilsLocaleOrTheCode() throws Exception {
        MockServletContext servletContext = new MockServletContext();
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        context.setServletContext(servletContext);
        context.getStaticMessageSource().addMessage("hello", Locale.ENGLISH, "Hello, {0}");
        context.getStaticMessageSource().addMessage("hello", Locale.FRENCH, "Bonjour, {0}");
        context.refresh();
        // Stored under the root attribute, where Spring's lookup of the root web application
        // context through the servlet context finds it.
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);

        ServletUtils.setLocale(Locale.FRENCH);
        // {0} is replaced by the argument "Tom" set in render.
        assertEquals("Bonjour, Tom", render(new MockPageContext(servletContext), "hello"));
        assertEquals("missing", render(new MockPageContext(servletContext), "missing"));
    }
}
