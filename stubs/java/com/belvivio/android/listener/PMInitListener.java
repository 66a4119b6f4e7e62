// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): result
// of PMManager.init.
package com.belvivio.android.listener;

import com.belvivio.android.service.PMError;

public interface PMInitListener {

	void onInit(String publicKey);

	void onInitFailed(PMError error);
}
