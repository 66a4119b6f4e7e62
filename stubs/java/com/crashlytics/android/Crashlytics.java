// Stand-in for the Crashlytics SDK (not served here): the crash-reporting kit; nothing is reported.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
