/*
 * Tracks which message resources are being sent, as a synchronized set of string keys built from
 * app key, server host, conversation type and resource id.
 */
package cn.zensaro.biz.message;

import cn.jpush.im.android.api.enums.ConversationType;

import java.util.HashSet;
import java.util.Set;

public final class SendingMessages {
	private static Set<String> sending = new HashSet<String>();

	private static String toKey(String appKey, String serverHost, ConversationType type, int resId) {
		// Keys look like "appA:host1:single:7". A null part becomes the text "null".
		return appKey + ":" + serverHost + ":" + type + ":" + resId;
	}

	public static synchronized void add(String appKey, String serverHost, ConversationType type, int resId) {
		// Adding the same key twice keeps one entry, so a single remove clears it.
		sending.add(toKey(appKey, serverHost, type, resId));
	}

	public static synchronized void remove(String appKey, String serverHost, ConversationType type, int resId) {
		sending.remove(toKey(appKey, serverHost, type, resId));
	}

	public static synchronized boolean contains(String appKey, String serverHost, ConversationType type, int resId) {
		return sending.contains(toKey(appKey, serverHost, type, resId));
	}
}
