// Stand-in for Unity's UnityPlayerActivity: the activity that hosts the engine. Unity is not
// rebuilt; creating it makes it UnityPlayer.currentActivity, as Unity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
