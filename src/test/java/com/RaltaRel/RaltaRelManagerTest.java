/*
 * Exercises RaltaRelManager's own calls under Robolectric, one feature per test: lifecycle
 * reports, the Play Services check, wake lock, immersive mode, toasts, provider and account
 * queries, the two-press exit and runtime permissions. Results are read from the Unity messages in
 * UnityPlayer.sent or from Robolectric shadows of the system services.
 */
package com.RaltaRel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.view.View;
import android.widget.Toast;

import com.RaltaRel.Features.ImmersiveMode;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The activity's own calls: lifecycle, device checks, screen, toasts, exit and permissions. */
@RunWith(RobolectricTestRunner.class)
public class RaltaRelManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void lifecycleIsReportedAndDestroyDisposesBilling() throws Exception {
		UnityHost.phone();
		ActivityController<RaltaRelManager> controller = UnityHost.start();
		controller.get().InitPurchase("gem", "key", false);
		UnityHost.settle();
		UnityPlayer.sent.clear();
		// Losing focus clears bAppRunned. Only pause, resume and low memory send messages: the
		// second pause sends OnPause again, while stop and destroy add nothing.
		controller.pause().resume().windowFocusChanged(false);
		assertFalse(RaltaRelManager.bAppRunned);
		controller.get().onLowMemory();
		controller.pause().stop().destroy();
		assertEquals(List.of("RaltaRelManager.OnPause()", "RaltaRelManager.OnResume()", "RaltaRelManager.OnMemoryWarning()",
				"RaltaRelManager.OnPause()"), UnityPlayer.sent);
		// Destroying the activity unbinds the one billing connection that InitPurchase bound.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void playServicesMissingShowsTheErrorDialog() {
		RaltaRelManager activity = UnityHost.start().get();
		// Without UnityHost.phone() the check fails, an error dialog titled Google Play services
		// is shown, and RegisterGCM reports failure at once. After phone() the same activity
		// passes.
		assertFalse(activity.checkPlayServices());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Google Play services", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		activity.RegisterGCM("123456");
		assertEquals(List.of("FFNotificationController.OnNotificationRegisterFailed()"), UnityPlayer.sent);

