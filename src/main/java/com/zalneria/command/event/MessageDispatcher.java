/*
 * Worker task that drains the shared message queue and hands each message to a command executor
 * bean taken from the Spring context. The message's simple class name becomes the command name and
 * the message itself becomes the request. The application context must be set before the first
 * message arrives, because the executor is looked up only then. The loop ends when running is
 * cleared and the current poll returns, or when the poll returns null after an interrupt.
 */
package com.zalneria.command.event;

import com.zalneria.command.CommandExecutor;
import com.zalneria.command.vo.Message;
import com.zalneria.command.vo.Request;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * MessageDispatcher.java<br/>
 * 
 * 消息分发器
 * 
 * 
 */
public class MessageDispatcher implements Runnable, ApplicationContextAware {

	private static final Log logger = LogFactory
			.getLog(MessageDispatcher.class);

	/**
	 * Every dispatcher holds the same process-wide queue instance, so several dispatchers compete
	 * for messages from one queue.
	 */
	private MessageQueue messageQueue = MessageQueue.getInstance(); // 消息队列

	private volatile boolean running = true;

	/**
	 * Default name of the executor bean; the lookup fails with a Spring exception if no bean has
	 * this name.
	 */
	private String commandExecutorBeanName = "backgroundCommandExecutor";

	private CommandExecutor commandExecutor;

	private ApplicationContext applicationContext;
	

	/**
	 * Loops until running is cleared or the thread is interrupted. Any exception from one message
	 * is logged and swallowed, so the worker thread goes on serving the queue.
	 */
	public void run() {
		while (this.running) {
			try {
				Message message = this.messageQueue.pollMessage();
				if (message == null) {
					break; // interrupted: the executor is shutting down
				}
				execute(message);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					logger.error("execute error!", e);
				}
			}

		}
	}

	private void execute(Message message) {
		String command = message.getClass().getSimpleName();
		// The cast requires every dispatched message to also be a Request; any other message
		// throws ClassCastException, which run logs before it moves on.
		getCommandExecutor().process(command, (Request) message);
	}

	public CommandExecutor getCommandExecutor() {
		// The first call resolves the bean by name and caches it, and later calls reuse the cached
		// reference.
		if (commandExecutor == null) {
			synchronized (this) {
				commandExecutor = (CommandExecutor) applicationContext
						.getBean(commandExecutorBeanName);
			}
		}
		return commandExecutor;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

}
