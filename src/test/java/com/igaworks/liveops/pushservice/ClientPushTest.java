/*
 * Checks locally scheduled pushes: each IgawLiveOps client-push call sets an alarm,
 * TestApp.fireAlarms runs its receiver, and the resulting notification is read from the
 * notification manager. The tests cover normal, big-text and big-picture styles, the fallback when
 * the picture cannot be fetched, suppression while the app is in the foreground, cancelling by id
 * and choosing the small icon.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;

import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientPushTest {

	@Test
	public void normalClientPushIsShownWhenDue() {
		Context ctx = start();
		IgawLiveOps.setNormalClientPushEvent(ctx, 60, "Come back!", 7, false);
		// fireAlarms fires every scheduled alarm regardless of its due time, so the 60 delay needs
		// no waiting.
		fireAlarms();
		Notification n = notifications().get(0);
		assertEquals("Come back!", text(n, Notification.EXTRA_TEXT));
		assertEquals("Back end", text(n, Notification.EXTRA_TITLE));
	}

	@Test
	public void bigTextAndBigPictureClientPushes() throws Exception {
		Context ctx = start();
		IgawLiveOps.setBigTextClientPushEvent(ctx, 0, "text", "Big title", "A long text", "summary", 1, true);
		fireAlarms();
		Notification n = notifications().get(0);
		// "A long text" becomes the expanded text and "Big title" the expanded title.
		assertEquals("A long text", text(n, Notification.EXTRA_BIG_TEXT));
		assertEquals("Big title", text(n, Notification.EXTRA_TITLE_BIG));

		HttpServer images = pictureServer();
		try {
			IgawLiveOps.setBigPictureClientPushEvent(ctx, 0, "picture", "Picture title", "", pictureUrl(images), 2, true);
			fireAlarms();
			// The picture is fetched over HTTP before the second notification appears, so the test
			// waits for it; the server is stopped in finally even on a timeout.
			await(() -> notifications().size() == 2);
		} finally {
			images.stop(0);
		}
		Bitmap picture = (Bitmap) notifications().get(1).extras.getParcelable(Notification.EXTRA_PICTURE);
		// The served 64x512 image arrives as 32x256, half on each side.
		assertEquals(256, picture.getHeight());
		assertEquals(32, picture.getWidth());
		// The argument "picture" appears as the summary text.
		assertEquals("picture", text(notifications().get(1), Notification.EXTRA_SUMMARY_TEXT));
	}

	@Test
	public void unreachablePictureFallsBackToBigText() {
		Context ctx = start();
		// Nothing listens on port 1, so the download fails and the push is shown in big-text style
		// with its title and no picture.
		IgawLiveOps.setBigPictureClientPushEvent(ctx, 0, "picture", "Picture title", "sum", "http://127.0.0.1:1/none.png", 3, true);
		fireAlarms();
		await(() -> notifications().size() == 1);
		assertEquals("Picture title", text(notifications().get(0), Notification.EXTRA_TITLE_BIG));
		assertNull(notifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE));
	}

	@Test
	public void nothingIsShownInForegroundUnlessAlwaysShown() {
		Context ctx = start();
		setForeground(ctx.getPackageName());
		// With the app on top, a push whose last flag is false shows nothing, and a push with a
		// negative delay shows nothing even with the flag true.
		IgawLiveOps.setNormalClientPushEvent(ctx, 0, "hidden", 1, false);
		IgawLiveOps.setNormalClientPushEvent(ctx, -1, "negative delay", 2, true);
		fireAlarms();
		assertTrue(notifications().isEmpty());
		IgawLiveOps.setNormalClientPushEvent(ctx, 0, "shown", 3, true);
		fireAlarms();
		assertEquals("shown", text(notifications().get(0), Notification.EXTRA_TEXT));
		// With no visible task, the app does not count as in the foreground, so a push whose flag
		// is false is shown; the newest notification is at the end of the list.
		setForeground(null);
		IgawLiveOps.setNormalClientPushEvent(ctx, 0, "no task", 4, false);
		fireAlarms();
		assertEquals("no task", text(notifications().get(notifications().size() - 1), Notification.EXTRA_TEXT));
	}

	@Test
	public void cancelRemovesTheAlarm() {
		Context ctx = start();
		IgawLiveOps.setNormalClientPushEvent(ctx, 60, "later", 5, true);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		IgawLiveOps.cancelClientPushEvent(ctx, 5);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationIconNameChoosesTheSmallIcon() {
		Context ctx = start();
		// The app icon is set so that the fallback can be told apart from the named drawable.
		shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo.icon = android.R.drawable.sym_def_app_icon;
		IgawLiveOps.setNotificationIconName(ctx, "ic_launcher");
		// The icon name is stored asynchronously, so the test waits until it reads back.
		await(() -> "ic_launcher".equals(LiveOpsPushService.getNotificationIconName(ctx)));
		IgawLiveOps.setNormalClientPushEvent(ctx, 0, "custom", 1, true);
		fireAlarms();
		// The name resolves to the app's own ic_launcher drawable.
		assertEquals(R.drawable.ic_launcher, notifications().get(0).getSmallIcon().getResId());

		IgawLiveOps.setNotificationIconName(ctx, "no_such_icon");
		await(() -> "no_such_icon".equals(LiveOpsPushService.getNotificationIconName(ctx)));
		IgawLiveOps.setNormalClientPushEvent(ctx, 0, "app icon", 1, true);
		fireAlarms();
		// An unknown name falls back to the app icon.
		assertEquals(android.R.drawable.sym_def_app_icon, notifications().get(0).getSmallIcon().getResId());
	}
}
