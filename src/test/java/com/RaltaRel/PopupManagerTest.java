/*
 * Opens each PopupManager dialog through RaltaRelManager, clicks one button and checks the
 * OnDialogCallback answers sent to Unity. click calls UnityHost.settle() before reading the
 * dialog, since dialogs are shown on the UI thread, and again after the click.
 */
package com.RaltaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The dialogs and the answers that go back to Unity. */
@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

	private RaltaRelManager activity;

	@Before
	public void setUp() {
		activity = UnityHost.start().get();
	}

	/** Clicks a button of the dialog on screen and returns the dialog. */
	private AlertDialog click(int which) throws Exception {
		UnityHost.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
		UnityHost.settle();
		return dialog;
	}

	@Test
	public void messageHasOneButtonThatClosesIt() throws Exception {
		activity.ShowMessage("Notice", "Servers restart at noon", "OK");
		AlertDialog dialog = click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Notice", shadowOf(dialog).getTitle());
		assertEquals("Servers restart at noon", shadowOf(dialog).getMessage());
		// The dialog cannot be dismissed without a button, and its one button sends nothing back.
		assertFalse(shadowOf(dialog).isCancelable());
		assertFalse(dialog.isShowing());
		assertEquals(List.of(), UnityPlayer.sent);
	}

	@Test
	public void yesNoDialogSendsTheAnswer() throws Exception {
		activity.ShowDialog("Quit", "Leave the game?", "Yes", "No");
		click(AlertDialog.BUTTON_POSITIVE);
		activity.ShowDialog("Quit", "Leave the game?", "Yes", "No");
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(List.of("RaltaRelManager.OnDialogCallback(YES)", "RaltaRelManager.OnDialogCallback(NO)"), UnityPlayer.sent);
	}

	@Test
	public void rateDialogOpensTheUrlOnYes() throws Exception {
		String url = "market://details?id=com.RaltaRel";
		// A fresh rate dialog is opened for each of the three buttons. Only the positive one
		// starts an activity, so the next started activity is its view intent for the URL.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
			activity.ShowRatePopup("Rate us", "Enjoying the game?", "Rate", "Later", "No", url);
			click(which);
		}
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
		assertEquals(List.of("RaltaRelManager.OnDialogCallback(YES)", "RaltaRelManager.OnDialogCallback(LATER)",
				"RaltaRelManager.OnDialogCallback(NO)"), UnityPlayer.sent);
	}
}
