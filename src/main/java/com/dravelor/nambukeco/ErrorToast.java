package com.dravelor.nambukeco;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a download's error as a toast. The downloads run on background threads, so the toast is
 * made on the activity's UI thread.
 */
class ErrorToast {

	static void show(final Activity activity, final Exception e) {
		// The toast is posted, so it may appear after show() has returned.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity.getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
			}
		});
	}
}
