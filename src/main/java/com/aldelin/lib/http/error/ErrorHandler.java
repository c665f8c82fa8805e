package com.aldelin.lib.http.error;

import java.io.IOException;

/**
 * Turns a transport failure into the HttpException that a listener is given.
 */
public interface ErrorHandler {

    void handle(IOException e) throws HttpException;
}
