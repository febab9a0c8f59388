/*
 * Walks the sections from a signed-in main screen: lists and their detail pages, link and PDF
 * buttons, and quality and training sub-lists. It also covers congresses with programme, speakers
 * and calendar, PDF issues, section colours, row reuse in ListAdapter, and a feed update through
 * DatabaseService. The helpers read the activity on top and wait with runUntil until its list or
 * web view holds the expected content, since that content arrives after a screen opens. Lists are
 * read as rows rebuilt from their adapters, and a detail page's buttons are read from
 * listdialog_buttoncontainer.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.ListViewActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.activity.WebViewActivity;
import nl.welvator.nva.adapter.ListAdapter;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.utilities.Constants.JsonFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
	/**
	 * Title of the first news item, checked both as a row title and inside the detail page's
	 * heading.
	 */
	private static final String NEWS = "Nieuwe richtlijn postoperatieve pijn verschenen";
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		host.signIn();
	}

	private String detailHtml(String part) {
		Activity detail = host.top();
		// Ui.html returns an empty string until the web view has been given HTML, so this waits
		// for the part and then returns the whole page.
		host.runUntil("the page with " + part, () -> Ui.html(detail, R.id.dialog_webview).contains(part));
		return Ui.html(detail, R.id.dialog_webview);
	}

	/** Runs the host until the list view on top shows the number of rows, and returns their titles. */
	private List<String> listed(int rows) {
		Activity list = host.top();
		// The wait is for exactly this count, so a list with an extra row never satisfies it.
		host.runUntil(rows + " rows", () -> ((ListView) list.findViewById(R.id.listview_list)).getCount() == rows);
		return Ui.titles(list, R.id.listview_list);
	}

	/** The date that the list on top shows in the row with the title. */
	private String dateOf(String title) {
		Activity list = host.top();
		// Rows are fresh views built by the adapter. A title that is not listed gives index -1,
		// and get(-1) throws IndexOutOfBoundsException.
		View row = Ui.rows(list, R.id.listview_list).get(Ui.titles(list, R.id.listview_list).indexOf(title));
		return ((TextView) row.findViewById(R.id.dateTextView)).getText().toString();
	}

	private ViewGroup buttons() {
		// The detail page's container of action buttons, looked up again on each call in whichever
		// activity is on top.
		return (ViewGroup) host.top().findViewById(R.id.listdialog_buttoncontainer);
	}

	@Test
	public void aListShowsItsRowsAndARowOpensItsPage() {
		Ui.openTile(host, "Nieuws");
		assertEquals(Arrays.asList(NEWS, "Ledenvergadering in maart"), listed(2));
		// A row date shows the day, the month name and the year, followed by a 24-hour time.
		assertEquals("28 November 2026, 14:15", dateOf(NEWS));

		assertTrue(Ui.openRow(host, R.id.listview_list, NEWS) instanceof ListDetailActivity);
		String html = detailHtml("De herziene richtlijn postoperatieve pijn is vastgesteld");
		assertTrue(html.contains("<h1 class='itemTitle'>" + NEWS + "</h1>"));
		// The item's image is inlined as a base64 JPEG data URI.
		assertTrue(html.contains("src='data:image/jpeg;base64,"));
		assertEquals("Nieuws", ((TextView) host.top().findViewById(R.id.header_title)).getText().toString());
	}

	@Test
	public void aLinkButtonShowsItsUrlAloneAndBesideAPdfButton() {
		ListViewActivity news = Ui.openTile(host, "Nieuws");
		Ui.openRow(host, R.id.listview_list, NEWS);
		assertLinkShows("Lees de richtlijn", "https://www.example.org/richtlijn-postoperatieve-pijn");
		host.back();
		host.back();
		// Two backs leave the web page and then the detail page. The next openRow reads the list
		// on top, so this waits until the news list is back.
		host.runUntil("the news list", () -> host.top() == news);

		Ui.openRow(host, R.id.listview_list, "Ledenvergadering in maart");
		// Waiting for the PDF button first makes sure the second item's buttons are built, so its
		// link button is then found beside it.
		Ui.button(host, buttons(), "Download PDF");
		assertLinkShows("Aanmelden", "https://www.example.org/vergadering");
	}

	/** Taps the page's link button with the caption and checks the url that WebViewActivity loads. */
	private void assertLinkShows(String caption, String url) {
		host.tap(Ui.button(host, buttons(), caption));
		WebViewActivity page = host.top();
		// The url comes from the web view's last loadUrl call, not from HTML it was given.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aQualityItemOpensItsSubListAndTheFilterBarShows() {
		Ui.openTile(host, "Kwaliteit");
		// A quality category opens a further list instead of a detail page.
		assertTrue(Ui.openRow(host, R.id.listview_list, "Richtlijnen") instanceof ListViewActivity);
		assertEquals(Arrays.asList("Richtlijn postoperatieve pijn", "Richtlijn sedatie"), listed(2));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.filter_bar).getVisibility());

		Ui.openRow(host, R.id.listview_list, "Richtlijn sedatie");
		detailHtml("Sedatie en analgesie buiten de operatiekamer.");
	}

	@Test
	public void aiosItemsWithNestedMenuItemsOpenTheirSubList() {
		Ui.openTile(host, "Aios/opleider");
		Ui.openRow(host, R.id.listview_list, "Opleiding");
		// This list must have exactly three rows, in any order.
		assertTrue(listed(3).containsAll(Arrays.asList("Introductieprogramma", "Basiscursus", "Stages")));

		Ui.openRow(host, R.id.listview_list, "Stages");
		detailHtml("Stages in de perifere ziekenhuizen.");
	}

	@Test
	public void aCongressOpensItsProgrammeSpeakersAndCalendar() {
		Ui.openTile(host, "Congressen");
		listed(2);
		assertEquals("12 March 2027 - 19 March 2027", dateOf("Jaarcongres 2027"));
		Ui.openRow(host, R.id.listview_list, "Jaarcongres 2027");
		ListDetailActivity congress = host.top();
		String page = detailHtml("Een week wetenschap");
		assertTrue(page.contains("Maastricht"));
		assertTrue(page.contains("Eind: <span class='bold'>19 March 2027, 15:00 uur"));

		host.tap(Ui.button(host, buttons(), "Zet in agenda"));
		Intent calendar = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// The calendar intent carries its begin and end as epoch milliseconds, which is the form
		// the calendar's beginTime and endTime extras take.
		assertEquals(1804838400000L, calendar.getLongExtra("beginTime", 0));
		assertEquals(1805468400000L, calendar.getLongExtra("endTime", 0));

		host.tap(Ui.button(host, buttons(), "Sprekers"));
		assertTrue(listed(2).containsAll(Arrays.asList("Dr. Anne de Vries", "Prof. Bram Jansen")));
		host.back();

		// The buttons are read from the top activity, so after leaving the speakers list this
		// waits until the congress page is on top again.
		host.runUntil("the congress page", () -> host.top() == congress);
		host.tap(Ui.button(host, buttons(), "Programma"));
		listed(2);
		// A session row shows its date with a start time and an end time.
		assertEquals("13 March 2027, 11:30 - 12:30 uur", dateOf("Zenuwblokken in de praktijk"));
		Ui.openRow(host, R.id.listview_list, "Zenuwblokken in de praktijk");
		assertTrue(detailHtml("Workshop met echogeleide blokken.").contains("Zaal 2"));
		// Speaker entries appear in the button container only after the page loads, and their
		// images later still. The test first waits for all three names, then for the two that get
		// an image; the third speaker gets no drawable.
		host.runUntil("the session's speakers", () -> speakerNames(buttons(), false).size() == 3);
		assertEquals(Arrays.asList("Dr. Anne de Vries", "Prof. Bram Jansen", "Drs. Carla Peters"), speakerNames(buttons(), false));
		host.runUntil("the speakers' images", () -> speakerNames(buttons(), true).size() == 2);
		assertEquals(Arrays.asList("Dr. Anne de Vries", "Prof. Bram Jansen"), speakerNames(buttons(), true));
	}

	@Test
	public void aCongressWithoutTimesShowsThemUnknown() {
		Ui.openTile(host, "Congressen");
		listed(2);
		// A congress without times shows this text in place of a date.
		assertEquals("Datum onbekend", dateOf("Najaarsdag 2027"));
		Ui.openRow(host, R.id.listview_list, "Najaarsdag 2027");
		String page = detailHtml("Het programma van de najaarsdag volgt.");
		// A missing start time is shown as dashes.
		assertTrue(page.contains("Aanvang: <span class='bold'>--:-- uur"));
		assertTrue(page.contains("Utrecht"));
	}

	/** The names of the speakers shown, with an image or all of them. */
	private static List<String> speakerNames(ViewGroup group, boolean withImage) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			ImageView image = (ImageView) child.findViewById(R.id.item_speaker_image);
			if (image != null && image.getParent() == child) {
				String name = ((TextView) child.findViewById(R.id.item_speaker_name)).getText().toString();
				if (!name.isEmpty() && (!withImage || image.getDrawable() != null)) {
					names.add(name);
				}
			} else if (child instanceof ViewGroup) {
				names.addAll(speakerNames((ViewGroup) child, withImage));
			}
		}
		return names;
	}

	@Test
	public void anIssueWithAPdfIsDownloadedForAPdfViewer() throws Exception {
		ResolveInfo viewerApp = new ResolveInfo();
		viewerApp.activityInfo = new ActivityInfo();
		viewerApp.activityInfo.packageName = "org.example.pdfviewer";
		viewerApp.activityInfo.name = "org.example.pdfviewer.View";
		// Registering an app for PDF views lets the viewer intent resolve. Without it the app
		// shows no_pdf_viewer instead, as the next test checks.
		shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("application/pdf"), viewerApp);
		Ui.openTile(host, "Publicaties");
		Ui.openRow(host, R.id.listview_list, "Tijdschrift van de vereniging");
		assertTrue(Ui.openRow(host, R.id.listview_list, "Nummer 4, 2026") instanceof WebViewActivity);

		// The viewer is not started at once, so the host runs until host.external holds an intent.
		host.runUntil("the PDF viewer", () -> !host.external.isEmpty());
		Intent viewer = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The issue is written to pdf/Read.pdf under external storage, the viewer is pointed at
		// that file, and its bytes must equal those of the source PDF.
		File pdf = new File(Environment.getExternalStorageDirectory(), "pdf/Read.pdf");
		assertEquals(pdf.getPath(), viewer.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/content/pdf/tijdschrift-2026-4.pdf")), Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void aPdfThatCantBeFetchedOrShownIsToldAndNotOpened() {
		Ui.openTile(host, "Publicaties");
		ListViewActivity issues = Ui.openRow(host, R.id.listview_list, "Tijdschrift van de vereniging");
		Ui.openRow(host, R.id.listview_list, "Nummer 2, 2026");
		// This issue's download fails, and the app reports that with a toast.
		host.runUntil("the failed download", () -> ShadowToast.showedToast(Host.context().getString(R.string.download_failed)));
		host.back();

		host.runUntil("the issues", () -> host.top() == issues);
		Ui.openRow(host, R.id.listview_list, "Nummer 4, 2026");
		// With no app registered for PDFs, the app reports that with a toast and starts nothing
		// outside itself.
		host.runUntil("no PDF viewer", () -> ShadowToast.showedToast(Host.context().getString(R.string.no_pdf_viewer)));
		assertTrue(host.external.isEmpty());
	}

	@Test
	public void aSinglePageShowsItsStoredItem() {
		Ui.openTile(host, "Wetenschap");
		// A single-page section goes straight to its detail page, with its image inlined.
		assertTrue(detailHtml("De vereniging steunt wetenschappelijk onderzoek.").contains("src='data:image/jpeg;base64,"));
	}

	@Test
	public void aSectionShowsItsColour() {
		Ui.openTile(host, "Secties");
		listed(2);
		View accent = Ui.rows(host.top(), R.id.listview_list).get(0).findViewById(R.id.titleAccentColor);
		// The first section's colour, fully opaque, is drawn behind its row accent and later
		// behind its page header.
		assertEquals(0xFF00838F, ((ColorDrawable) accent.getBackground()).getColor());

		Ui.openRow(host, R.id.listview_list, "Sectie Pijngeneeskunde");
		assertEquals(0xFF00838F, ((ColorDrawable) host.top().findViewById(R.id.header).getBackground()).getColor());

		// a colour that can't be read keeps the white accent and the blue header
		host.back();
		accent = Ui.rows(host.top(), R.id.listview_list).get(1).findViewById(R.id.titleAccentColor);
		assertEquals(Color.WHITE, ((ColorDrawable) accent.getBackground()).getColor());
		Ui.openRow(host, R.id.listview_list, "Sectie Obstetrie");
		assertEquals(0xFF1B75DB, ((ColorDrawable) host.top().findViewById(R.id.header).getBackground()).getColor());
	}

	/** A row that the list hands back for another item shows what that item's type needs. */
	@Test
	public void aRecycledRowShowsItsNewItemsDateIndicatorAndClick() {
		Date date = new Date(1796124600000L);
		// Four items of different feed types sit in one adapter, so a single row view can be
		// handed back for each of them in turn.
		FeedStorage session = new FeedStorage(JsonFeed.JsonFeedSessies,
				"{\"startTime\":\"2027-03-13 12:30:00 +0100\",\"endTime\":\"2027-03-13 13:30:00 +0100\",\"room\":\"Zaal 2\"}", "Sessie", 302, 31, date, date);
		FeedStorage news = new FeedStorage(JsonFeed.JsonFeedNieuws, "{}", "Bericht", 101, null, date, date);
		FeedStorage quality = new FeedStorage(JsonFeed.JsonFeedKwaliteit, "{}", "Richtlijnen", 201, null, date, date);
		FeedStorage loading = new FeedStorage(JsonFeed.JsonFeedVirtualUnknown, "{}", "Gegevens worden geladen", -1, -1, date, date);
		// The news list only supplies a ListView parent and the activity for the adapter; its own
		// rows are not used.
		ListView list = (ListView) Ui.openTile(host, "Nieuws").findViewById(R.id.listview_list);
		ListAdapter adapter = new ListAdapter(host.top(), Arrays.asList(session, news, quality, loading), true);

		View row = adapter.getView(0, null, list);
		ImageView indicator = (ImageView) row.findViewById(R.id.selectIndicator);
		assertTrue(indicator.hasOnClickListeners());
		// Reusing the session row for the loading placeholder must hide the indicator.
		adapter.getView(3, row, list);
		assertEquals(View.GONE, indicator.getVisibility());
		// A quality category row hides its date.
		adapter.getView(2, row, list);
		assertEquals(View.GONE, row.findViewById(R.id.dateTextView).getVisibility());
		// A news row must undo both of those changes. The date and indicator show again, the
		// indicator is not clickable and shows list_icon, and the click sits on the whole row
		// instead.
		adapter.getView(1, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.dateTextView).getVisibility());
		assertEquals(View.VISIBLE, indicator.getVisibility());
		assertFalse(indicator.hasOnClickListeners() || indicator.isClickable());
		assertEquals(R.drawable.list_icon, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		assertTrue(row.findViewById(R.id.listRow).hasOnClickListeners());
	}

	@Test
	public void newsStoredByAnUpdateReloadsTheListAndBackGoesToMain() {
		ListViewActivity list = Ui.openTile(host, "Nieuws");
		listed(2);
		// an update that brings no items stores nothing, and the service goes on
		DatabaseService.store(list, DatabaseService.ACTION_STORE_FEED_DATA, new FeedStorageList());
		// One new news item is stored through the service, and the open list reloads to show it.
		DatabaseService.store(list, DatabaseService.ACTION_STORE_FEED_DATA,
				new FeedStorage(JsonFeed.JsonFeedNieuws, "{}", "Extra bericht", 103, null, new Date(), new Date()));
		host.runUntil("the reloaded news", () -> Ui.titles(list, R.id.listview_list).contains("Extra bericht"));

		// The header's back button finishes the list and returns to MainActivity.
		host.tap(list.findViewById(R.id.back_button));
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(list.isDestroyed());
	}
}
