/*
 * Checks the main menu that MainActivity shows after signing in: the tile titles and their order
 * across the pager, a tile's pressed look during a touch, which activity and feed a tile opens,
 * and that back leaves for the home screen. Each test starts from a fresh sign-in in setUp.
 * Ui.page selects a pager page and builds that page's tiles from its grid adapter.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.ListViewActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.utilities.Constants.JsonFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Rule
	public final Host host = new Host();
	private MainActivity main;

	@Before
	public void setUp() {
		main = host.signIn();
	}

	@Test
	public void showsTheSeededTilesInOrderOnThreePages() {
		// The menu has fourteen tiles spread over three pager pages, and the loop below relies on
		// this count of 3.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
		List<View> tiles = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// Ui.page selects each page in turn, so the collected tiles follow page order first
			// and then position within the page.
			tiles.addAll(Ui.page(host, main, i));
		}
		assertArrayEquals(new String[] {"Nieuws", "Congressen", "Kwaliteit", "Aios/opleider", "Secties", "Contact", "Registratie",
				"Vacatures", "Mijn profiel", "Publicaties", "Pijnwijzer", "Beroepsbelangen", "Over NVA", "Wetenschap"},
				tiles.stream().map(Ui::title).toArray());
	}

	@Test
	public void aTileShowsItsPressedStateWhileTouched() {
		View tile = Ui.page(host, main, 0).get(0);
		View icon = tile.findViewById(R.id.menu_action);
		// A down event at (10,10), inside the tile, presses it. The icon must take over the
		// pressed state, and its background is read while the press still holds.
		tile.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(icon.isPressed());
		Drawable pressed = icon.getBackground().getCurrent();
		// A cancel rather than an up releases the press without a click, so no section opens and
		// main stays on top.
		tile.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 10, 10, 0));
		assertFalse(icon.isPressed());
		// The background's current state drawable must differ between the pressed and the released
		// state.
		assertNotSame(pressed, icon.getBackground().getCurrent());
	}

	@Test
	public void aListSectionOpensItsListAndASinglePageItsDetail() {
		assertTrue(Ui.openTile(host, "Nieuws") instanceof ListViewActivity);
		assertEquals(JsonFeed.JsonFeedNieuws, host.top().getIntent().getSerializableExtra("jsonfeed"));

		host.back();
		// Ui.openTile casts host.top() to MainActivity, so the test waits until the back has taken
		// effect.
		host.runUntil("the main screen", () -> host.top() instanceof MainActivity);
		// A single-page section opens ListDetailActivity directly instead of a list.
		assertTrue(Ui.openTile(host, "Wetenschap") instanceof ListDetailActivity);
		assertEquals(JsonFeed.JsonFeedWetenschap, host.top().getIntent().getSerializableExtra("jsonfeed"));
	}

	@Test
	public void backGoesToTheHomeScreen() {
		host.back();
		// host.external keeps outgoing intents in order, so the last one is the intent that back
		// on main sent.
		Intent home = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}
}
