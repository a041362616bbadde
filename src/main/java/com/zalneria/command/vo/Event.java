/*
 * Abstract event type whose constructors pass an optional priority straight to PriorityRequest.
 */
package com.zalneria.command.vo;

public abstract class Event extends PriorityRequest {

	private static final long serialVersionUID = 2767654881879314851L;
	
	public Event() {
		super();
	}
	
    public Event(int priority) {
        super(priority);
    }

}
