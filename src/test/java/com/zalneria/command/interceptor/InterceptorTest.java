/*
 * Runs each interceptor alone in front of EchoAction to check its outcome. The refusing
 * interceptors answer their own codes without reaching the action. ReturnResponseAnywayInterceptor
 * turns a thrown failure into code 1 with a message, and LoggerInterceptor passes results through.
 * setUp installs the Spring context and clears ServletUtils' servlet context before each test.
 */
package com.zalneria.command.interceptor;

import static com.zalneria.command.CommandExecutorTest.request;
import static org.junit.Assert.assertEquals;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.CommandExecutor;
import com.zalneria.command.CommandExecutorTest.EchoAction;
import com.zalneria.command.CommandExecutorTest.EchoResponse;
import com.zalneria.command.Interceptor;
import com.zalneria.common.ServletUtils;
import com.zalneria.common.support.spring.SpringObjectFactory;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:test-context.xml")
public class InterceptorTest {

    @Autowired
    private ApplicationContext context;

    @Before
    public void setUp() {
        SpringObjectFactory.setAppContext(context);
        ServletUtils.clearServletContext();
    }

    /**
     * Builds a fresh executor for each call, so no interceptor carries over between cases.
     */
    private static EchoResponse run(Interceptor interceptor, String text) {
        CommandExecutor executor = new CommandExecutor();
        executor.setActions(Collections.singletonMap("echo", new EchoAction()));
        executor.setInterceptors(List.of(interceptor));
        executor.afterPropertiesSet();
        return executor.process("echo", request(text));
    }

    @Test
    public void refusingInterceptorsAnswerTheirCodeWithoutRunningTheAction() {
        // EchoAction.runs is static and shared with other tests, so only its change is compared.
        int runs = EchoAction.runs;
        // Each anonymous subclass overrides just its check, so the codes 5, 6 and 3 come from each
        // interceptor's refusal path.
        assertEquals(5, run(new AuthorityInterceptor() {
            protected boolean isAuthoritied() { return false; }
        }, "a").getCode());
        assertEquals(6, run(new PermissionInterceptor() {
            protected boolean hasPermission(ActionInvocation invocation) { return false; }
        }, "a").getCode());
        assertEquals(3, run(new ServiceAccessableInterceptor() {
            protected boolean isServiceAccessable() { return false; }
        }, "a").getCode());
        // The unchanged count proves none of the three refusals reached the action.
        assertEquals(runs, EchoAction.runs);

        EchoResponse allowed = run(new AuthorityInterceptor() {
            protected boolean isAuthoritied() { return true; }
        }, "a");
        assertEquals(0, allowed.getCode());
        // A passing check lets the action run exactly once.
        assertEquals(runs + 1, EchoAction.runs);
    }

    @Test
    public void returnResponseAnywayTurnsFailureIntoSystemErrorWithMessage() {
        EchoResponse failed = run(new ReturnResponseAnywayInterceptor(), "fail");
        assertEquals(1, failed.getCode());
        // EchoAction throws on fail, and the interceptor catches it and fills in the code and
        // message.
        assertEquals("system error", failed.getMsg());

        EchoResponse ok = run(new ReturnResponseAnywayInterceptor(), "ok");
        assertEquals("success", ok.getMsg());
    }

    @Test
    public void loggerInterceptorPassesThrough() {
        assertEquals("logged", run(new LoggerInterceptor(), "logged").getText());
    }
}
