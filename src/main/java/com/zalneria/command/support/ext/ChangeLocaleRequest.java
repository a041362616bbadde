package com.zalneria.command.support.ext;

import com.zalneria.command.vo.Request;

import javax.xml.bind.annotation.XmlType;

/**
 * The locale to change to, such as "zh_CN" or "en-US".
 */
@XmlType(name = "ChangeLocaleRequest")
public class ChangeLocaleRequest extends Request {

	private static final long serialVersionUID = 8195742760125374361L;

	private String locale;

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

}