		UnityHost.phone();
		assertTrue(activity.checkPlayServices());
	}

	@Test
	public void wakeModeHoldsOneLockThenReleasesIt() {
		ActivityController<RaltaRelManager> controller = UnityHost.start();
		RaltaRelManager activity = controller.get();
		activity.EnableWakeupMode(true);
		activity.EnableWakeupMode(true);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Enabling twice acquires the lock only once, and disabling twice releases it without
		// error. A lock still held when the activity is destroyed is released as well.
		assertEquals(1, shadowOf(lock).getTimesHeld());
		activity.EnableWakeupMode(false);
		activity.EnableWakeupMode(false);
		assertFalse(lock.isHeld());

		activity.EnableWakeupMode(true);
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void immersiveModeFollowsFocusOnlyOnceEnabled() {
		// The flag is static and outlives the test, so it is reset before and after. Focus changes
		// leave the window alone until EnableImmersiveMode; after that, regaining focus restores
		// all six flags.
		ImmersiveMode.IsImmersiveModeEnabled = false;
		ActivityController<RaltaRelManager> controller = UnityHost.start();
		View decor = controller.get().getWindow().getDecorView();
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(0, decor.getSystemUiVisibility());

		controller.get().EnableImmersiveMode();
		assertEquals(flags, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertEquals(flags, decor.getSystemUiVisibility());
		ImmersiveMode.IsImmersiveModeEnabled = false;
	}

	@Test
	public void toastShowsTheText() {
		UnityHost.start().get().ShowToastNotification("Welcome back", "1");
		assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
		// The second argument "1" gives a long toast.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void providerIsWiFiOrTheCarrier() {
		UnityHost.phone();
		RaltaRelManager activity = UnityHost.start().get();
		activity.GetTelephoneProvider();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Without WiFi the carrier name is reported; once a WiFi network is connected, the answer
		// is WiFi.
		activity.GetTelephoneProvider();
		assertEquals(List.of("RaltaRelManager.OnProviderCallback(Example Mobile)", "RaltaRelManager.OnProviderCallback(WiFi)"),
				UnityPlayer.sent);
	}

	@Test
	public void googleIdIsTheFirstEmailAccount() {
		RaltaRelManager activity = UnityHost.start().get();
		shadowOf(AccountManager.get(app)).addAccount(new Account("Player One", "com.google"));
		activity.GetGoogleID();
		shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.example"));
		UnityHost.phone();
		activity.GetGoogleID();
		// An account name that is not an email address gives an empty answer, and the com.example
		// account is not used either. The address expected after phone() is neither added account.
		assertEquals(List.of("RaltaRelManager.OnGoogleIDCallback()", "RaltaRelManager.OnGoogleIDCallback(player@example.com)"),
				UnityPlayer.sent);
	}

	@Test
	public void exitMessageEndsTheProcessOnASecondCallInItsWindow() {
		RaltaRelManager activity = UnityHost.start().get();
		activity.ExitMessage("Press back again to quit", 2);
		assertEquals("Press back again to quit", ShadowToast.getTextOfLatestToast());
		assertTrue(FFCountTimer.isBackButtonTwiceClicked);
		// The first call shows the toast and opens the window. Idling the main looper for 1800 ms
		// finishes FFCountTimer and closes the window.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
		assertFalse(FFCountTimer.isBackButtonTwiceClicked);

		activity.ExitMessage("again", 2);
		SecurityManager original = System.getSecurityManager();
		// This security manager allows everything but exit, which turns System.exit into a
		// SecurityException. The second call inside the window is therefore seen as exit with
		// status 0 without ending the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			activity.ExitMessage("again", 2);
			throw new AssertionError("the process did not end");
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(original);
		}
		// Lets the timer still running finish, so the static flag is false for later tests.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
	}

	@Test
	public void permissionInfoListsTheGroupsNotGranted() {
		RaltaRelManager activity = UnityHost.start().get();
		activity.GetPermissionInfo(0);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
		activity.GetPermissionInfo(0);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		activity.GetPermissionInfo(0);
		// A group counts as granted only when all its permissions are. After
		// WRITE_EXTERNAL_STORAGE and GET_ACCOUNTS, STORAGE still lacks READ_EXTERNAL_STORAGE, so
		// only ACCOUNTS drops out.
		assertEquals(List.of("FFPermissionManager.OnGetPermissionInfo(STORAGE|PHONE|ACCOUNTS)",
				"FFPermissionManager.OnGetPermissionInfo(STORAGE|PHONE)", "FFPermissionManager.OnGetPermissionInfo()"),
				UnityPlayer.sent);
	}

	@Test
	public void requestedPermissionAnswersGoBackByGroup() {
		RaltaRelManager activity = UnityHost.start().get();
		activity.ReQuestPermission(0x02);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Bit 0x02 asks for both storage permissions under request code 2, and one grant with one
		// denial reports STORAGE as false. 0x10 asks for CAMERA alone.
		assertEquals(2, request.requestCode);
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
				List.of(request.requestedPermissions));
		UnityHost.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		activity.ReQuestPermission(0x10);
		request = shadowOf(activity).getLastRequestedPermission();
		UnityHost.answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
		assertEquals(List.of("FFPermissionManager.OnPermissionResult(STORAGE|false)",
				"FFPermissionManager.OnPermissionResult(CAMERA|true)"), UnityPlayer.sent);

		activity.ReQuestPermission(0x06);
		// 0x06 makes no new permission request. The later 0x02 starts an activity for result
		// instead, and cancelling it reports STORAGE as false.
		assertEquals(request, shadowOf(activity).getLastRequestedPermission());

		UnityPlayer.sent.clear();
		activity.ReQuestPermission(0x02);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("FFPermissionManager.OnPermissionResult(STORAGE|false)"), UnityPlayer.sent);
	}

	@Test
	public void appConfigureWindowOpensTheAppsSettings() {
		RaltaRelManager activity = UnityHost.start().get();
		// Drops whatever the start itself launched, so the next started activity is the settings
		// screen and nothing follows it.
		shadowOf(activity).getNextStartedActivity();
		activity.OpenAppConfigureWindow();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.RaltaRel", settings.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
