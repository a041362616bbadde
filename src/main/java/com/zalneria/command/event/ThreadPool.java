/*
 * Starts a fixed set of message dispatchers on a Spring task executor once bean properties are
 * set, and clears their running flags when the bean is destroyed. Each dispatcher gets the
 * application context so it can find the command executor when its first message arrives. The task
 * executor must be set and already initialized before afterPropertiesSet runs, because its core
 * pool size and execute are used there.
 */
package com.zalneria.command.event;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * ThreadPool.java<br/>
 * 
 * 消息分发器线程池的包装类<br/>
 */
public class ThreadPool implements InitializingBean, DisposableBean, ApplicationContextAware {

	private static final Log logger = LogFactory.getLog(ThreadPool.class);

	private ThreadPoolTaskExecutor taskExecutor;

	private List<MessageDispatcher> workers;

	private ApplicationContext applicationContext;

	public void afterPropertiesSet() {
		// One dispatcher per core thread: a core pool size of 4 starts four dispatchers, and each
		// one keeps its thread busy running its loop.
		int count = taskExecutor.getCorePoolSize();
		workers = new ArrayList<MessageDispatcher>(count);
		for (int i = 0; i < count; i++) {
			MessageDispatcher dispatcher = new MessageDispatcher();
			if (logger.isInfoEnabled()) {
				// This line is logged just before the dispatcher is submitted, so it does not
				// prove that the thread has started.
				logger.info(new StringBuilder("background thread #")
						.append(i + 1).append(" started.").toString());
			}
			// Set before execute, because the dispatcher reads the context from its own thread as
			// soon as it takes a message.
			dispatcher.setApplicationContext(applicationContext);
			dispatcher.setRunning(true);
			// Kept so destroy can reach every dispatcher later.
			workers.add(dispatcher);
			taskExecutor.execute(dispatcher);
		}
	}

	/**
	 * Only clears each worker's flag. A worker checks the flag again only after its current poll
	 * returns; the task executor's shutdown interrupts a waiting poll. workers is null if
	 * afterPropertiesSet never ran.
	 */
	public void destroy() throws Exception {
		if (workers == null) {
			return;
		}
		for (MessageDispatcher dispatcher : workers) {
			dispatcher.setRunning(false);
		}
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}
}
