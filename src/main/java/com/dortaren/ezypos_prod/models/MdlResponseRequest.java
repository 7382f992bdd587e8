/*
 * Generic result holder that a request fills through its setters and callers read back. Nothing
 * ties the fields together: error, response, message and exception are each set on their own, so a
 * caller must check every one it relies on.
 */
package com.dortaren.ezypos_prod.models;

import com.dortaren.ezypos_prod.helper.EHttpResponse;

/**
 * Result of one request: the object it produced, how the call ended, and an error flag with its
 * message or exception.
 */
public class MdlResponseRequest<T> {

    private T obj;
    private EHttpResponse response;
    /**
     * False on a new instance until setError(true) is called.
     */
    private boolean error;
    /**
     * Starts as empty rather than null, so reading the message before any setMessage call never
     * returns null.
     */
    private String message = "";
    // Read directly by some callers as well as through getException.
    public Exception exception;

    public MdlResponseRequest() {
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }

    public EHttpResponse getResponse() {
        return response;
    }

    public void setResponse(EHttpResponse response) {
        this.response = response;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * Includes the exception's own toString, so the printed text shows its type and message.
     */
    @Override
    public String toString() {
        return "MdlResponseRequest{" +
                "obj=" + obj +
                ", response=" + response +
                ", error=" + error +
                ", message='" + message + '\'' +
                ", exception=" + exception +
                '}';
    }
}
