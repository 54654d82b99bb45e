/*
 * Forwards progress reports to subclasses: the response code and message are dropped, and only a
 * Double in the first extras slot reaches onProgressUpdate.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

/**
 * UI-thread delivery defaults to true through BasicCallback's no-argument constructor.
 */
public abstract class ProgressUpdateCallback extends BasicCallback {

	public ProgressUpdateCallback() {
		super();
	}

	public ProgressUpdateCallback(boolean isRunInUIThread) {
		super(isRunInUIThread);
	}

	// the progress comes as the first extra
	@Override
	public final void gotResult(int responseCode, String responseMessage, Object... extras) {
		// An absent, empty or non-Double first extra, such as an Integer 50, is ignored without
		// any call.
		if (extras != null && extras.length > 0 && extras[0] instanceof Double) {
			// Only the percent value travels on; responseCode and responseMessage never reach the
			// subclass.
			onProgressUpdate(((Double) extras[0]).doubleValue());
		}
	}

	public abstract void onProgressUpdate(double percent);
}
