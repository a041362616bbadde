/*
 * Exercises command dispatch with an echo action through explicit configuration, lookup by naming
 * convention in a Spring context, the JSON front end and per-command exclusion of filter
 * interceptors. EchoAction keeps the last invocation and a run count in static fields, and
 * Recorder interceptors append their names to a shared log, so tests can check order and whether
 * the action ran. setUp installs an empty application context before each test unless the test
 * installs its own.
 */
package com.zalneria.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalneria.command.vo.Request;
import com.zalneria.command.vo.Response;
import com.zalneria.common.support.spring.SpringObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

public class CommandExecutorTest {

    public static class EchoRequest extends Request {
        private String text;
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    public static class EchoResponse extends Response {
        private String text;
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    /** Echoes the text; "fail" throws. */
    public static class EchoAction extends ActionSupport<EchoRequest, EchoResponse> {
        /**
         * Static so a test can inspect the last invocation after process returns; it is shared by
         * every test that runs EchoAction.
         */
        public static ActionInvocation seen;
        /**
         * Never reset, so InterceptorTest compares its value before and after rather than
         * expecting a fixed count.
         */
        public static int runs;

        public EchoResponse execute(EchoRequest request) {
            // Read while the action runs, so the test can later check the command name and request
            // it carried.
            seen = ActionInvocation.get();
            runs++;
            if ("fail".equals(request.getText())) {
                throw new IllegalStateException("boom");
            }
            EchoResponse response = new EchoResponse();
            response.setText(request.getText());
            return setSuccessToResponse(response);
        }
    }

    /** Logs its name, then passes on. */
    public static class Recorder extends CommandFilterInterceptor {
        private final String name;
        private final List<String> log;

        public Recorder(String name, List<String> log) {
            this.name = name;
            this.log = log;
        }

        protected void doIntercept(ActionInvocation invocation) throws Throwable {
            log.add(name);
            // Without this call the chain stops here and the action never runs.
            invocation.invoke();
        }
    }

    public static EchoRequest request(String text) {
        EchoRequest request = new EchoRequest();
        request.setText(text);
        return request;
    }

    private final List<String> log = new ArrayList<String>();

    @Before
    public void setUp() {
        SpringObjectFactory.setAppContext(new StaticApplicationContext());
    }

    @Test
    public void commandRunsOwnThenGlobalInterceptorsThenAction() {
        CommandConfig config = new CommandConfig();
        config.setCommand("echo");
        config.setAction(new EchoAction());
        config.setInterceptors(new ArrayList<Interceptor>(List.of(new Recorder("own", log))));
        config.afterPropertiesSet();
        CommandExecutor executor = new CommandExecutor();
        executor.setCommands(Collections.singletonMap("echo", config));
        executor.setInterceptors(List.of(new Recorder("global", log)));
        executor.afterPropertiesSet();

        EchoRequest request = request("hi");
        EchoResponse response = executor.process("echo", request);

        assertEquals("hi", response.getText());
        // The log holds own before global, so the command's own interceptors run first.
        assertEquals(List.of("own", "global"), log);
        // The config reports EchoRequest and EchoResponse without being told, matching the
        // action's type arguments.
        assertEquals(EchoRequest.class, config.getRequestClass());
        assertEquals(EchoResponse.class, config.getResponseClass());
        assertEquals("echo", EchoAction.seen.getCommand());
        assertSame(request, EchoAction.seen.getRequest());
        try {
            // An unregistered name, with no convention format set, must throw rather than return a
            // response.
            executor.process("unknown", request);
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void actionIsFoundByConventionAndCached() {
        StaticApplicationContext context = new StaticApplicationContext();
        context.registerSingleton("echoAction", EchoAction.class);
        SpringObjectFactory.setAppContext(context);

        CommandExecutor executor = new CommandExecutor();
        // With this format the command echo maps to the bean name echoAction registered above.
        executor.setConventionActionNameFormat("%sAction");
        executor.setInterceptors(List.of(new Recorder("global", log)));
        EchoResponse response = executor.process("echo", request("by name"));
        assertEquals("by name", response.getText());
        assertEquals(List.of("global"), log);
        // After the first call a config for echo exists in getCommands, holding the resolved
        // request class.
        assertEquals(EchoRequest.class, executor.getCommands().get("echo").getRequestClass());

        // Without a format the command name is used directly as the bean name.
        EchoResponse plain = new CommandExecutor().process("echoAction", request("plain"));
        assertEquals("plain", plain.getText());
    }

    @Test
    public void jsonCommandAnswersJSONAndFallsBackOnFailure() {
        JSONCommandExecutor executor = new JSONCommandExecutor();
        executor.setActions(Collections.singletonMap("echo", new EchoAction()));

        // The key Text fills the text property, so JSON keys are matched regardless of case.
        String json = executor.process("echo", "{\"Text\": \"hi\"}");
        assertTrue(json, json.contains("\"text\":\"hi\"") && json.contains("\"code\":0"));
        // Malformed JSON and an action that throws both give the same fixed error text instead of
        // an exception.
        assertEquals("{\"code\": 1, \"msg\": \"system error!\"}", executor.process("echo", "{text"));
        assertEquals("{\"code\": 1, \"msg\": \"system error!\"}", executor.process("echo", "{\"text\": \"fail\"}"));
    }

    @Test
    public void excludedCommandSkipsFilterInterceptor() {
        Recorder recorder = new Recorder("filter", log);
        recorder.setExcludeCommands(List.of("skipped"));
        CommandExecutor executor = new CommandExecutor();
        // setActions builds commands from action instances alone, unlike the CommandConfig route
        // in the first test.
        executor.setActions(java.util.Map.of("skipped", new EchoAction(), "kept", new EchoAction()));
        executor.setInterceptors(List.of(recorder));
        executor.afterPropertiesSet();

        executor.process("skipped", request("a"));
        // The excluded command ran without the interceptor logging anything.
        assertTrue(log.isEmpty());
        executor.process("kept", request("b"));
        assertEquals(List.of("filter"), log);
    }
}
