/*
 * Exercises the LiveOps backend calls against a StandInServer started before each test and stopped
 * after it. The tests check what the client sent by reading the server's collections, tracking
 * requests, conversions and push registrations. Each test begins with TestApp.start and
 * IgawLiveOps.initialize. The helpers turn the callback APIs into blocking calls by filling a Box
 * and waiting on it, and login waits until a session id appears.
 */
package com.igaworks.liveops.core;

import static com.igaworks.liveops.TestApp.*;
import static org.junit.Assert.*;

import android.content.Context;

import com.igaworks.core.DeviceIDManger;
import com.igaworks.impl.CommonFrameworkImpl;
import com.igaworks.liveops.IgawLiveOps;
import com.igaworks.liveops.common.BackendRequestManager;
import com.igaworks.liveops.common.PushServiceRequestManager;
import com.igaworks.liveops.pushservice.LiveOpsPushService;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * A typed subclass bound to the GameScore class name, so typed queries read the same rows as
	 * untyped ones and return GameScore instances.
	 */
	public static class GameScore extends LiveOpsObject {
		public GameScore() {
			super("GameScore");
		}
	}

	private Context ctx;
	private StandInServer server;
	private String puid;

	@Before
	public void setUp() throws Exception {
		ctx = start();
		IgawLiveOps.initialize(ctx); // as the app does at start; LiveOps joins the common framework
		server = StandInServer.start();
		// The puid the tests expect the client to send in tracking, conversion and registration
		// requests.
		puid = DeviceIDManger.getInstance(ctx).getAESPuid(ctx);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private JSONObject user() {
		// First row of _User; the tests rely on a single user row, which
		// loginGivesTheServersSession asserts.
		return server.collections.get("_User").get(0);
	}

	private JSONObject login(String uid) {
		LiveOpsUser.login(ctx, uid);
		// Login completes asynchronously, and a non-empty session id marks completion; start
		// clears the static user, so no earlier session is seen.
		await(() -> !LiveOpsUser.getSessionId().isEmpty());
		return user();
	}

	private LiveOpsException save(LiveOpsObject o) {
		Box<Void> box = new Box<>();
		o.save(ctx, e -> box.set(null, e));
		// A null error means the save succeeded; Box stores a plain Exception, hence the cast.
		return (LiveOpsException) box.await().error;
	}

	private <T extends LiveOpsObject> Box<List<T>> find(LiveOpsQuery<T> query) {
		Box<List<T>> box = new Box<>();
		query.findInBackground(ctx, (rows, e) -> box.set(rows, e));
		return box.await();
	}

	private <T extends LiveOpsObject> Box<T> get(LiveOpsQuery<T> query, String objectId) {
		Box<T> box = new Box<>();
		query.getInBackground(objectId, ctx, (row, e) -> box.set(row, e));
		return box.await();
	}

	private Box<String> raw(String json, java.util.function.BiConsumer<String, com.igaworks.liveops.common.ILiveOpsHTTPSCallback> call) {
		Box<String> box = new Box<>();
		call.accept(json, (result, e) -> box.set(result, e));
		return box.await();
	}

	@Test
	public void resumeReportsAKeptPushOnce() throws Exception {
		// 2 * 86400000 ms is 48 hours, past the one-day limit the assertion below names.
		long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
		LiveOpsPushService.framework().setTrackingInfo(ctx, "1", "2", twoDaysAgo);
		IgawLiveOps.resume(ctx);
		// The stale ck "1" is still kept because it was not reported.
		assertEquals("a push older than a day is not reported", "1", LiveOpsPushService.framework().getCk(ctx));

		LiveOpsPushService.framework().setTrackingInfo(ctx, "11", "22", System.currentTimeMillis());
		IgawLiveOps.resume(ctx);
		// A fresh push is reported once on resume, with ck, sub_ck and the puid.
		await(() -> server.trackingRequests.size() == 1);
		JSONObject sent = new JSONObject(server.trackingRequests.get(0).getString("json"));
		assertEquals("11", sent.getString("ck"));
		assertEquals("22", sent.getString("sub_ck"));
		assertEquals(puid, sent.getString("puid"));
		// After reporting, ck is cleared, so a later resume has nothing to resend.
		assertEquals("", LiveOpsPushService.framework().getCk(ctx));
	}

	@Test
	public void loginGivesTheServersSession() throws Exception {
		JSONObject user = login("u1");
		assertEquals("u1", user.getString("userId"));
		assertEquals(user.getString("sessionId"), LiveOpsUser.getSessionId());

		String first = LiveOpsUser.getSessionId();
		// loginWithPUID gets a new session; the wait ends when the session id changes.
		LiveOpsUser.loginWithPUID(ctx);
		await(() -> !LiveOpsUser.getSessionId().equals(first));
		assertEquals(user().getString("sessionId"), LiveOpsUser.getSessionId());

		String second = LiveOpsUser.getSessionId();
		// Setting usn "u2" through the common framework logs in again, and the server's single
		// user row takes the new userId.
		CommonFrameworkImpl.liveOpsCallbackListener.OnCommonSetUsn(ctx, "u2");
		await(() -> !LiveOpsUser.getSessionId().equals(second));
		assertEquals("u2", user().getString("userId"));
		assertEquals(1, server.collections.get("_User").size());
	}

	@Test
	public void targetingDataIsSavedOnTheUser() throws Exception {
		String objectId = login("u1").getString("objectId");
		IgawLiveOps.setTargetingData(ctx, "level", 5);
		// Targeting data is written to the user row asynchronously, then read back through a user
		// query by objectId.
		await(() -> user().has("level"));
		LiveOpsUser read = get(LiveOpsQuery.getQuery(), objectId).value;
		assertEquals(5, read.getInt("level"));
	}

	@Test
	public void enableServiceRecordsThePushSetting() throws Exception {
		login("u1");
		IgawLiveOps.enableService(ctx, false);
		await(() -> user().has("enable"));
		assertFalse(user().getBoolean("enable"));
	}

	@Test
	public void referralAnswerSendsTheConversion() throws Exception {
		CommonFrameworkImpl.liveOpsCallbackListener.onGetReferralResponse(ctx,
				"{\"Result\":true,\"Data\":\"{\\\"referralKey\\\":123,\\\"subreferralKey\\\":\\\"45\\\"}\"}");
		await(() -> server.conversions.containsKey(puid));
		assertEquals(123, server.conversions.get(puid).getLong("ck"));
		assertEquals(45, server.conversions.get(puid).getLong("sub_ck"));
	}

	@Test
	public void saveCreatesThenUpdatesAndDeleteRemoves() throws Exception {
		LiveOpsObject o = new LiveOpsObject("GameScore");
		o.put("score", 10);
		// The first save creates the row and sets the objectId; the second save, with that id,
		// updates the same row.
		assertNull(save(o));
		assertFalse(o.getObjectId().isEmpty());
		List<JSONObject> rows = server.collections.get("GameScore");
		assertEquals(o.getObjectId(), rows.get(0).getString("objectId"));

		o.put("score", 20);
		assertNull(save(o));
		assertEquals(1, rows.size());
		assertEquals(20, rows.get(0).getInt("score"));

		Box<Void> deleted = new Box<>();
		o.delete(ctx, e -> deleted.set(null, e));
		assertNull(deleted.await().error);
		// rows is the server's live list, so the delete empties it.
		assertTrue(rows.isEmpty());
	}

	@Test
	public void queriesFindAndGetRows() throws Exception {
		// Scores are saved out of order. Trace: > 5 keeps 30, 10, 20, 40; descending gives 40, 30,
		// 20, 10; skip 1 leaves 30, 20, 10; limit 2 returns 30, 20.
		for (int score : new int[] {5, 30, 10, 20, 40}) {
			GameScore o = new GameScore();
			o.put("score", score);
			o.put("name", "p" + score);
			save(o);
		}
		LiveOpsQuery<LiveOpsObject> query = LiveOpsQuery.getQuery("GameScore");
		query.whereGreaterThan("score", 5);
		query.orderDescending("score");
		query.setSkip(1);
		query.setLimit(2);
		List<LiveOpsObject> found = find(query).value;
		assertEquals(2, found.size());
		assertEquals(30, found.get(0).getInt("score"));
		assertEquals(20, found.get(1).getInt("score"));

		LiveOpsQuery<GameScore> typed = LiveOpsQuery.getQuery(GameScore.class);
		typed.whereEqualTo("name", "p10");
		List<GameScore> scores = find(typed).value;
		assertEquals(1, scores.size());
		assertEquals(10, scores.get(0).getInt("score"));
		LiveOpsQuery<GameScore> containing = LiveOpsQuery.getQuery(GameScore.class);
		// Among p5, p30, p10, p20 and p40, only p10 contains "p1".
		containing.whereContains("name", "p1");
		assertEquals(1, find(containing).value.size());

		GameScore one = get(typed, scores.get(0).getObjectId()).value;
		assertEquals("p10", one.getString("name"));
		// An unknown id yields null for both the row and the error; not finding a row is not an
		// error.
		Box<GameScore> none = get(typed, "no-such-id");
		assertNull(none.value);
		assertNull(none.error);
	}

	@Test
	public void rawCollectionCallsReachTheListener() throws Exception {
		BackendRequestManager bm = BackendRequestManager.getBackendRequestManager();
		String coll = "{\"appKey\":\"k\",\"id\":\"Items\"}";
		// Creating Items returns code 0; creating it again returns code 2.
		assertEquals(0, new JSONObject(raw(coll, (j, l) -> bm.createCollection(ctx, j, l)).value).getInt("code"));
		assertEquals(2, new JSONObject(raw(coll, (j, l) -> bm.createCollection(ctx, j, l)).value).getInt("code"));
		raw("{\"appKey\":\"k\",\"id\":\"Items\",\"attrs\":{\"a\":1}}", (j, l) -> bm.createRowCollection(ctx, j, l));
		// One row was added, so the count is 1; removing the collection returns 0 and drops it
		// from the server.
		assertEquals(1, new JSONObject(raw(coll, (j, l) -> bm.countCollection(ctx, j, l)).value).getInt("count"));
		assertEquals(0, new JSONObject(raw(coll, (j, l) -> bm.removeCollection(ctx, j, l)).value).getInt("code"));
		assertFalse(server.collections.containsKey("Items"));
		// A body that is not JSON gets an error status, so the listener receives an error and no
		// result.
		Box<String> bad = raw("not json", (j, l) -> bm.createCollection(ctx, j, l));
		assertNull("an error status is a failure", bad.value);
		assertNotNull(bad.error);
	}

	@Test
	public void upsertRegistrationIsStoredByThePushServer() throws Exception {
		Box<String> box = new Box<>();
		PushServiceRequestManager.getPushRequestManager().upsertRegistration(ctx, APP_KEY, puid, "game", "reg-1", (r, e) -> box.set(r, e));
		assertEquals(0, new JSONObject(box.await().value).getInt("code"));
		// The server keys push registrations by puid and the given name, here puid + "/game".
		assertEquals("reg-1", server.pushRegistrations.get(puid + "/game").getString("registrationId"));
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		LiveOpsObject missing = new LiveOpsObject("GameScore");
		missing.setObjectId("no-such-id");
		// An objectId the server does not know and a missing class name each come back as
		// LiveOpsException messages.
		assertEquals("Message from server: CANT_FIND_DOCUMENT", save(missing).getMessage());
		assertEquals("Save ERROR: ClassName is null", save(new LiveOpsObject()).getMessage());
		assertEquals("Empty Object ID!", get(LiveOpsQuery.getQuery("GameScore"), "").error.getMessage());

		server.stop();
		// With the server stopped, the empty response is reported as an error.
		assertEquals("Get nothing from server!", find(LiveOpsQuery.getQuery("GameScore")).error.getMessage());

		// Without the app key meta-data, login throws at once instead of reporting through a
		// callback.
		metaData().remove("igaworks_app_key");
		try {
			LiveOpsUser.login(ctx, "u1");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
