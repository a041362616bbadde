package com.zalneria.command.vo;

import javax.xml.bind.annotation.XmlType;

/**
 * Orders requests by priority: a higher priority sorts first, so it leaves a priority queue
 * first.
 */
@XmlType(name = "PriorityRequest")
public abstract class PriorityRequest extends Request implements Comparable<PriorityRequest> {

	private static final long serialVersionUID = -1552040457331950426L;

	private int priority;

	public PriorityRequest() {
	}

	public PriorityRequest(int priority) {
		this.priority = priority;
	}

	public int compareTo(PriorityRequest other) {
		return Integer.compare(other.priority, this.priority);
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
