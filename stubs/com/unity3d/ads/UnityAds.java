// Stand-in for the Unity Ads SDK, which no registry here serves. There is no ad server: initialize
// reports completion, every load reports that no ad was filled, and show reports a failure.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UnityAds {

	public enum UnityAdsInitializationError { INTERNAL_ERROR }

	public enum UnityAdsLoadError { NO_FILL }

	public enum UnityAdsShowError { NOT_READY }

	public enum UnityAdsShowCompletionState { COMPLETED }

	public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
		Log.i("UnityAds", "initialize " + gameId);
		// The listener is called before initialize returns; the real SDK reports completion
		// asynchronously, once its own start-up has finished.
		listener.onInitializationComplete();
	}

	public static void load(String placementId, IUnityAdsLoadListener listener) {
		Log.i("UnityAds", "load " + placementId + ": no ad server here");
		listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no ad server here");
	}

	public static void show(Activity activity, String placementId, UnityAdsShowOptions options, IUnityAdsShowListener listener) {
		Log.i("UnityAds", "show " + placementId + ": no ad server here");
		if (listener != null) {
			listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "no ad server here");
		}
	}
}
