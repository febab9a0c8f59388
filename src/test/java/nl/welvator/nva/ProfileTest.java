/*
 * Checks the profile screen that the Mijn profiel tile opens. Also checks that reordering the menu
 * in DragDropActivity is stored in the menu table and then shown by MainActivity. The order helper
 * reads that table directly through DatabaseHelper, so a test can wait on the stored value rather
 * than on the screen.
 */
package nl.welvator.nva;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import nl.welvator.nva.activity.DragDropActivity;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.activity.ProfileActivity;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.model.MenuTableItem;
import nl.welvator.nva.utilities.Constants;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() {
		host.signIn();
	}

	@Test
	public void theProfileShowsTheUserAndTheProfileContent() {
		ProfileActivity profile = Ui.openTile(host, "Mijn profiel");
		assertEquals(Host.USER, ((TextView) profile.findViewById(R.id.username)).getText().toString());
		// The password field shows nine asterisks, not the password itself.
		assertEquals("*********", ((TextView) profile.findViewById(R.id.password)).getText().toString());
		// The web view's content is not there at once, so this waits instead of asserting.
		host.runUntil("the profile content", () -> Ui.html(profile, R.id.webview).contains("Wijzig uw gegevens"));
	}

	@Test
	public void aDropStoresTheMenuOrderThatMainThenShows() throws Exception {
		ProfileActivity profile = Ui.openTile(host, "Mijn profiel");
		host.tap(profile.findViewById(R.id.drag_and_drop_button));
		DragDropActivity dragDrop = host.top();
		DragSortListView list = (DragSortListView) ((ListFragment) dragDrop.getSupportFragmentManager().findFragmentByTag("dslv")).getListView();
		// The drag list may still have no adapter when DragDropActivity is on top, and reading its
		// rows before then would fail.
		host.runUntil("the menu items", () -> list.getAdapter() != null);
		ListAdapter rows = list.getAdapter();
		assertEquals(14, rows.getCount());
		TextView first = (TextView) rows.getView(0, null, list).findViewById(R.id.text);
		assertEquals("Nieuws", first.getText().toString());
		assertEquals(32, first.getCompoundDrawables()[0].getIntrinsicWidth());

		// Moving row 0 to 2 shifts the rows below it up. Congressen goes from 1 to 0, Kwaliteit
		// from 2 to 1 and Nieuws from 0 to 2, which is what the stored orders and main's new first
		// page show.
		list.moveItem(0, 2);
		host.runUntil("the stored order", () -> order(Constants.MenuItem.MenuItemNieuws) == 2);
		assertEquals(0, order(Constants.MenuItem.MenuItemCongressen));

		host.back();
		// The first back leaves DragDropActivity for the profile, and the second leaves the
		// profile for main.
		host.back();
		MainActivity main = host.top();
		host.runUntil("the menu in its new order", () -> Ui.title(Ui.page(host, main, 0).get(0)).equals("Congressen"));
		assertArrayEquals(new String[] {"Congressen", "Kwaliteit", "Nieuws", "Aios/opleider", "Secties", "Contact"},
				Ui.page(host, main, 0).stream().map(Ui::title).toArray());
	}

	private static int order(Constants.MenuItem type) {
		try {
			// Takes the first menu row whose type column matches. Any failure, a missing row
			// included, is rethrown as IllegalStateException, so the helper can sit inside a
			// runUntil condition.
			MenuTableItem item = DatabaseHelper.getInstance(Host.context()).getMenuItemDao().queryBuilder().where().eq("type", type).queryForFirst();
			return item.getOrder();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
