// Stand-in for the AdBuddiz ad SDK, which no registry here serves: it caches and shows no ad, it only logs the calls.
package com.purplebrain.adbuddiz.sdk;

import android.app.Activity;
import android.util.Log;

public class AdBuddiz {

	public static void setPublisherKey(String publisherKey) {
		Log.i("AdBuddiz", "stand-in publisher key set");
	}

	public static void cacheAds(Activity activity) {
		Log.i("AdBuddiz", "stand-in cacheAds");
	}

	public static void showAd(Activity activity) {
		Log.i("AdBuddiz", "stand-in showAd");
	}
}
