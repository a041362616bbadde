package com.caucho.server.session;

import org.springframework.mock.web.MockHttpSession;

/** A test stand-in under the name of Resin's session class, which ResinUtils recognises by name. */
public class SessionImpl extends MockHttpSession {
    public boolean valid = true;
    public long accessTime;

    public boolean isValid() {
        return valid;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }
}
