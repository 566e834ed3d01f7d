/*
 * Stand-in for the camera vendor's cloud account SDK (not rebuilt): the error handed to
 * ResponseListener.onError.
 */
package com.dratelor.server.exception;

public class RequestError {
    public String errmsg;

    public RequestError(String errmsg) {
        this.errmsg = errmsg;
    }
}
