/*
 * Checks searching: the main screen's query field, the quality section's filter bar, the results
 * screen's own field, a query with no match, and the version query. The search helper types into a
 * field of the top activity and taps a button. It then takes SearchListActivity from the top and
 * waits for its list adapter before returning.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.activity.SearchListActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		host.signIn();
	}

	private SearchListActivity search(int field, int button, String query) {
		host.type(field, query);
		host.tap(host.top().findViewById(button));
		SearchListActivity results = host.top();
		// The results list gets its adapter only after the screen opens, and Ui.titles reads a
		// list without an adapter as having no rows.
		host.runUntil("the results", () -> ((ListView) results.findViewById(R.id.search_list_list)).getAdapter() != null);
		return results;
	}

	@Test
	public void theMainSearchListsMatchesOfEveryFeedAndOpensOne() {
		Activity results = search(R.id.edit_query, R.id.button_search, "postoperatieve");
		// The matches come from both the news feed and the quality feed, in this order.
		assertEquals(Arrays.asList("Nieuwe richtlijn postoperatieve pijn verschenen", "Richtlijn postoperatieve pijn"),
				Ui.titles(results, R.id.search_list_list));

		assertTrue(Ui.openRow(host, R.id.search_list_list, "Richtlijn postoperatieve pijn") instanceof ListDetailActivity);
		Activity page = host.top();
		host.runUntil("the quality item", () -> Ui.html(page, R.id.dialog_webview).contains("Aanbevelingen voor pijnbestrijding"));
	}

	@Test
	public void theQualityFilterListsOnlyQualityItems() {
		Activity quality = Ui.openTile(host, "Kwaliteit");
		// The filter bar becomes visible only once the section has loaded, and its query field is
		// used next.
		host.runUntil("the filter bar", () -> quality.findViewById(R.id.filter_bar).getVisibility() == View.VISIBLE);
		Activity results = search(R.id.query_input, R.id.search_button, "postoperatieve");
		assertEquals(Collections.singletonList("Richtlijn postoperatieve pijn"), Ui.titles(results, R.id.search_list_list));

		// This searches again, from the head field of the results screen itself.
		results = search(R.id.search_head_edittext, R.id.search_search_button, "sedatie");
		assertEquals(Collections.singletonList("Richtlijn sedatie"), Ui.titles(results, R.id.search_list_list));
		host.tap(results.findViewById(R.id.search_home_button));
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void aQueryThatMatchesNothingShowsAnEmptyList() {
		// With no match the adapter is still set but has zero rows, so the wait ends and the
		// titles list is empty.
		assertEquals(Collections.emptyList(), Ui.titles(search(R.id.edit_query, R.id.button_search, "xyzzy"), R.id.search_list_list));
	}

	@Test
	public void theVersionQueryShowsTheVersionInstead() {
		host.type(R.id.edit_query, "NVAVERSION");
		host.tap(host.top().findViewById(R.id.button_search));
		// This query only shows a toast with the version and opens no results screen.
		assertEquals("Versie: 1", ShadowToast.getTextOfLatestToast());
		assertTrue(host.top() instanceof MainActivity);
	}
}
