/*
 * Gives users a numeric id that subclasses or same-package code set.
 */
package cn.jpush.im.android.api.model;

public abstract class UserInfo {
	protected long userID;

	public long getUserID() {
		return userID;
	}
}
