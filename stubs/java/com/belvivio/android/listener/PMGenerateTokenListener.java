// Stand-in for the Belvivio Android SDK (com.belvivio.android, only partly vendored here): result
// of PMManager.generateToken.
package com.belvivio.android.listener;

import com.belvivio.android.service.PMError;

public interface PMGenerateTokenListener {

	void onGenerateToken(String token);

	void onGenerateTokenFailed(PMError error);
}
