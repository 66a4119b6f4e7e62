// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here). Card
// payments are a paid service that cannot be reached here: init succeeds (it only keeps the key),
// and every token request is refused with a card bridge error. Results reach the listeners on the
// main thread, as replies would.
package com.belvivio.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvivio.android.factory.PMPaymentMethod;
import com.belvivio.android.factory.PMPaymentParams;
import com.belvivio.android.listener.PMGenerateTokenListener;
import com.belvivio.android.listener.PMInitListener;

import java.util.ArrayList;
import java.util.List;

public final class PMManager {

	private static final List<PMInitListener> initListeners = new ArrayList<PMInitListener>();
	private static final List<PMGenerateTokenListener> tokenListeners = new ArrayList<PMGenerateTokenListener>();
	private static boolean initialized;

	public static boolean isInit() {
		return initialized;
	}

	/**
	 * listener, when given, hears this init's result besides the listeners added with addListener
	 * (also those added right after this call). endpoint is not used: no server is reached.
	 */
	public static void init(Context context, PMService.ServiceMode mode, final String publicKey, final PMInitListener listener, String endpoint) {
		initialized = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInit(publicKey);
				}
				for (PMInitListener initListener : initListeners) {
					initListener.onInit(publicKey);
				}
			}
		});
	}

	public static void addListener(PMInitListener listener) {
		initListeners.add(listener);
	}

	public static void addListener(PMGenerateTokenListener listener) {
		tokenListeners.add(listener);
	}

	public static void generateToken(Context context, PMPaymentMethod paymentMethod, PMPaymentParams paymentParams, PMService.ServiceMode mode, String publicKey) {
		final PMError refusal = new PMError(PMError.BridgeError.UNKNOWN, "Card tokenization is not available");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (PMGenerateTokenListener tokenListener : tokenListeners) {
					tokenListener.onGenerateTokenFailed(refusal);
				}
			}
		});
	}
}
