package com.RaltaRel.Features;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

/**
 * Dialogs for Unity, shown on the UI thread of the current activity. None can be cancelled, so an
 * answer always comes; the yes/no and rate answers go to the Unity object RaltaRelManager as
 * OnDialogCallback.
 */
public class PopupManager {

	private static final String UNITY_RECEIVER = "RaltaRelManager";
	private static final String UNITY_FUNC_DIALOG = "OnDialogCallback";

	public static void ShowMessage(String strTitle, String strMsg, String strOk) {
		show(builder(strTitle, strMsg).setPositiveButton(strOk, null));
	}

	public static void ShowDialog(String strTitle, String strMsg, String strYes, String strNo) {
		show(builder(strTitle, strMsg)
				.setPositiveButton(strYes, answer("YES"))
				.setNegativeButton(strNo, answer("NO")));
	}

	public static void ShowRateDialog(String strTitle, String strMsg, String strYes, String strLater, String strNo,
			final String strURL) {
		show(builder(strTitle, strMsg)
				.setPositiveButton(strYes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						UnityPlayer.currentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strURL)));
						UnityPlayer.UnitySendMessage(UNITY_RECEIVER, UNITY_FUNC_DIALOG, "YES");
					}
				})
				.setNeutralButton(strLater, answer("LATER"))
				.setNegativeButton(strNo, answer("NO")));
	}

	private static AlertDialog.Builder builder(String strTitle, String strMsg) {
		return new AlertDialog.Builder(UnityPlayer.currentActivity)
				.setTitle(strTitle)
				.setMessage(strMsg)
				.setCancelable(false);
	}

	// Unity calls from its own thread; a dialog is made and shown on the UI thread.
	private static void show(final AlertDialog.Builder builder) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				builder.show();
			}
		});
	}

	private static DialogInterface.OnClickListener answer(final String answer) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage(UNITY_RECEIVER, UNITY_FUNC_DIALOG, answer);
			}
		};
	}
}
