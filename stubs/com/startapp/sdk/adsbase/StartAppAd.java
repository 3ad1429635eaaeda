// Stand-in for the Start.io SDK's ads. There is no ad server: it logs each call and shows nothing.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	public static void disableSplash() {
		Log.i("StartAppAd", "splash off");
	}

	public static void showAd(Context context) {
		Log.i("StartAppAd", "showAd: no ad server here");
	}

	public static void onBackPressed(Context context) {
		Log.i("StartAppAd", "onBackPressed: no ad server here");
	}
}
