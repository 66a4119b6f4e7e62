// Stand-in for the Crashlytics Answers SDK (not served here): a login attempt, by method and outcome.
package com.crashlytics.android.answers;

public class LoginEvent {
	private String method;
	private boolean success;

	public LoginEvent putMethod(String method) {
		this.method = method;
		return this;
	}

	public LoginEvent putSuccess(boolean success) {
		this.success = success;
		return this;
	}

	@Override
	public String toString() {
		return "LoginEvent method=" + method + " success=" + success;
	}
}
