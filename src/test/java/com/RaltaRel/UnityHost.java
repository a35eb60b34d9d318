/*
 * Runs RaltaRelManager under Robolectric as Unity would, driven by a script file named by the
 * "calls" system property. phone() must run before start() so that the Play services package and
 * the billing binding already exist when the activity is created. Each script line either advances
 * the clock and fires due alarms, or calls an activity method by reflection. After each line,
 * settle() drains the main looper and the AsyncTask pool, and showScreen prints only what changed
 * since the previous line. The last-seen fields are the state shared between successive showScreen
 * calls; showScreen also cancels each new purchase screen and grants each new permission request.
 */
package com.RaltaRel;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.InAppBillingStore;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The example host: plays Unity's part, and the phone's, under Robolectric. It starts
 * RaltaRelManager on a player's phone, calls it line by line from a file as the game's C# does
 * ("Name|arg|arg"; "wait|N" lets N seconds pass and fires the alarms that fall due), and prints
 * every UnitySendMessage and what the screen shows. The buyer leaves a purchase screen unpaid and
 * the user allows a permission request.
 *
 * mvn -B test -Dtest=UnityHost -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

	/**
	 * Toast, dialog, purchase screen and permission request already seen, compared by identity so
	 * that each one is printed or answered only once.
	 */
	private Toast lastToast;
	private Dialog lastDialog;
	private ShadowActivity.IntentSenderRequest lastPurchaseScreen;
	private ShadowActivity.PermissionsRequest lastPermissionRequest;
	/**
	 * Starts at "none", the state reported while no wake lock exists, so nothing is printed until
	 * a lock is created.
	 */
	private String lastWakeLock = "none";
	/**
	 * Starts at zero, so the flags are printed the first time any bit is set.
	 */
	private int lastSystemUi;
	/**
	 * add returns false for a notification already in the set, which keeps it from being printed
	 * again.
	 */
	private final Set<Notification> shownNotifications = new HashSet<Notification>();

	/**
	 * Sets the phone up as a player's phone is: Google Play services installed, a carrier, a Google
	 * account, and the Play Store's billing service bound to the stand-in store, which it returns.
	 */
	static InAppBillingStore phone() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// GooglePlayServicesUtil reports SUCCESS only when this package is installed, so removing
		// it would make the activity see Play services as missing.
		shadowOf(app.getPackageManager()).installPackage(playServices);
		shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Example Mobile");
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));

		InAppBillingStore store = new InAppBillingStore(app);
		// A bindService call for this component gets the store as its binder, so the activity's
		// billing calls reach the store in the same process.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		// Returned so that a caller can call sell on it and make the store own a purchase.
		return store;
	}

	/** Unity starts the activity: created, resumed and focused. What it sent so far is cleared. */
	static ActivityController<RaltaRelManager> start() {
		// setup() takes the activity through create, start and resume and makes it visible; window
		// focus is then given as well.
		ActivityController<RaltaRelManager> controller = Robolectric.buildActivity(RaltaRelManager.class).setup().windowFocusChanged(true);
		// Cleared so that only messages sent after startup remain in the list.
		UnityPlayer.sent.clear();
		return controller;
	}

	/** Lets the UI thread and the background work finish. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after two quiet checks in a row, because one idle check can fall between a
		// background task ending and the UI work it posts. The cap of 1000 rounds, each sleeping 5
		// ms, makes this return even if work never stops.
		for (int i = 0, quiet = 0; quiet < 2 && i < 1000; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(5);
			// Quiet means every task submitted to the AsyncTask pool has completed and the main
			// looper has nothing left to run.
			boolean idle = pool.getTaskCount() == pool.getCompletedTaskCount() && shadowOf(getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
		}
	}

	/** Lets seconds pass and fires the alarms that fall due by then. */
	static void wait(int seconds) throws InterruptedException {
		// The due time is taken before the clock moves, so wait|60 fires every alarm due within 60
		// seconds of now. The 1000L keeps large second counts from overflowing int.
		long due = Calendar.getInstance().getTimeInMillis() + seconds * 1000L;
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() <= due)
				alarms.fireAlarm(alarm);
		}
		settle();
	}

	/** Calls the activity's method by name, the text turned into each parameter's type. */
	static Object call(Activity activity, String[] call) throws Exception {
		// The first public method with that name and argument count wins, and getMethods returns
		// methods in no set order, so same-count overloads are ambiguous.
		for (Method method : activity.getClass().getMethods()) {
			if (!method.getName().equals(call[0]) || method.getParameterCount() != call.length - 1)
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[types.length];
			for (int i = 0; i < args.length; i++) {
				String text = call[i + 1];
				// Integer.decode also reads hex and octal, so "0x10" gives 16 and "010" gives 8.
				// Boolean.valueOf gives true only for "true" in any case; any other parameter type
				// receives the raw text.
				args[i] = types[i] == int.class ? Integer.decode(text) : types[i] == boolean.class ? Boolean.valueOf(text) : text;
			}
			return method.invoke(activity, args);
		}
		throw new IllegalArgumentException("No such call: " + String.join("|", call));
	}

	/** The system's permission screen answers the activity's request, one result a permission. */
	static void answerPermissionRequest(Activity activity, int... results) {
		// The permission request is read back as an activity started for result. Results pair with
		// the requested names by index.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void run() throws Exception {
		phone();
		ActivityController<RaltaRelManager> controller = start();
		RaltaRelManager activity = controller.get();
		settle();
		// Throws if the calls property is unset.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// A comment line needs # in the first column.
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			// The -1 limit keeps trailing empty fields, so "Name|a|" passes two arguments, the
			// second one empty.
			String[] call = line.split("\\|", -1);
			if (call[0].equals("wait")) {
				wait(Integer.parseInt(call[1]));
			} else {
				Object result = call(activity, call);
				// A void method returns null, so nothing is printed for it.
				if (result != null)
					System.out.println("  returned " + result);
				settle();
			}
			showScreen(activity);
		}
		System.out.println("> the player leaves the game");
		// Teardown follows Unity's order: pause, low-memory warning, then stop and destroy.
		controller.pause();
		activity.onLowMemory();
		controller.stop().destroy();
	}

	/** Prints what the screen shows now, and plays the buyer's and the user's part. */
	private void showScreen(RaltaRelManager activity) throws Exception {
		if (ShadowToast.getLatestToast() != lastToast) {
			lastToast = ShadowToast.getLatestToast();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (ShadowDialog.getLatestDialog() != lastDialog) {
			lastDialog = ShadowDialog.getLatestDialog();
			AlertDialog dialog = (AlertDialog) lastDialog;
			List<String> buttons = new ArrayList<String>();
			// Buttons are listed positive, neutral, negative; absent or hidden ones are left out.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE)
					buttons.add(button.getText().toString());
			}
			System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage() + " " + buttons);
		}
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		String wakeLockState = wakeLock == null ? "none" : wakeLock.isHeld() ? "held" : "released";
		if (!wakeLockState.equals(lastWakeLock))
			System.out.println("  wake lock: " + (lastWakeLock = wakeLockState));
		int systemUi = activity.getWindow().getDecorView().getSystemUiVisibility();
		if (systemUi != lastSystemUi)
			System.out.println("  system UI flags: 0x" + Integer.toHexString(lastSystemUi = systemUi));
		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			if (shownNotifications.add(notification))
				System.out.println("  notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
						+ notification.extras.getString(Notification.EXTRA_TEXT));
		}
		Intent started;
		// Each call removes one recorded intent, so this loop empties the queue and prints each
		// started intent only once.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null)
			System.out.println("  started: " + started.toUri(0));

		ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(activity).getLastIntentSenderRequest();
		if (purchaseScreen != null && purchaseScreen != lastPurchaseScreen) {
			lastPurchaseScreen = purchaseScreen;
			System.out.println("  purchase screen (request " + purchaseScreen.requestCode + "): the buyer leaves without paying");
			// The activity gets RESULT_CANCELED with no data for the purchase screen's request
			// code, just as when the buyer backs out.
			shadowOf(activity).callOnActivityResult(purchaseScreen.requestCode, Activity.RESULT_CANCELED, null);
			settle();
		}
		ShadowActivity.PermissionsRequest permissionRequest = shadowOf(activity).getLastRequestedPermission();
		if (permissionRequest != null && permissionRequest != lastPermissionRequest) {
			lastPermissionRequest = permissionRequest;
			String[] permissions = permissionRequest.requestedPermissions;
			System.out.println("  permission request (" + permissionRequest.requestCode + "): " + String.join(", ", permissions) + ", allowed");
			// Granting at app level comes before the answer, so a permission check made while
			// handling the result already sees the grant.
			shadowOf(activity.getApplication()).grantPermissions(permissions);
			int[] granted = new int[permissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			answerPermissionRequest(activity, granted);
			settle();
		}
	}
}
