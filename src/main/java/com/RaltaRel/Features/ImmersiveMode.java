package com.RaltaRel.Features;

import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public class ImmersiveMode {

	public static boolean IsImmersiveModeEnabled = false;

	/**
	 * The flag is set first, so the focus handler sees it enabled.
	 */
	public static void enableImmersiveMode() {		
		IsImmersiveModeEnabled = true;		
		onWindowFocusChanged(true);
	}

	public static void onWindowFocusChanged(boolean hasFocus) {
	}
}
