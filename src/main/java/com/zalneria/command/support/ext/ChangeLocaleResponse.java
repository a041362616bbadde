/*
 * Empty reply for the locale change; only the inherited code and message matter.
 */
package com.zalneria.command.support.ext;

import com.zalneria.command.vo.Response;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ChangeLocaleResponse")
public class ChangeLocaleResponse extends Response {

	private static final long serialVersionUID = -2670394118476523947L;

}
