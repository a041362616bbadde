/*
 * Checks that the session interceptor, once told of a session through its sessionCreated and
 * sessionDestroyed calls, makes the session named by a request's session id visible to the action
 * during execution and echoes that id in the response. Unknown ids, destroyed sessions and invalid
 * Resin sessions bind nothing and leave the response id null. The action stores whatever
 * ServletUtils.getSession(false) returned in a static field, which each test reads after a process
 * call. setUp clears ServletUtils and builds a fresh executor around the one interceptor.
 */
package com.zalneria.command.interceptor;

import static com.zalneria.command.CommandExecutorTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.caucho.server.session.SessionImpl;
import com.zalneria.command.CommandExecutor;
import com.zalneria.command.CommandExecutorTest.EchoRequest;
import com.zalneria.command.CommandExecutorTest.EchoResponse;
import com.zalneria.command.ActionSupport;
import com.zalneria.common.ServletUtils;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class SessionInterceptorTest {

    public static class SessionAction extends ActionSupport<EchoRequest, EchoResponse> {
        /**
         * Overwritten by every execute, so it only reflects the most recent process call.
         */
        static HttpSession bound;

        public EchoResponse execute(EchoRequest request) {
            bound = ServletUtils.getSession(false);
            return new EchoResponse();
        }
    }

    private final SessionInterceptor interceptor = new SessionInterceptor();
    private CommandExecutor executor;

    @Before
    public void setUp() {
        // Clears anything ServletUtils still holds from an earlier test before the executor is
        // built.
        ServletUtils.clearServletContext();
        executor = new CommandExecutor();
        executor.setActions(Collections.singletonMap("session", new SessionAction()));
        executor.setInterceptors(List.of(interceptor));
        // Called only after both setters, so the executor starts with the action and the
        // interceptor in place.
        executor.afterPropertiesSet();
    }

    @Test
    public void requestSessionIdBindsTheKnownSession() {
        MockHttpSession session = new MockHttpSession();
        // Registering the session with the interceptor is what makes its id known; the unknown-id
        // test shows that an unregistered id binds nothing.
        interceptor.sessionCreated(new HttpSessionEvent(session));
        EchoRequest request = request("x");
        request.setSessionId(session.getId());

        EchoResponse response = executor.process("session", request);
        assertSame(session, SessionAction.bound);
        assertEquals(session.getId(), response.getSessionId());

        interceptor.sessionDestroyed(new HttpSessionEvent(session));
        // Clearing between the two calls makes the null assertions depend on the interceptor's
        // lookup, not on a session left bound by the first call.
        ServletUtils.clearServletContext();
        response = executor.process("session", request);
        assertNull(SessionAction.bound);
        assertNull(response.getSessionId());
    }

    @Test
    public void unknownSessionIdBindsNothing() {
        EchoRequest request = request("x");
        request.setSessionId("no-such-session");
        EchoResponse response = executor.process("session", request);
        assertNull(SessionAction.bound);
        assertNull(response.getSessionId());
    }

    @Test
    public void resinSessionIsTouchedWhenValidAndDroppedWhenNot() {
        SessionImpl session = new SessionImpl();
        interceptor.sessionCreated(new HttpSessionEvent(session));
        EchoRequest request = request("x");
        request.setSessionId(session.getId());

        executor.process("session", request);
        assertSame(session, SessionAction.bound);
        // A positive access time shows the interceptor touched the Resin session while binding it.
        assertTrue(session.accessTime > 0);

        // The session is marked invalid but never destroyed, so this checks validity separately
        // from registration.
        session.valid = false;
        ServletUtils.clearServletContext();
        EchoResponse response = executor.process("session", request);
        assertNull(SessionAction.bound);
        assertNull(response.getSessionId());
    }
}
