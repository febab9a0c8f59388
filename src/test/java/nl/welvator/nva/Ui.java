package nl.welvator.nva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.welvator.nva.activity.MainActivity;

/** What a user sees and taps on the app's screens. */
final class Ui {
	private Ui() {
	}

	/** The tiles of one page of the main menu, shown by the pager. */
	static List<View> page(Host host, MainActivity main, int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.setCurrentItem(page);
		host.step();
		GridView grid = (GridView) ((Fragment) pager.getAdapter().instantiateItem(pager, page)).getView();
		List<View> tiles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tiles.add(grid.getAdapter().getView(i, null, grid));
		}
		return tiles;
	}

	static String title(View tile) {
		return ((TextView) tile.findViewById(R.id.menu_text)).getText().toString();
	}

	/** Taps the main menu's tile with the title and returns the screen that it opens. */
	static <T extends Activity> T openTile(Host host, String title) {
		MainActivity main = host.top();
		for (int page = 0; page < ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount(); page++) {
			for (View tile : page(host, main, page)) {
				if (title(tile).equals(title)) {
					host.tap(tile);
					return host.top();
				}
			}
		}
		throw new AssertionError("no tile " + title);
	}

	/** The rows of the list with the id, as its adapter makes them. */
	static List<View> rows(Activity activity, int list) {
		ListView view = (ListView) activity.findViewById(list);
		List<View> rows = new ArrayList<>();
		for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
			rows.add(view.getAdapter().getView(i, null, view));
		}
		return rows;
	}

	static List<String> titles(Activity activity, int list) {
		List<String> titles = new ArrayList<>();
		for (View row : rows(activity, list)) {
			titles.add(((TextView) row.findViewById(R.id.titleTextView)).getText().toString());
		}
		return titles;
	}

	/** Runs the host until the list shows the title, taps that row and returns the screen that it opens. */
	static <T extends Activity> T openRow(Host host, int list, String title) {
		Activity activity = host.top();
		host.runUntil("the row " + title, () -> titles(activity, list).contains(title));
		host.tap(rows(activity, list).get(titles(activity, list).indexOf(title)).findViewById(R.id.listRow));
		return host.top();
	}

	/** The HTML that the web view was last given. */
	static String html(Activity activity, int webView) {
		WebView view = (WebView) activity.findViewById(webView);
		return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** Runs the host until the group holds a button with the text, and returns it. */
	static Button button(Host host, ViewGroup group, String text) {
		Button[] found = new Button[1];
		host.runUntil("the button " + text, () -> {
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (child instanceof ViewGroup && !(child instanceof Button)) {
					for (int j = 0; j < ((ViewGroup) child).getChildCount(); j++) {
						View inner = ((ViewGroup) child).getChildAt(j);
						if (inner instanceof Button && text.equals(((Button) inner).getText().toString())) {
							found[0] = (Button) inner;
						}
					}
				} else if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
					found[0] = (Button) child;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
