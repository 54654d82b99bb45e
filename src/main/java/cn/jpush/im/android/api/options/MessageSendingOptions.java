/*
 * Collects per-message settings for notifications. Unset fields take Java defaults: both flags
 * false and all strings null. msgCount starts at 1, not 0.
 */
package cn.jpush.im.android.api.options;

public class MessageSendingOptions {
	private boolean showNotification;
	private boolean customNotificationEnabled;
	private String notificationTitle;
	private String notificationText;
	private String notificationAtPrefix;
	/**
	 * Defaults to 1, so options that are never touched count as a single message.
	 */
	private int msgCount = 1;

	public void setShowNotification(boolean showNotification) {
		this.showNotification = showNotification;
	}

	/**
	 * The fields from here to the at-prefix setter have setters only; getters are given here just
	 * for showNotification, title and msgCount.
	 */
	public void setCustomNotificationEnabled(boolean enabled) {
		this.customNotificationEnabled = enabled;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public void setNotificationText(String notificationText) {
		this.notificationText = notificationText;
	}

	public void setNotificationAtPrefix(String notificationAtPrefix) {
		this.notificationAtPrefix = notificationAtPrefix;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public boolean isShowNotification() {
		return showNotification;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}
}
