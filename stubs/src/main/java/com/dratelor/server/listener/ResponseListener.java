/*
 * Stand-in for the camera vendor's cloud account SDK (not rebuilt): the answer callback of every
 * account and device call, delivered on the main thread.
 */
package com.dratelor.server.listener;

import com.dratelor.server.exception.RequestError;

public interface ResponseListener<T> {
    void onSuccess(T t);

    void onError(RequestError error);
}
