// Stand-in for the Crashlytics Answers SDK (not served here): events are written to the log
// (tag "Answers") instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.toString());
	}

	public void logLogin(LoginEvent event) {
		Log.i("Answers", event.toString());
	}
}
