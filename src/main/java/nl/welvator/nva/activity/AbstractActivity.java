package nl.welvator.nva.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;

import nl.welvator.nva.utilities.Constants;

/**
 * Base of the app's screens: keeps the feed that the screen shows and applies the app's font.
 */
public abstract class AbstractActivity extends Activity {

	private Constants.JsonFeed selectedFeed;

	public Constants.JsonFeed getSelectedFeed() {
		return this.selectedFeed;
	}

	public void setSelectedFeed(Constants.JsonFeed selectedFeed) {
		this.selectedFeed = selectedFeed;
	}

	public void applyCustomFont(ViewGroup grp, Typeface customFont) {
		MainActivity.applyCustomFont(grp, customFont);
	}
}
