package com.aldelin.lib.http.protocol;

import java.io.IOException;

/**
 * The server answered with a failing status; retrying would get the same answer.
 */
public class ApiException extends IOException {

    private final int status;

    public ApiException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
