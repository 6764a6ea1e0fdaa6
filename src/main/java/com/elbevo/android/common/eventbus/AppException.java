package com.elbevo.android.common.eventbus;

/**
 * An error to show to the user, posted on Notify.Exception.
 */
public class AppException {

    private final int exceptionCode;

    private final String exceptionMessage;

    public AppException(int exceptionCode, String exceptionMessage) {
        this.exceptionCode = exceptionCode;
        this.exceptionMessage = exceptionMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
