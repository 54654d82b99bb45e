/*
 * Process-wide registry of completion and progress callbacks, grouped under one string key built
 * from app key, server host and resource id. Every public method is synchronized on the class, so
 * the two static maps are read and written by one thread at a time. The getters return copies, so
 * a caller can iterate while other threads register callbacks. Completion callbacks for a key can
 * be dropped as a group.
 */
package cn.zensaro.biz.util;

import cn.jpush.im.android.api.callback.ProgressUpdateCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class CallbackStore {
	private static Map<String, Collection<BasicCallback>> completionCallbacks = new HashMap<String, Collection<BasicCallback>>();
	private static Map<String, Collection<ProgressUpdateCallback>> progressCallbacks = new HashMap<String, Collection<ProgressUpdateCallback>>();

	private static String toKey(String appKey, String serverHost, int resId) {
		// For example, "k", "host" and 5 give "k:host:5", and a null part is written as "null".
		return appKey + ":" + serverHost + ":" + resId;
	}

	public static synchronized void addCompletionCallback(String appKey, String serverHost, int resId, BasicCallback callback) {
		String key = toKey(appKey, serverHost, resId);
		Collection<BasicCallback> callbacks = completionCallbacks.get(key);
		// The first callback for a key creates its list; duplicates are kept, so a callback added
		// twice appears twice in the returned copy.
		if (callbacks == null) {
			callbacks = new ArrayList<BasicCallback>();
			completionCallbacks.put(key, callbacks);
		}
		callbacks.add(callback);
	}

	public static synchronized Collection<BasicCallback> getCompletionCallbacks(String appKey, String serverHost, int resId) {
		Collection<BasicCallback> callbacks = completionCallbacks.get(toKey(appKey, serverHost, resId));
		// Gives null rather than an empty collection when nothing is registered, so callers must
		// check for it.
		return callbacks == null ? null : new ArrayList<BasicCallback>(callbacks);
	}

	public static synchronized void removeCompletionCallbacks(String appKey, String serverHost, int resId) {
		// Drops the whole list for the key and leaves progress callbacks for the same key in
		// place.
		completionCallbacks.remove(toKey(appKey, serverHost, resId));
	}

	public static synchronized void addProgressCallback(String appKey, String serverHost, int resId, ProgressUpdateCallback callback) {
		String key = toKey(appKey, serverHost, resId);
		Collection<ProgressUpdateCallback> callbacks = progressCallbacks.get(key);
		if (callbacks == null) {
			callbacks = new ArrayList<ProgressUpdateCallback>();
			progressCallbacks.put(key, callbacks);
		}
		callbacks.add(callback);
	}

	public static synchronized Collection<ProgressUpdateCallback> getProgressCallbacks(String appKey, String serverHost, int resId) {
		Collection<ProgressUpdateCallback> callbacks = progressCallbacks.get(toKey(appKey, serverHost, resId));
		// Same contract as the completion getter: a copy, or null when the key has nothing.
		return callbacks == null ? null : new ArrayList<ProgressUpdateCallback>(callbacks);
	}
}
