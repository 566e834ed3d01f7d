/*
 * Holds fixed string values shared across the app: names for stored user, address, goods, order
 * and device data, action names, alarm setting names, Wi-Fi configuration names, and payment and
 * login identifiers. Apart from one boolean flag, every member is a compile-time constant, so
 * changing a value changes it everywhere it is used.
 */
package com.tornero.idogpotty.utils;

public class Constant {

    public static final String USER_ALL_RETURN_LIST = "all_return_list";
    public static final String USER_ALL_CART_LIST = "all_cart_list";
    public static final String TOKEN = "user_token";
    public static final String USER_ADDR_ID = "user_addr_id";
    public static final String USER_DATE_ADD = "user_date_add";
    public static final String USER_FULL_NAME = "user_full_name";
    public static final String USER_TELEPHONE = "user_tel";
    public static final String USER_ADDRESS_LIST = "addressList";
    /**
     * Differs from USER_ADDRESS_LIST only by its suffix, so the two names stay distinct.
     */
    public static final String USER_ADDRESS_LIST2 = "addressList2";
    public static final String ACTION_UPDATE_ADDRESS = "action_update_address";
    public static final String ACTION_UPDATE_ADDRESS2 = "action_update_address2";
    public static final String ACTION_UPDATE_CLEAN_STATUS = "action_update_clean_status";
    public static final String BANNER_LIST = "bannerList";
    public static final String GOODS_LIST = "goodsList";
    public static final String Order_COUNT_LIST = "orderCountsList";
    public static final String UPDATE_DATA = "update_data";
    public static final String USER_HISTORY_ACCOUNT = "username_history";
    public static final String USER_PASSWORD = "password";
    public static final String WX_APPID = "YOUR_WX_APPID";
    public static final String SETTING_ALARM_SOUND_SWITCH = "setting_alarm_switch.sound";
    public static final String SETTING_ALARM_VIBRATE_SWITCH = "setting_alarm_switch.vibrate";
    public static final String SETTING_ALARM_SWITCH = "setting_alarm_switch";
    /**
     * The only non-final member, so any code may change it; it starts as true and keeps its value
     * only while the process runs.
     */
    public static boolean IS__ACCEPT_PUSH = true;

    public static final String USER_DEVICE_ALARM_COUNT = "device_alarm_count";
    public static final String USER_DEVICE_LIST = "deviceList";

    public static final String WIFI_CONFIG_SSID = "config_ssid";
    public static final String WIFI_CONFIG_PWD = "config_pwd";
    public static final String WIFI_CONFIG_ALL_SSIDS = "config_ssids";


    public static final String ALI_APPID ="YOUR_ALI_APPID";
    public static final String ALI_PID ="YOUR_ALI_PID";
    public static final String RSA2_PRIVATE ="YOUR_RSA2_PRIVATE_KEY";
    /**
     * DEV_WIFI begins with DEV_WIFI2, so a prefix test against DEV_WIFI2 also matches DEV_WIFI.
     */
    public static final String DEV_WIFI = "I-Dogpotty-H";
    public static final String DEV_WIFI2 = "I-Dogpotty-";
}
