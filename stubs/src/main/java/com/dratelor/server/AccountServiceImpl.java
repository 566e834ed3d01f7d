/*
 * Stand-in for the camera vendor's cloud account SDK (not rebuilt): a sign-in service kept in
 * memory. It accepts any non-empty account and password; after release() it refuses until init().
 * Callbacks reach the main thread, as callers toast in them.
 */
package com.dratelor.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dratelor.server.exception.RequestError;
import com.dratelor.server.listener.ResponseListener;

public class AccountServiceImpl {
    private static final AccountServiceImpl INSTANCE = new AccountServiceImpl();

    public boolean isLogin;
    String account;
    private boolean released;
    private Context context;

    public static AccountServiceImpl getInstance() {
        return INSTANCE;
    }

    public void init() {
        released = false;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void login(String user, String pwd, ResponseListener listener) {
        if (released) {
            answer(listener, null, "账号库已释放");
        } else if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            answer(listener, null, "账号或密码为空");
        } else {
            account = user;
            isLogin = true;
            answer(listener, user, null);
        }
    }

    public void logout() {
        isLogin = false;
        account = null;
    }

    public void release() {
        logout();
        released = true;
    }

    /** Hands data (or the error errmsg, when not null) to the listener on the main thread. */
    static <T> void answer(final ResponseListener<T> listener, final T data, final String errmsg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (errmsg != null) {
                    listener.onError(new RequestError(errmsg));
                } else {
                    listener.onSuccess(data);
                }
            }
        });
    }
}
