package com.tornero.idogpotty.xgpush;

import android.content.Context;

import com.tencent.android.tpush.XGPushManager;

/**
 * The app's door to XG push: the phone number is the push account, the province a tag.
 */
public class XGPush {
    private static XGPush xgPush;
    private Context context;

    public static synchronized XGPush getInstance(Context context) {
        if (xgPush == null) {
            xgPush = new XGPush();
        }
        xgPush.context = context.getApplicationContext();
        return xgPush;
    }

    public void registerPush(String account) {
        XGPushManager.registerPush(context, account);
    }

    public void unregisterPush() {
        XGPushManager.unregisterPush(context);
    }

    public void setTag(String tag) {
        XGPushManager.setTag(context, tag);
    }
}
