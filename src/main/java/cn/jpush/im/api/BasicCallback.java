/*
 * Base for result callbacks: it stores whether delivery should happen on the UI thread and leaves
 * gotResult to subclasses.
 */
package cn.jpush.im.api;

public abstract class BasicCallback {
	private boolean isRunInUIThread;

	// results are delivered in the UI thread
	public BasicCallback() {
		this(true);
	}

	public BasicCallback(boolean isRunInUIThread) {
		this.isRunInUIThread = isRunInUIThread;
	}

	public boolean isRunInUIThread() {
		return isRunInUIThread;
	}

	/**
	 * Extras are variable-length and untyped, so each subclass decides what they hold.
	 */
	public abstract void gotResult(int responseCode, String responseMessage, Object... extras);
}
