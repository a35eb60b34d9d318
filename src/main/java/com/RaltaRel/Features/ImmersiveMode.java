/*
 * Hides the status and navigation bars of the current Unity activity with sticky immersive flags.
 * enableImmersiveMode turns on the static switch and applies the flags at once; after that,
 * onWindowFocusChanged reapplies them on each focus gain, and it does nothing while the switch is
 * off.
 */
package com.RaltaRel.Features;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;

import com.unity3d.player.UnityPlayer;

@SuppressLint("NewApi")
public class ImmersiveMode {

	public static boolean IsImmersiveModeEnabled = false;

	public static void enableImmersiveMode() {		
		IsImmersiveModeEnabled = true;		
		onWindowFocusChanged(true);
	}

	/**
	 * Once enabled, each regained focus sets the sticky immersive full-screen flags again.
	 */
	public static void onWindowFocusChanged(boolean hasFocus) {
		if (!IsImmersiveModeEnabled || !hasFocus)
			return;

		final Activity activity = UnityPlayer.currentActivity;
		// setSystemUiVisibility touches a view, so it is posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		});
	}
}
