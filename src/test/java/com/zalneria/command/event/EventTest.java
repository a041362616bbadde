/*
 * Checks the event path in three ways. An event put on the shared MessageQueue reaches the Spring
 * bean named after its class. Closing a context stops its dispatcher threads. The queue hands out
 * higher-priority messages first. PingEventAction collects what it receives in a static blocking
 * queue so a test can wait for delivery.
 */
package com.zalneria.command.event;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalneria.command.ActionSupport;
import com.zalneria.command.vo.Event;
import com.zalneria.command.vo.Response;
import com.zalneria.common.support.spring.SpringObjectFactory;

import java.lang.reflect.Constructor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class EventTest {

    public static class PingEvent extends Event {
        public PingEvent() {
        }

        public PingEvent(int priority) {
            super(priority);
        }
    }

    /** The bean "PingEvent" in test-context.xml. */
    public static class PingEventAction extends ActionSupport<PingEvent, Response> {
        /**
         * Static and blocking, because delivery happens apart from the test thread, which waits
         * for it with a timeout.
         */
        static final BlockingQueue<PingEvent> received = new LinkedBlockingQueue<PingEvent>();

        public Response execute(PingEvent event) {
            received.add(event);
            return new Response();
        }
    }

    @Autowired
    private ApplicationContext context;

    @Test
    public void queuedEventReachesActionNamedAfterIt() throws Exception {
        // Points the object factory at this context, where the bean PingEvent is defined.
        SpringObjectFactory.setAppContext(context);
        PingEvent event = new PingEvent();
        MessageQueue.getInstance().addMessage(event);
        // Waits up to ten seconds; a null from poll fails the assertion.
        assertSame(event, PingEventAction.received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void dispatchersEndWhenTheContextCloses() throws Exception {
        ClassPathXmlApplicationContext own = new ClassPathXmlApplicationContext("zalneria-context.xml");
        ThreadPoolExecutor executor = own.getBean(ThreadPoolTaskExecutor.class).getThreadPoolExecutor();
        // Closing must shut the task executor's pool, which awaitTermination then confirms within
        // ten seconds.
        own.close();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void higherPriorityLeavesFirst() throws Exception {
        // a queue of its own, out of reach of the running dispatchers
        Constructor<MessageQueue> constructor = MessageQueue.class.getDeclaredConstructor();
        // Needs setAccessible because the constructor is not accessible from here.
        constructor.setAccessible(true);
        MessageQueue queue = constructor.newInstance();
        PingEvent low = new PingEvent(1);
        PingEvent high = new PingEvent(5);
        queue.addMessage(low);
        // Added low first, so the order of removal shows that priority decides, not insertion.
        queue.addMessage(high);
        assertSame(high, queue.pollMessage());
        assertSame(low, queue.pollMessage());
    }
}
