/*
 * Checks under Robolectric that RaltaRelManager's GCM registration reports to
 * FFNotificationController. Also checks that AddNotification schedules alarms that either post
 * notifications or are cancelled, including alarms set before an activity restart.
 */
package com.RaltaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** GCM registration and local notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	private RaltaRelManager activity;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		UnityHost.phone();
		activity = UnityHost.start().get();
		notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
	}

	@Test
	public void registerGcmSendsTheIdThenTheStoredOne() throws Exception {
		// The empty sender of the second call still yields the id from the first, prefixed with
		// the package name.
		activity.RegisterGCM("123456");
		UnityHost.settle();
		activity.RegisterGCM("");
		UnityHost.settle();
		assertEquals(List.of("FFNotificationController.OnNotificationRegistered(com.RaltaRel:123456)",
				"FFNotificationController.OnNotificationRegistered(com.RaltaRel:123456)"), UnityPlayer.sent);
	}

	@Test
	public void registerGcmFailsForAnInvalidSender() throws Exception {
		activity.RegisterGCM("sender");
		UnityHost.settle();
		assertEquals(List.of("FFNotificationController.OnNotificationRegisterFailed()"), UnityPlayer.sent);
	}

	@Test
	public void addNotificationPostsWhenDue() throws Exception {
		activity.RegisterGCM("123456");
		activity.AddNotification(5, "hello");
		// For a notification due after 5, nothing is posted after a wait of 1. After a further
		// wait of 10, the first notification carries the app name as title, the given text and a
		// real icon.
		UnityHost.wait(1);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		UnityHost.wait(10);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("RaltaRel", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertNotEquals(0, notification.getSmallIcon().getResId());
	}

	@Test
	public void cancelNotificationsCancelsEveryAlarm() throws Exception {
		activity.RegisterGCM("123456");
		activity.AddNotification(5, "a");
		activity.AddNotification(5, "b");
		// Each AddNotification schedules its own alarm, so two calls leave two.
		assertEquals(2, shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		activity.CancelNotifications();
		UnityHost.wait(10);
		assertTrue(shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void cancelNotificationsReachesAlarmsSetBeforeARestart() throws Exception {
		activity.RegisterGCM("123456");
		activity.AddNotification(60, "a");
		activity.AddNotification(60, "b");
		// A fresh activity plays the app after a restart. Its CancelNotifications must remove the
		// alarms the first activity scheduled 60 ahead.
		RaltaRelManager restarted = UnityHost.start().get();
		restarted.RegisterGCM("123456");
		restarted.CancelNotifications();
		assertTrue(shadowOf(restarted.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
	}
}
