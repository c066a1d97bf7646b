// Stands in for Unity's UnityPlayerActivity, the game's launcher activity: it only sets UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unity's activity also builds and shows the player view.
		UnityPlayer.currentActivity = this;
	}
}
