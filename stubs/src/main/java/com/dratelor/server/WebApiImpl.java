/*
 * Stand-in for the camera vendor's cloud device API (not rebuilt): each signed-in account's
 * devices, nicknames and shares, kept in memory. Callbacks reach the main thread.
 */
package com.dratelor.server;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dratelor.server.listener.ResponseListener;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class WebApiImpl {
    private static final WebApiImpl INSTANCE = new WebApiImpl();

    /** account -> (device guid -> row: deviceGuid, deviceAddTime, permission (0 owner, 1 shared), deviceName, deviceUser, devicePwd) */
    private final Map<String, Map<String, JSONObject>> accounts = new HashMap<>();
    /** device guid -> the token of its last share QR */
    private final Map<String, String> shareTokens = new HashMap<>();

    public static WebApiImpl getInstance() {
        return INSTANCE;
    }

    private synchronized Map<String, JSONObject> mine() {
        AccountServiceImpl service = AccountServiceImpl.getInstance();
        if (!service.isLogin) {
            return null;
        }
        Map<String, JSONObject> devices = accounts.get(service.account);
        if (devices == null) {
            accounts.put(service.account, devices = new LinkedHashMap<>());
        }
        return devices;
    }

    /** The signed-in account's row of guid, or null after answering the listener with the error. */
    private JSONObject row(String guid, boolean ownerOnly, ResponseListener listener) {
        Map<String, JSONObject> devices = mine();
        JSONObject row = devices == null ? null : devices.get(guid);
        if (devices == null) {
            AccountServiceImpl.answer(listener, null, "请先登录");
        } else if (row == null) {
            AccountServiceImpl.answer(listener, null, "设备不存在");
        } else if (ownerOnly && row.getIntValue("permission") != 0) {
            AccountServiceImpl.answer(listener, null, "只有机主可以操作");
        } else {
            return row;
        }
        return null;
    }

    private JSONObject addRow(Map<String, JSONObject> devices, String guid, int permission, String name) {
        JSONObject row = new JSONObject(true);
        row.put("deviceGuid", guid);
        row.put("deviceAddTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        row.put("permission", permission);
        row.put("deviceName", name);
        devices.put(guid, row);
        return row;
    }

    private synchronized String owner(String guid) {
        for (Map.Entry<String, Map<String, JSONObject>> e : accounts.entrySet()) {
            JSONObject row = e.getValue().get(guid);
            if (row != null && row.getIntValue("permission") == 0) {
                return e.getKey();
            }
        }
        return null;
    }

    public synchronized void getDevices(ResponseListener<JSONArray> listener) {
        Map<String, JSONObject> devices = mine();
        if (devices == null) {
            AccountServiceImpl.answer(listener, null, "请先登录");
            return;
        }
        JSONArray list = new JSONArray();
        for (JSONObject row : devices.values()) {
            list.add(row.clone());
        }
        AccountServiceImpl.answer(listener, list, null);
    }

    public synchronized void addDevice(String guid, String user, String pwd, String name, ResponseListener listener) {
        Map<String, JSONObject> devices = mine();
        if (devices == null) {
            AccountServiceImpl.answer(listener, null, "请先登录");
        } else if (TextUtils.isEmpty(guid)) {
            AccountServiceImpl.answer(listener, null, "设备号为空");
        } else if (owner(guid) != null) {
            AccountServiceImpl.answer(listener, null, "设备已被添加");
        } else {
            JSONObject row = addRow(devices, guid, 0, name);
            row.put("deviceUser", user);
            row.put("devicePwd", pwd);
            AccountServiceImpl.answer(listener, row.clone(), null);
        }
    }

    public synchronized void modifyDevice(String guid, String user, String pwd, ResponseListener listener) {
        JSONObject row = row(guid, true, listener);
        if (row != null) {
            row.put("deviceUser", user);
            row.put("devicePwd", pwd);
            AccountServiceImpl.answer(listener, row.clone(), null);
        }
    }

    public synchronized void modifyDeviceNickName(String guid, String nick, ResponseListener listener) {
        JSONObject row = row(guid, false, listener);
        if (row != null) {
            row.put("deviceName", nick);
            AccountServiceImpl.answer(listener, row.clone(), null);
        }
    }

    /** The owner's delete also ends every share of the device; a shared user's delete drops only its own row. */
    public synchronized void deleteDevice(String guid, ResponseListener listener) {
        JSONObject row = row(guid, false, listener);
        if (row != null) {
            if (row.getIntValue("permission") == 0) {
                for (Map<String, JSONObject> devices : accounts.values()) {
                    devices.remove(guid);
                }
                shareTokens.remove(guid);
            }
            mine().remove(guid);
            AccountServiceImpl.answer(listener, row.clone(), null);
        }
    }

    public synchronized void getDeviceInfoNew(String guid, ResponseListener<JSONObject> listener) {
        JSONObject row = row(guid, false, listener);
        if (row != null) {
            JSONObject info = (JSONObject) row.clone();
            info.put("owner", owner(guid));
            AccountServiceImpl.answer(listener, info, null);
        }
    }

    public synchronized void getShareQr(String guid, String nick, ResponseListener<JSONObject> listener) {
        JSONObject row = row(guid, true, listener);
        if (row != null) {
            String token = UUID.randomUUID().toString().replace("-", "");
            shareTokens.put(guid, token);
            JSONObject data = new JSONObject();
            try {
                data.put("shareUrl", "http://share.invalid/share?deviceGuid=" + URLEncoder.encode(guid, "UTF-8")
                        + "&deviceNickName=" + URLEncoder.encode(nick == null ? "" : nick, "UTF-8") + "&token=" + token);
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            AccountServiceImpl.answer(listener, data, null);
        }
    }

    /** Every account that holds the device: the owner (permission 0) and those it is shared with, by phone or mail. */
    public synchronized void getShareList(String guid, ResponseListener<JSONArray> listener) {
        if (row(guid, true, listener) != null) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Map<String, JSONObject>> e : accounts.entrySet()) {
                JSONObject row = e.getValue().get(guid);
                if (row != null) {
                    boolean mail = e.getKey().contains("@");
                    JSONObject share = new JSONObject();
                    share.put("permission", row.getIntValue("permission"));
                    share.put("phone", mail ? "" : e.getKey());
                    share.put("mail", mail ? e.getKey() : "");
                    list.add(share);
                }
            }
            AccountServiceImpl.answer(listener, list, null);
        }
    }

    public synchronized void deleteShare(String account, String guid, ResponseListener<JSONObject> listener) {
        if (row(guid, true, listener) != null) {
            Map<String, JSONObject> devices = accounts.get(account);
            JSONObject row = devices == null ? null : devices.get(guid);
            if (row == null || row.getIntValue("permission") == 0) {
                AccountServiceImpl.answer(listener, null, "未分享给该账号");
            } else {
                devices.remove(guid);
                AccountServiceImpl.answer(listener, row, null);
            }
        }
    }

    public synchronized void addShareDevByQr(String guid, String nick, String token, ResponseListener<JSONObject> listener) {
        Map<String, JSONObject> devices = mine();
        if (devices == null) {
            AccountServiceImpl.answer(listener, null, "请先登录");
        } else if (TextUtils.isEmpty(token) || !token.equals(shareTokens.get(guid))) {
            AccountServiceImpl.answer(listener, null, "分享码无效");
        } else if (devices.containsKey(guid)) {
            AccountServiceImpl.answer(listener, null, "设备已在列表中");
        } else {
            AccountServiceImpl.answer(listener, (JSONObject) addRow(devices, guid, 1, nick).clone(), null);
        }
    }
}
