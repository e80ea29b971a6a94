/*
 * Drives the GCM path end to end. gcm sends GCM's ordered broadcast to the app, and handOn starts
 * GCMIntentService with the intent the receiver passed on, since Robolectric records started
 * services without running them. The tests then check the registration requests sent to the
 * services framework, the StandInServer's registration records, GCMRegistrar's stored state,
 * notifications built from push payloads, deep-link delivery, the popup dialog and the logger's
 * test mode.
 */
package com.igaworks.liveops.pushservice;

import static com.igaworks.liveops.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.common.LiveOpsLogger;
import com.igaworks.liveops.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * LiveOps's own GCM sender; by the assertion below, messages from another sender are passed on
	 * unless they carry the sender-id flag.
	 */
	private static final String GCM_SENDER = PushServiceImpl.gcmSenderId;

	private Context ctx;
	private Application app;
	private StandInServer server;
	private String puid;

	@Before
	public void setUp() throws Exception {
		ctx = start();
		app = (Application) ctx;
		server = StandInServer.start();
		puid = DeviceIDManger.getInstance(ctx).getAESPuid(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** GCM's ordered broadcast to the app; returns whether the receiver handed it on. */
	private boolean gcm(Intent intent) {
		// The package is set so only this app's receivers get the broadcast; idling the looper
		// lets the receiver run.
		ctx.sendOrderedBroadcast(intent.setPackage(ctx.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		return handOn();
	}

	/** Starts GCMIntentService with the intent handed to it, as the system would. */
	private boolean handOn() {
		Intent intent = shadowOf(app).getNextStartedService();
		// No started service means the receiver did not hand the intent on.
		if (intent == null) return false;
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// create and startCommand deliver the intent the way the system would start the service.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		return true;
	}

	private Intent push() {
		// A push carrying ck and sub_ck tracking values, a title, a message and a JSON deep link.
		return new Intent(RECEIVE).putExtra("from", GCM_SENDER).putExtra("ck", "11").putExtra("sub_ck", "22")
				.putExtra("title", "Hello").putExtra("msg", "A message").putExtra("deepLink", "{\"level\":3}");
	}

	@Test
	public void initializeRegistersWithGcmAndTellsTheBackend() throws Exception {
		IgawLiveOps.initialize(ctx);
		// Without the services framework package, initialize sends no registration request.
		assertNull("no Google services: push is not supported", shadowOf(app).getNextStartedService());

		// Adding the package lets the device check pass.
		shadowOf(ctx.getPackageManager()).addPackage("com.google.android.gsf");
		IgawLiveOps.initialize(ctx);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals(PushServiceImpl.gcmSenderId, register.getStringExtra("sender"));
		assertNotNull(register.getParcelableExtra("app"));
		IgawLiveOps.initialize(ctx, "id1,id2");
		// Extra sender ids are appended after LiveOps's own, comma-separated.
		assertEquals(PushServiceImpl.gcmSenderId + ",id1,id2", shadowOf(app).getNextStartedService().getStringExtra("sender"));

		assertTrue(gcm(new Intent(REGISTRATION).putExtra("registration_id", "reg-1")));
		await(() -> GCMRegistrar.isRegisteredOnServer(ctx));
		// The on-server flag and the server's records are reset, so the next initialize must send
		// the stored "reg-1" again without a new GCM request.
		GCMRegistrar.setRegisteredOnServer(ctx, false);
		server.registrations.clear();
		IgawLiveOps.initialize(ctx);
		await(() -> GCMRegistrar.isRegisteredOnServer(ctx));
		assertEquals("reg-1", server.registrations.get(puid));
		assertNull("registered already: no new GCM request", shadowOf(app).getNextStartedService());
	}

	@Test
	public void registrationRepliesReachTheBackend() throws Exception {
		assertTrue(gcm(new Intent(REGISTRATION).putExtra("registration_id", "reg-1")));
		await(() -> GCMRegistrar.isRegisteredOnServer(ctx));
		assertEquals("reg-1", GCMRegistrar.getRegistrationId(ctx));
		assertEquals("reg-1", server.registrations.get(puid));

		// An unregistered reply sends an empty id to the backend, clears the stored id and drops
		// the on-server flag.
		assertTrue(gcm(new Intent(REGISTRATION).putExtra("unregistered", ctx.getPackageName())));
		await(() -> "".equals(server.registrations.get(puid)));
		await(() -> !GCMRegistrar.isRegisteredOnServer(ctx));
		assertEquals("", GCMRegistrar.getRegistrationId(ctx));

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// SERVICE_NOT_AVAILABLE schedules a retry alarm addressed to LiveOpsGCMBroadcastReceiver,
		// the stored retry receiver.
		assertTrue(gcm(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE")));
		await(() -> !shadowOf(am).getScheduledAlarms().isEmpty());
		ShadowAlarmManager.ScheduledAlarm retry = shadowOf(am).getScheduledAlarms().get(0);
		assertEquals(LiveOpsGCMBroadcastReceiver.class.getName(),
				shadowOf(retry.operation).getSavedIntent().getComponent().getClassName());
		// Firing the alarm delivers the retry broadcast; the receiver hands it to the service,
		// which sends a new registration request with LiveOps's sender id.
		shadowOf(am).fireAlarm(retry);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(handOn());
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(PushServiceImpl.gcmSenderId, shadowOf(app).getNextStartedService().getStringExtra("sender"));
	}

	@Test
	public void pushMessagesBecomeNotifications() throws Exception {
		// The push becomes a notification, and its ck and sub_ck are stored for later tracking.
		assertTrue(gcm(push()));
		await(() -> notifications().size() == 1);
		Notification n = notifications().get(0);
		assertEquals("Hello", text(n, Notification.EXTRA_TITLE));
		assertEquals("A message", text(n, Notification.EXTRA_BIG_TEXT));
		assertEquals("{\"level\":3}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY));
		assertEquals("11", LiveOpsPushService.framework().getCk(ctx));
		assertEquals("22", LiveOpsPushService.framework().getSck(ctx));

		// A message from another sender is not handed to the service.
		assertFalse("another sender's message is passed on", gcm(push().putExtra("from", "123")));
		setForeground(null);
		// With no visible task, a push with genWhileRun "false" is still shown.
		assertTrue(gcm(push().putExtra("genWhileRun", "false").putExtra("msg", "No task")));
		await(() -> "No task".equals(text(notifications().get(0), Notification.EXTRA_BIG_TEXT)));

		HttpServer images = pictureServer();
		try {
			// The sender-id flag makes another sender's message handled, and the img URL is
			// fetched into a big picture.
			assertTrue(gcm(push().putExtra("from", "123").putExtra("com.igaworks.liveops.sender.id", "true")
					.putExtra("img", pictureUrl(images))));
			await(() -> notifications().get(0).extras.getParcelable(Notification.EXTRA_PICTURE) != null);
		} finally {
			images.stop(0);
		}
	}

	@Test
	public void deletedMessagesAreCounted() {
		assertTrue(gcm(new Intent(RECEIVE).putExtra("from", GCM_SENDER).putExtra("message_type", "deleted_messages")
				.putExtra("total_deleted", "7")));
		await(() -> notifications().size() == 1);
		assertEquals("From GCM: server deleted 7 pending messages!", notifications().get(0).tickerText.toString());
	}

	@Test
	public void deepLinksReachTheAppOrTheBrowser() throws Exception {
		JSONObject[] received = new JSONObject[1];
		IgawLiveOps.setLiveOpsNotificationCallback(deepLink -> received[0] = deepLink);
		// The deep-link JSON string is parsed and passed to the registered callback.
		IgawLiveOps.onNewIntent(ctx, new Intent().putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_JSON_KEY, "{\"level\":3}"));
		assertEquals(3, received[0].getInt("level"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A URL deep link starts an ACTION_VIEW activity with that URL as its data.
		IgawLiveOps.onNewIntent(activity, new Intent().putExtra(IgawLiveOps.LIVEOPS_DEEPLINK_URL_KEY, "https://example.com/x"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/x", view.getDataString());
	}

	@Test
	public void popupShowsADialogThatClosesIt() {
		// Started with no extras, the popup shows the texts asserted below; clicking the positive
		// button finishes the activity.
		ActivityController<LiveOpsPushPopupActivity> popup = Robolectric.buildActivity(LiveOpsPushPopupActivity.class).setup();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("mTitle", shadowOf(dialog).getTitle().toString());
		assertEquals("mContent", shadowOf(dialog).getMessage().toString());
		assertEquals("confirm_text", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popup.get().isFinishing());
	}

	@Test
	public void loggerWritesOnlyInTestMode() {
		// Without liveops_logger_mode set to test, nothing is written.
		LiveOpsLogger.logging(ctx, "LoggerTest", "quiet", LiveOpsLogger.LOG_E);
		assertTrue(ShadowLog.getLogsForTag("LoggerTest").isEmpty());
		metaData().putString("liveops_logger_mode", "test");
		// LOG_E to LOG_V are consecutive values and map in order to ERROR, WARN, INFO, DEBUG and
		// VERBOSE.
		for (int level = LiveOpsLogger.LOG_E; level <= LiveOpsLogger.LOG_V; level++)
			LiveOpsLogger.logging(ctx, "LoggerTest", "loud", level);
		int[] expected = {Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE};
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], ShadowLog.getLogsForTag("LoggerTest").get(i).type);
	}
}
