/*
 * Holds a reply's status, error text and body as plain fields.
 */
package com.aldelin.lib.http.protocol;

/**
 * A server reply read from its envelope: status 200 is success.
 */
public class ApiResponse {

    private int status;
    private String error;
    private String body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isCodeInvalid() {
        // Any status other than 200 is invalid, including the 0 of a status that was never set.
        return status != 200;
    }
}
