/*
 * Checks the feed update that follows sign-in: the loading dialog appears, and sample rows keep
 * their titles, ids, JSON fields and image paths. A relaunch of MainActivity must then find every
 * feed up to date. It shows the up-to-date toast, sends no new POST to the content host, opens no
 * new dialog and leaves row counts unchanged. Moving the stored news date 15 minutes back makes
 * the next launch fetch the news again.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Date;

import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.utilities.Constants.JsonFeed;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdateTest {
	@Rule
	public final Host host = new Host();
	/** The last_modification of the stand-in's news feed, 2026-12-01 12:30 +0100. */
	private static final long NEWS_MODIFIED = 1796124600000L;

	@Test
	public void mainStoresTheChangedFeedsThenFindsThemUpToDate() throws Exception {
		// signIn waits until every feed of the updater list is stored with its images; the list
		// also names stubs/content/agenda.json, a feed that the app doesn't keep
		host.signIn();
		assertEquals("De laatste gegevens worden binnen gehaald. Dit kan enkele minuten duren.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		DatabaseHelper db = DatabaseHelper.getInstance(Host.context());

		// The item column is spelled welvaTorId here and welvatorId for images, and the queries
		// use each spelling as it stands.
		FeedStorage session = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedSessies)
				.and().eq("welvaTorId", 302).queryForFirst();
		assertEquals("Zenuwblokken in de praktijk", session.getTitle());
		assertEquals(Integer.valueOf(31), session.getCongressId());
		// Fields with no column of their own are checked inside the stored feedData JSON.
		assertEquals("Zaal 2", new JSONObject(session.getFeedData()).getString("room"));
		Image speaker = db.getImageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedSprekers).and().eq("welvatorId", 401).queryForFirst();
		assertEquals("http://content.example/images/spreker-401.png", speaker.getImagePath());
		// a congress or vacancy lacks the keys that the one before it has
		FeedStorage autumn = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedCongres).and().eq("welvaTorId", 32).queryForFirst();
		assertEquals("Najaarsdag 2027", autumn.getTitle());
		// Feeds whose items differ in keys must still store every item. The later congress simply
		// lacks "sessies".
		assertFalse(new JSONObject(autumn.getFeedData()).has("sessies"));
		FeedStorage vacancy = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedVacatures).and().eq("welvaTorId", 153).queryForFirst();
		// A vacancy without a date is stored with a null sort date instead of being dropped.
		assertNull(vacancy.getSortDate());
		FeedStorage contact = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedContact).queryForFirst();
		assertEquals(2, new JSONObject(contact.getFeedData()).getJSONArray("employees").length());

		assertEquals(Long.valueOf(NEWS_MODIFIED), newsModified());
		// The request count and dialog count are taken before the relaunch so that any extra fetch
		// or dialog would change them.
		long fetched = feedRequests();
		int dialogs = ShadowDialog.getShownDialogs().size();
		host.launch(new Intent(Host.context(), MainActivity.class));
		host.runUntil("the up-to-date toast", () -> ShadowToast.showedToast(Host.context().getString(R.string.up_to_date_info)));
		// The toast appears before every callback may have finished, so settle waits for two quiet
		// seconds to let any late fetch show up in the counts.
		host.settle();
		assertEquals(fetched, feedRequests());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The row counts match the first update exactly, so nothing was stored twice.
		assertTrue(Host.STORED.entrySet().stream().allMatch(e -> Host.rows(e.getKey()) == e.getValue()));

		// the stored news is from 12:15, the site's from 12:30: the next start fetches it again
		UpdateBuilder<FeedStorage, Integer> older = db.getFeedStorageDao().updateBuilder();
		// Only the news rows are changed. 15 * 60000 = 900000 ms, so the stored date falls 15
		// minutes before the site's.
		older.updateColumnValue(FeedStorage.MOD_DATE_FIELD_NAME, new Date(NEWS_MODIFIED - 15 * 60000));
		older.where().eq("feedType", JsonFeed.JsonFeedNieuws);
		older.update();
		host.launch(new Intent(Host.context(), MainActivity.class));
		// The refetch is done once the stored date is back to NEWS_MODIFIED.
		host.runUntil("the news stored again", () -> Long.valueOf(NEWS_MODIFIED).equals(newsModified()));
	}

	/** The feeds and items that the stand-in has served, from its log. */
	private static long feedRequests() throws Exception {
		// Only log lines starting with "POST content.example" are counted, so other log output
		// does not affect the comparison.
		return Files.readAllLines(Path.of("target/stubs.log")).stream().filter(line -> line.startsWith("POST content.example")).count();
	}

	/** The news feed's last_modification as stored, or null while no news is stored. */
	private static Long newsModified() {
		try {
			FeedStorage news = DatabaseHelper.getInstance(Host.context()).getFeedStorageDao().queryBuilder().where()
					.eq("feedType", JsonFeed.JsonFeedNieuws).queryForFirst();
			return news == null ? null : news.getLastModified().getTime();
		} catch (SQLException e) {
			// The SQLException is rethrown unchecked so that the method can be used inside the
			// BooleanSupplier lambdas passed to runUntil.
			throw new IllegalStateException(e);
		}
	}
}
