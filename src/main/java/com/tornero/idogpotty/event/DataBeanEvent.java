/*
 * Carries one event code plus an optional payload through the app. Each constructor sets at most
 * one payload, so for any event either getMsgData or getMsgStringData returns null, or both do
 * when only the code was passed.
 */
package com.tornero.idogpotty.event;

public class DataBeanEvent {

	public static final int TYPE_TOKEN_EXPIRED = 10001;

	public static final int TYPE_TOKEN_REVALID = 10002;

	public static final int TYPE_NETWORK_AVAILABLE = 10003;

	public static final int TYPE_NETWORK_UNAVAILABLE = 10004;

	public static final int TYPE_WIFI_CONNECTED = 10005;

	public static final int TYPE_DEVICE_LIST_REFRESH = 10006;


	public static final int TYPE_ORDER_LIST_REFRESH = 10007;

	/**
	 * This code is outside the 10001 to 10010 run used by the other codes, so a check for these
	 * types by numeric range would not match it.
	 */
	public static final int TYPE_ORDER_LIST_REFRESH2 = 100071;

	public static final int TYPE_NEW_NOTIFICATION = 10008;


	public static final int TYPE_CART_LIST_REFRESH = 10009;

	public static final int TYPE_ORDERDRAWBACK_LIST_REFRESH = 10010;



	private int msgType;
	private int[] msgData;
	private String msgStringData;

	public DataBeanEvent(int msgType)
	{
		this.msgType = msgType;
	}
	public DataBeanEvent(int msgType,int[] msgData){
		this.msgType = msgType;
		this.msgData = msgData;
	}

	public DataBeanEvent(int msgType,String msgData)
	{
		this.msgType = msgType;
		this.msgStringData = msgData;
	}
	public int getMsgType() {
		return msgType;
	}


	public int[] getMsgData() {
		return msgData;
	}

	public String getMsgStringData() {
		return msgStringData;
	}

}
