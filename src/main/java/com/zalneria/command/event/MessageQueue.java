/*
 * Process-wide singleton priority queue of events: producers add events and dispatcher threads
 * block while polling for them. Events leave in the order given by their own compareTo, not the
 * order they were added.
 */
package com.zalneria.command.event;

import com.zalneria.command.vo.Event;
import com.zalneria.command.vo.Message;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MessageQueue.java<br/>
 * 
 * 
 */
public class MessageQueue {

	private static final Log logger = LogFactory.getLog(MessageQueue.class);

	/**
	 * Delegates to Event.compareTo, so the smallest event by that order is polled first.
	 */
	private Comparator<Event> comparator = new Comparator<Event>() {
		public int compare(Event o1, Event o2) {
			return o1.compareTo(o2);
		}
	};

	/**
	 * 512 is only the starting capacity; a PriorityBlockingQueue grows as needed, so add never
	 * blocks for space.
	 */
	private BlockingQueue<Event> queue = new PriorityBlockingQueue<Event>(512,
			comparator);

	private static final MessageQueue instance = new MessageQueue();

	public static MessageQueue getInstance() {
		return instance;
	}

	private MessageQueue() {

	}

	/**
	 * 添加消息
	 * 
	 * @param event
	 */
	public void addMessage(Event event) {
		queue.add(event);
	}

	/**
	 * 弹出消息
	 * 
	 * @return
	 */
	public Message pollMessage() {
		// Waits in one-minute slices until a message arrives; returns null only when the thread is
		// interrupted, with its interrupt status kept.
		Message message = null;
		do {
			try {
				// Any exception from poll other than an interrupt is logged and the loop polls
				// again, as it does after a one-minute timeout.
				message = queue.poll(1, TimeUnit.MINUTES);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("poll message error!", e);
				}
			}
		} while (message == null);
		return message;
	}

}
