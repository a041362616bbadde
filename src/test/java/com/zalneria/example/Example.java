/*
 * Starts from example-context.xml, hands the context to SpringObjectFactory, and prints the
 * results of JSONService.changeLocale with the first argument (or a zh_CN request) and of
 * Service.changeLocale with en_US. It then queues a GreetingEvent on MessageQueue and waits up to
 * ten seconds for GreetingEventAction to count down its latch. Next it starts the JMX connector on
 * localhost, registers a Greeter and prints the service URL built from Settings. It then blocks on
 * standard input and, at end of input, stops the connector and closes the context.
 */
package com.zalneria.example;

import com.zalneria.command.ActionSupport;
import com.zalneria.command.support.JSONService;
import com.zalneria.command.support.Service;
import com.zalneria.command.support.ext.ChangeLocaleRequest;
import com.zalneria.command.support.ext.ChangeLocaleResponse;
import com.zalneria.command.event.MessageQueue;
import com.zalneria.command.vo.Event;
import com.zalneria.command.vo.Response;
import com.zalneria.common.support.spring.SpringObjectFactory;
import com.zalneria.jmx.MBeanExporter;
import com.zalneria.jmx.MBeanServerConnectionFactory;
import com.zalneria.jmx.Settings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * A user's start of the library: the Spring context, the two services, one background event, and
 * the JMX connector server until standard input closes.
 */
public class Example {

    /** Queued by the example; the bean named "GreetingEvent" is its action. */
    public static class GreetingEvent extends Event {
        private String text;
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    public static class GreetingEventAction extends ActionSupport<GreetingEvent, Response> {
        /**
         * Static and counting from one, so main and whichever action instance handles the event
         * share it, and a single event releases the wait.
         */
        static final CountDownLatch done = new CountDownLatch(1);

        public Response execute(GreetingEvent event) {
            System.out.println("event: " + event);
            done.countDown();
            return setSuccessToResponse(new Response());
        }
    }

    /** Exported to JMX, described by Example$Greeter.mbean.xml. */
    public static class Greeter {
        private String greeting = "hello";
        public String getGreeting() { return greeting; }
        public void setGreeting(String greeting) { this.greeting = greeting; }
        /**
         * With the default greeting, greet("Ann") gives "hello, Ann".
         */
        public String greet(String name) { return greeting + ", " + name; }
    }

    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml");
        SpringObjectFactory.setAppContext(context);

        // An empty first argument counts as missing and falls back to the zh_CN request.
        String json = args.length > 0 && !args[0].isEmpty() ? args[0] : "{\"locale\": \"zh_CN\"}";
        System.out.println("JSONService.changeLocale(" + json + "): "
                + context.getBean(JSONService.class).changeLocale(json));
        ChangeLocaleRequest request = new ChangeLocaleRequest();
        request.setLocale("en_US");
        ChangeLocaleResponse response = context.getBean(Service.class).changeLocale(request);
        System.out.println("Service.changeLocale(en_US): code " + response.getCode() + ", " + response.getMsg());

        GreetingEvent event = new GreetingEvent();
        event.setText("hello from the queue");
        MessageQueue.getInstance().addMessage(event);
        // If the ten seconds run out, await returns false and the result is ignored, so the
        // example carries on either way.
        GreetingEventAction.done.await(10, TimeUnit.SECONDS);

        // Set before the connection factory is created and started.
        System.setProperty(Settings.SERVER_HOST, "localhost");
        MBeanServerConnectionFactory factory = new MBeanServerConnectionFactory();
        factory.start();
        MBeanExporter.getInstance().registerBean(new Greeter(), "example:name=Greeter");
        Settings settings = new Settings();
        System.out.println("JMX service URL: service:jmx:" + settings.getServerProtocol() + "://"
                + settings.getServerHost() + ":" + settings.getServerPort());
        System.out.println("serving; close standard input (Ctrl-D) to stop");

        // Each byte read is discarded; read returns -1 only at end of stream.
        while (System.in.read() != -1) {
        }
        factory.stop();
        context.close();
        System.out.println("stopped");
    }
}
