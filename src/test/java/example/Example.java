/*
 * Logs a player in, saves a GameScore row and queries it back by player, printing each step, while
 * StandInServer answers the library's requests. Each step waits for its callback or condition
 * before the next one starts.
 */
package example;

import static com.igaworks.liveops.TestApp.*;

import android.content.Context;

import com.igaworks.liveops.core.LiveOpsObject;
import com.igaworks.liveops.core.LiveOpsQuery;
import com.igaworks.liveops.core.LiveOpsUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/** An app's part, run under Robolectric against the stand-in server (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void saveAndFindARow() throws Exception {
		Context ctx = start(); // the app, with <meta-data android:name="igaworks_app_key" ...>
		StandInServer server = StandInServer.start();
		try {
			LiveOpsUser.login(ctx, "player-1");
			// Polls until the session id is non-empty, taken here as the sign that login has
			// finished.
			await(() -> !LiveOpsUser.getSessionId().isEmpty());
			System.out.println("logged in, session " + LiveOpsUser.getSessionId());

			LiveOpsObject score = new LiveOpsObject("GameScore");
			score.put("player", "player-1");
			score.put("score", 1200);
			Box<Void> saved = new Box<>();
			// The save callback carries only an error, so the box gets null as its value.
			score.save(ctx, e -> saved.set(null, e));
			saved.await();
			System.out.println("saved row " + score.getObjectId());

			LiveOpsQuery<LiveOpsObject> query = LiveOpsQuery.getQuery("GameScore");
			query.whereEqualTo("player", "player-1");
			Box<List<LiveOpsObject>> found = new Box<>();
			query.findInBackground(ctx, (rows, e) -> found.set(rows, e));
			// Blocks until the query callback has filled the box, then walks the rows it holds.
			for (LiveOpsObject row : found.await().value) {
				System.out.println("found " + row.getObjectId() + ": player=" + row.getString("player")
						+ " score=" + row.getInt("score"));
			}
		} finally {
			// Stopping in finally frees port 443 even when a step throws.
			server.stop();
		}
	}
}
