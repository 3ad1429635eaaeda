// Stand-in for the Start.io SDK, which no registry here serves: it only logs the consent given.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
		Log.i("StartAppSDK", "consent " + consentType + "=" + enabled);
	}
}
