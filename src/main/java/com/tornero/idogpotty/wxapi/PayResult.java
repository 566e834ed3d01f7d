/*
 * Reads the resultStatus and result entries from the payment result map once, at construction. A
 * missing key makes the matching getter return null.
 */
package com.tornero.idogpotty.wxapi;

import java.util.Map;

/**
 * 支付宝支付结果: wraps the map PayTask.payV2 returns (resultStatus "9000" = paid).
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
