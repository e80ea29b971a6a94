/*
 * Makes Robolectric look like a freshly started host app. start resets two static fields by
 * reflection, writes the app key meta-data, registers a launcher activity and puts another package
 * in the foreground. Box and await let tests wait for callbacks that arrive on other threads while
 * the main looper keeps running. The remaining helpers read posted notifications, fire scheduled
 * alarms and serve a picture over local HTTP.
 */
package com.igaworks.liveops;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the host app: its manifest meta-data, launcher activity and running task. */
public final class TestApp {
	/**
	 * Written as the igaworks_app_key meta-data by start.
	 */
	public static final String APP_KEY = "test-app-key";

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** What a callback got. */
	public static final class Box<T> {
		/**
		 * The three fields are volatile because callbacks may set them on background threads while
		 * await polls on the test thread.
		 */
		public volatile T value;
		public volatile Exception error;
		public volatile boolean done;

		public void set(T value, Exception error) {
			this.value = value;
			this.error = error;
			// done is written last, so once a waiter sees it true the value and error are already
			// visible.
			this.done = true;
		}

		public Box<T> await() {
			TestApp.await(() -> done);
			return this;
		}
	}

	/**
	 * A freshly started app process: its key meta-data, a launcher activity, another app in the
	 * foreground, and no user logged in.
	 */
	public static Context start() {
		Context ctx = context();
		try {
			// Static state otherwise carries over between tests in the same process, so the
			// logged-in user and the receiver flag are cleared here; a renamed field fails with
			// AssertionError.
			java.lang.reflect.Field user = com.igaworks.liveops.core.LiveOpsUser.class.getDeclaredField("staticUser");
			user.setAccessible(true);
			user.set(null, null);
			java.lang.reflect.Field receiverSet = com.igaworks.liveops.gcm.GCMBroadcastReceiver.class.getDeclaredField("mReceiverSet");
			receiverSet.setAccessible(true);
			receiverSet.set(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		metaData().putString("igaworks_app_key", APP_KEY);
		ComponentName launcher = new ComponentName(ctx.getPackageName(), "com.igaworks.liveops.MainActivity");
		shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(launcher);
		// A MAIN/LAUNCHER filter makes a launcher-intent query on the package resolve to
		// MainActivity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(launcher, filter);
		// Another package on top, so the app starts out counted as in the background.
		setForeground("com.other.app");
		return ctx;
	}

	public static Bundle metaData() {
		ApplicationInfo ai = shadowOf(context().getPackageManager())
				.getInternalMutablePackageInfo(context().getPackageName()).applicationInfo;
		// metaData is null until something is added; creating it lets callers put and remove
		// entries directly on the app's own bundle.
		if (ai.metaData == null) ai.metaData = new Bundle();
		return ai.metaData;
	}

	/** pkg null: the app sees no task, as newer platforms show it none but its own. */
	public static void setForeground(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// For "com.other.app" the top activity is com.other.app/com.other.app.Main; with null the
		// task is built but an empty list is set.
		task.topActivity = new ComponentName(String.valueOf(pkg), pkg + ".Main");
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(pkg == null ? Collections.<ActivityManager.RunningTaskInfo>emptyList() : Collections.singletonList(task));
	}

	/** Runs the main looper until cond holds; fails after 15 s. */
	public static void await(BooleanSupplier cond) {
		// The deadline is 15000 ms from the call; the condition is polled every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
			// Runs work already posted to the main looper, so callbacks posted there can set the
			// condition.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Fires every scheduled alarm and lets its receiver run. */
	public static void fireAlarms() {
		AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) shadowOf(am).fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A plain HTTP server on this machine that serves a 64x512 PNG at the returned URL. */
	public static com.sun.net.httpserver.HttpServer pictureServer() throws java.io.IOException {
		// Port 0 lets the system choose a free port, which pictureUrl reads back.
		com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/picture.png", ex -> {
			// Read from test resources on each request; the Content-Length sent equals the body
			// length.
			byte[] png = TestApp.class.getResourceAsStream("/picture.png").readAllBytes();
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		s.start();
		return s;
	}

	public static String pictureUrl(com.sun.net.httpserver.HttpServer s) {
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/picture.png";
	}

	public static String text(Notification n, String extra) {
		CharSequence s = n.extras.getCharSequence(extra);
		// Null when the notification has no such extra.
		return s == null ? null : s.toString();
	}
}
