/*
 * Base Handler bound to the main looper, so its messages run on the UI thread whichever thread
 * builds it; subclasses read the activity from mActivity, which can already be cleared.
 */
package jp.co.belvetro.companionplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Handler of the activity's messages; holds the activity weakly, so a queued message does not
 * keep a finished activity alive.
 */
public class ReceiveHandler extends Handler {
	protected final WeakReference<Activity> mActivity;

	public ReceiveHandler(Activity activity) {
		super(Looper.getMainLooper());
		mActivity = new WeakReference<Activity>(activity);
	}
}
