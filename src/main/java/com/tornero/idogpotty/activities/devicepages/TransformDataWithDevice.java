package com.tornero.idogpotty.activities.devicepages;

import com.alibaba.fastjson.JSONObject;

/**
 * A page that talks to the device's MCU: sends serial frames and receives its replies.
 */
public interface TransformDataWithDevice {

    void sendCMD(String command);

    void sendCMD(byte[] command);

    void uartCallback(JSONObject dataObj);
}
