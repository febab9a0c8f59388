package nl.welvator.nva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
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
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.utilities.Constants.JsonFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
	private static final String NEWS = "Nieuwe richtlijn postoperatieve pijn verschenen";
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		host.signIn();
	}

	private String detailHtml(String part) {
		Activity detail = host.top();
		host.runUntil("the page with " + part, () -> Ui.html(detail, R.id.dialog_webview).contains(part));
		return Ui.html(detail, R.id.dialog_webview);
	}

	/** Runs the host until the list on top shows the number of rows, and returns their titles. */
	private List<String> listed(int rows) {
		Activity list = host.top();
		host.runUntil(rows + " rows", () -> Ui.titles(list, R.id.listview_list).size() == rows);
		return Ui.titles(list, R.id.listview_list);
	}

	/** The date that the list on top shows in the row with the title. */
	private String dateOf(String title) {
		Activity list = host.top();
		View row = Ui.rows(list, R.id.listview_list).get(Ui.titles(list, R.id.listview_list).indexOf(title));
		return ((TextView) row.findViewById(R.id.dateTextView)).getText().toString();
	}

	private ViewGroup buttons() {
		return (ViewGroup) host.top().findViewById(R.id.listdialog_buttoncontainer);
	}

	@Test
	public void aListShowsItsRowsAndARowOpensItsPage() {
		Ui.openTile(host, "Nieuws");
		assertEquals(Arrays.asList(NEWS, "Ledenvergadering in maart"), listed(2));
		assertEquals("28 November 2026, 14:15", dateOf(NEWS));

		assertTrue(Ui.openRow(host, R.id.listview_list, NEWS) instanceof ListDetailActivity);
		String html = detailHtml("De herziene richtlijn postoperatieve pijn is vastgesteld");
		assertTrue(html.contains("<h1 class='itemTitle'>" + NEWS + "</h1>"));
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
		host.runUntil("the news list", () -> host.top() == news);

		Ui.openRow(host, R.id.listview_list, "Ledenvergadering in maart");
		Ui.button(host, buttons(), "Download PDF");
		assertLinkShows("Aanmelden", "https://www.example.org/vergadering");
	}

	/** Taps the page's link button with the caption and checks the url that WebViewActivity loads. */
	private void assertLinkShows(String caption, String url) {
		host.tap(Ui.button(host, buttons(), caption));
		WebViewActivity page = host.top();
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aQualityItemOpensItsSubListAndTheFilterBarShows() {
		Ui.openTile(host, "Kwaliteit");
		assertTrue(Ui.openRow(host, R.id.listview_list, "Richtlijnen") instanceof ListViewActivity);
		assertEquals(Arrays.asList("Richtlijn postoperatieve pijn", "Richtlijn sedatie"), listed(2));
		assertEquals(View.VISIBLE, host.top().findViewById(2131165217).getVisibility());

		Ui.openRow(host, R.id.listview_list, "Richtlijn sedatie");
		detailHtml("Sedatie en analgesie buiten de operatiekamer.");
	}

	@Test
	public void aiosItemsWithNestedMenuItemsOpenTheirSubList() {
		Ui.openTile(host, "Aios/opleider");
		Ui.openRow(host, R.id.listview_list, "Opleiding");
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
		assertEquals(1804838400000L, calendar.getLongExtra("beginTime", 0));
		assertEquals(1805468400000L, calendar.getLongExtra("endTime", 0));

		host.tap(Ui.button(host, buttons(), "Sprekers"));
		assertTrue(listed(2).containsAll(Arrays.asList("Dr. Anne de Vries", "Prof. Bram Jansen")));
		host.back();

		host.runUntil("the congress page", () -> host.top() == congress);
		host.tap(Ui.button(host, buttons(), "Programma"));
		listed(2);
		assertEquals("13 March 2027, 11:30 - 12:30 uur", dateOf("Zenuwblokken in de praktijk"));
		Ui.openRow(host, R.id.listview_list, "Zenuwblokken in de praktijk");
		assertTrue(detailHtml("Workshop met echogeleide blokken.").contains("Zaal 2"));
		host.runUntil("the session's speakers with their images", () -> speakerNames(buttons()).size() == 2);
		assertEquals(Arrays.asList("Dr. Anne de Vries", "Prof. Bram Jansen"), speakerNames(buttons()));
	}

	/** The names of the speakers shown with their image. */
	private static List<String> speakerNames(ViewGroup group) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			ImageView image = (ImageView) child.findViewById(R.id.item_speaker_image);
			if (image != null && image.getParent() == child && image.getDrawable() != null) {
				names.add(((TextView) child.findViewById(R.id.item_speaker_name)).getText().toString());
			} else if (child instanceof ViewGroup) {
				names.addAll(speakerNames((ViewGroup) child));
			}
		}
		return names;
	}

	@Test
	public void anIssueWithAPdfIsDownloadedForAPdfViewer() throws Exception {
		Ui.openTile(host, "Publicaties");
		Ui.openRow(host, R.id.listview_list, "Tijdschrift van de vereniging");
		assertTrue(Ui.openRow(host, R.id.listview_list, "Nummer 4, 2026") instanceof WebViewActivity);

		host.runUntil("the PDF viewer", () -> !host.external.isEmpty());
		Intent viewer = host.external.get(0);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		File pdf = new File(Environment.getExternalStorageDirectory(), "pdf/Read.pdf");
		assertEquals(pdf.getPath(), viewer.getData().getPath());
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/content/pdf/tijdschrift-2026-4.pdf")), Files.readAllBytes(pdf.toPath()));
	}

	@Test
	public void aSinglePageShowsItsStoredItem() {
		Ui.openTile(host, "Wetenschap");
		assertTrue(detailHtml("De vereniging steunt wetenschappelijk onderzoek.").contains("src='data:image/jpeg;base64,"));
	}

	@Test
	public void aSectionShowsItsColour() {
		Ui.openTile(host, "Secties");
		listed(2);
		View accent = Ui.rows(host.top(), R.id.listview_list).get(0).findViewById(R.id.titleAccentColor);
		assertEquals(0xFF00838F, ((ColorDrawable) accent.getBackground()).getColor());

		Ui.openRow(host, R.id.listview_list, "Sectie Pijngeneeskunde");
		assertEquals(0xFF00838F, ((ColorDrawable) host.top().findViewById(R.id.header).getBackground()).getColor());
	}

	@Test
	public void newsStoredByAnUpdateReloadsTheListAndBackGoesToMain() {
		ListViewActivity list = Ui.openTile(host, "Nieuws");
		listed(2);
		// an update that brings no items stores nothing, and the service goes on
		DatabaseService.store(list, DatabaseService.ACTION_STORE_FEED_DATA, new FeedStorageList());
		DatabaseService.store(list, DatabaseService.ACTION_STORE_FEED_DATA,
				new FeedStorage(JsonFeed.JsonFeedNieuws, "{}", "Extra bericht", 103, null, new Date(), new Date()));
		host.runUntil("the reloaded news", () -> Ui.titles(list, R.id.listview_list).contains("Extra bericht"));

		host.tap(list.findViewById(R.id.back_button));
		assertTrue(host.top() instanceof MainActivity);
		assertTrue(list.isDestroyed());
	}
}
