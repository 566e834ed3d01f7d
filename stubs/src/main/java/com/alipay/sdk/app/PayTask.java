package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's PayTask (billing; no Alipay service can be had here). It does not pay: every
 * payV2 answers unpaid (resultStatus "6001", cancelled by the user). Only test code may set {@link #testPaid}.
 */
public class PayTask {
    /** Set by tests alone: when true, payV2 answers paid ("9000"). The app never sets it. */
    public static volatile boolean testPaid;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        boolean paid = testPaid && orderInfo != null && !orderInfo.isEmpty();
        result.put("resultStatus", paid ? "9000" : "6001");
        result.put("memo", paid ? "" : "用户中途取消");
        result.put("result", paid ? orderInfo : "");
        return result;
    }
}
