package nl.welvator.nva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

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

	@Test
	public void mainStoresTheChangedFeedsThenFindsThemUpToDate() throws Exception {
		// signIn waits until every feed of the updater list is stored with its images
		host.signIn();
		assertEquals("De laatste gegevens worden binnen gehaald. Dit kan enkele minuten duren.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		DatabaseHelper db = DatabaseHelper.getInstance(Host.context());

		FeedStorage session = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedSessies)
				.and().eq("welvaTorId", 302).queryForFirst();
		assertEquals("Zenuwblokken in de praktijk", session.getTitle());
		assertEquals(Integer.valueOf(31), session.getCongressId());
		assertEquals("Zaal 2", new JSONObject(session.getFeedData()).getString("room"));
		Image speaker = db.getImageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedSprekers).and().eq("welvatorId", 401).queryForFirst();
		assertEquals("http://content.example/images/spreker-401.png", speaker.getImagePath());
		FeedStorage contact = db.getFeedStorageDao().queryBuilder().where().eq("feedType", JsonFeed.JsonFeedContact).queryForFirst();
		assertEquals(2, new JSONObject(contact.getFeedData()).getJSONArray("employees").length());

		long fetched = feedRequests();
		int dialogs = ShadowDialog.getShownDialogs().size();
		host.launch(new Intent(Host.context(), MainActivity.class));
		host.runUntil("the up-to-date toast", () -> ShadowToast.showedToast(Host.context().getString(R.string.up_to_date_info)));
		host.settle();
		assertEquals(fetched, feedRequests());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertTrue(Host.STORED.entrySet().stream().allMatch(e -> Host.rows(e.getKey()) == e.getValue()));
	}

	/** The feeds and items that the stand-in has served, from its log. */
	private static long feedRequests() throws Exception {
		return Files.readAllLines(Path.of("target/stubs.log")).stream().filter(line -> line.startsWith("POST content.example")).count();
	}
}
