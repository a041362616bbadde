/*
 * Numeric result codes written into a Response by ActionSupport's setters; JSONCommandExecutor's
 * error reply carries SYSTEM_ERROR.
 */
package com.zalneria.command;

public interface CommandResponseCodes {
    int SUCCESS = 0;
    int SYSTEM_ERROR = 1;
    int INVALID_REQUEST = 2;
    int SERVICE_UNACCESSABLE = 3;

    int NEED_LOGIN = 5;
    int INSUFFICIENT_PRIVILEGES = 6;
    int SESSION_EXPIRED = 7;
    int EXCLUSIVE_LOGIN = 8;
    int NOT_ACTIVE_FOR_TOO_LONG = 9;
}
