/*
 * Concrete request message, mapped to the XML type name Request.
 */
package com.zalneria.command.vo;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Request")
public class Request extends DefaultMessage {

	private static final long serialVersionUID = 4538639333380824535L;

}
