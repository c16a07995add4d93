// Stand-in for the PollFish survey/ad SDK, which no registry here serves: it shows no survey, it only logs the call.
package com.pollfish.main;

import android.app.Activity;
import android.util.Log;

import com.pollfish.constants.Position;

public class PollFish {

	public static void init(Activity activity, String apiKey, Position position, int padding) {
		Log.i("PollFish", "stand-in init at " + position + ", padding " + padding);
	}
}
