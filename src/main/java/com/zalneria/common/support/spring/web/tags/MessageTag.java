/*
 * Spring message tag variant that keeps its own copies of the code and arguments and resolves the
 * message with the locale from ServletUtils.
 */
package com.zalneria.common.support.spring.web.tags;

import com.zalneria.common.ServletUtils;

import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;

public class MessageTag extends org.springframework.web.servlet.tags.MessageTag {

    private static final long serialVersionUID = 1548631569542746881L;

    private String code;

    private Object arguments;

    @Override
    protected String resolveMessage() throws JspException, NoSuchMessageException {
        MessageSource messageSource = getMessageSource();
        if (messageSource == null) {
            throw new JspTagException("No corresponding MessageSource found");
        }
        Locale locale = ServletUtils.getLocale();
        Object[] argumentsArray = resolveArguments(this.arguments);
        // The code doubles as the default message, so an unknown code renders as its own text
        // instead of raising NoSuchMessageException.
        return messageSource.getMessage(this.code, argumentsArray, code, locale);
    }

    /**
     * The value is passed to the parent as well, so the parent's state matches the copy
     * resolveMessage reads; setArguments does the same.
     */
    @Override
    public void setCode(String code) {
        super.setCode(code);
        this.code = code;
    }

    @Override
    public void setArguments(Object arguments) {
        super.setArguments(arguments);
        this.arguments = arguments;
    }

}
