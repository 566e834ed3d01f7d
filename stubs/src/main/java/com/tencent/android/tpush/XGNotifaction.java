package com.tencent.android.tpush;

/**
 * Stand-in (XG push): one push message, with the app's own JSON in customContent.
 */
public class XGNotifaction {
	private final String title;
	private final String content;
	private final String customContent;

	public XGNotifaction(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}
}
