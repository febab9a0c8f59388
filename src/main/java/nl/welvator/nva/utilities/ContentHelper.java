/*
 * Static helpers shared across the app: mapping JsonFeed values to server URLs and site paths back
 * to feeds, a connectivity check, a login check against stored preferences, sizing a ListView to
 * its rows, and font, database-helper and search-launch shortcuts. Login state comes from the
 * loginCookie preferences, where both a non-empty token and a future expiry are needed. The class
 * also keeps process-wide updater state in two static fields, a flag and a list of feeds, and its
 * accessors hand out and replace the list object itself.
 */
package nl.welvator.nva.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nl.welvator.nva.R;
import nl.welvator.nva.activity.SearchListActivity;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.Constants.SearchQuery;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category Static content helper 
 * Various methods for getting additional information or doing something for you
 */
public class ContentHelper {

	private static final String TAG = ContentHelper.class.getSimpleName();
	/**
	 * Process-wide flag that is changed only through setBackgroundServiceActive.
	 */
	private static boolean backgroundServiceActive = false;
	/**
	 * Shared by every caller; getUpdatedFeeds returns this same list, and setUpdatedFeeds swaps in
	 * a new one.
	 */
	private static List<JsonFeed> updatedFeeds = new ArrayList<JsonFeed>();

	
	/**
	 * Builds the URL by appending the feed's path resource to the endpoint resource, e.g.
	 * JsonFeedNieuws gives endpoint + url_nieuws.
	 */
	public static String getUrlForFeed(Context ctx, JsonFeed theFeed) {
		String r = null;
		Resources re = ctx.getResources();
		String url = re.getString(R.string.endpoint);
		switch (theFeed) {
		case JsonFeedBeroepsbelangen:
			r = url + re.getString(R.string.url_beroepsbelangen);
			break;
		case JsonFeedAios:
			r = url + re.getString(R.string.url_aios);
			break;
		case JsonFeedAiosItem:
			r = url + re.getString(R.string.url_aios_item);
			break;
		case JsonFeedContact:
			r = url + re.getString(R.string.url_contact);
			break;
		case JsonFeedKwaliteit:
			r = url + re.getString(R.string.url_kwaliteit);
			break;
		case JsonFeedKwaliteitItem:
			r = url + re.getString(R.string.url_kwaliteit_item);
			break;
		case JsonFeedNieuws:
			r = url + re.getString(R.string.url_nieuws);
			break;	
		case JsonFeedOverNVA:
			r = url + re.getString(R.string.url_over_nva);
			break;
		case JsonFeedPijnwijzer:
			r = url + re.getString(R.string.url_pijnwijzer);
			break;
		case JsonFeedPublicaties:
			r = url + re.getString(R.string.url_publicaties);
			break;
		case JsonFeedRegistratie:
			r = url + re.getString(R.string.url_registratie);
			break;
		case JsonFeedSecties:
			r = url + re.getString(R.string.url_secties);
			break;
		case JsonFeedVacatures:
			r = url + re.getString(R.string.url_vacatures);
			break;
		case JsonFeedWetenschap:
			r = url + re.getString(R.string.url_wetenschap);
			break;
		case JsonFeedCongres:
			r = url + re.getString(R.string.url_congressen);
			break;
		case JsonFeedProfiel:
			r = url + re.getString(R.string.url_profiel);
			break;
		case JsonFeedSessies:
			r = url + re.getString(R.string.url_sessies);
			break;
		case JsonFeedSprekers:
			r = url + re.getString(R.string.url_sprekers);
			break;
		case JsonFeedUpdater:
			r = url + re.getString(R.string.url_updater);
			break;
		default:
			// The six feeds without a case get the endpoint alone.
			r = re.getString(R.string.endpoint);
			break;
		}
		return r;
	}

	/**
	 * Matches the whole path exactly, slashes included, so "/nieuws" or "/nieuws/x" give null.
	 * Only "/contact/" and "/pijnwijzer/" resolve while logged out. "/nieuws/" with isLoggedIn
	 * false gives null, and a null url throws NullPointerException.
	 */
	public static JsonFeed getFeedForUrl(String url, boolean isLoggedIn) {
		JsonFeed r = null;
		
		if (url.equals("/beroepsbelangen/") && isLoggedIn) {
			r = JsonFeed.JsonFeedBeroepsbelangen;
		} else if (url.equals("/aios/") && isLoggedIn) {
			r = JsonFeed.JsonFeedAios;
		} else if (url.equals("/contact/")) {
			r = JsonFeed.JsonFeedContact;
		} else if (url.equals("/kwaliteit/") && isLoggedIn) {
			r = JsonFeed.JsonFeedKwaliteit;
		} else if (url.equals("/nieuws/") && isLoggedIn) {
			r = JsonFeed.JsonFeedNieuws;
		} else if (url.equals("/over-nva/") && isLoggedIn) {
			r = JsonFeed.JsonFeedOverNVA;
		} else if (url.equals("/pijnwijzer/")) {
			r = JsonFeed.JsonFeedPijnwijzer;
		} else if (url.equals("/publicaties/") && isLoggedIn) {
			r = JsonFeed.JsonFeedPublicaties;
		} else if (url.equals("/herregistratie/") && isLoggedIn) {
			r = JsonFeed.JsonFeedRegistratie;
		} else if (url.equals("/secties/") && isLoggedIn) {
			r = JsonFeed.JsonFeedSecties;
		} else if (url.equals("/vacatures/") && isLoggedIn) {
			r = JsonFeed.JsonFeedVacatures;
		} else if (url.equals("/wetenschap/") && isLoggedIn) {
			r = JsonFeed.JsonFeedWetenschap;
		} else if (url.equals("/congressen/") && isLoggedIn) {
			r = JsonFeed.JsonFeedCongres;
		} else if (url.equals("/mijn-profiel/") && isLoggedIn) {
			r = JsonFeed.JsonFeedProfiel;
		} else if (url.equals("/sessies/") && isLoggedIn) {
			r = JsonFeed.JsonFeedSessies;
		} else if (url.equals("/sprekers/") && isLoggedIn) {
			r = JsonFeed.JsonFeedSprekers;
		} 
		return r;
	}

	/**
	 * Copies each entry as a string value; an empty map yields an empty object.
	 */
	public static JSONObject getJsonFromMap(Map<String, String> map) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			try {
				jsonObject.put(key, value);
			} catch (JSONException e) {
				// A failing entry is logged and skipped, and the loop goes on with the remaining
				// entries.
				Log.e(TAG, "JSONException: " + e.getMessage(), e);
			}
		}
		return jsonObject;
	}

	/**
	 * Reports true as soon as any network reports CONNECTED; an empty array gives false.
	 */
	public static boolean isInternetConnection(Context applicationContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
		boolean connected = false;
		for (NetworkInfo networkInfo : info) {
			if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
				connected = true;
				break;
			}
		}
		return connected;
	}

	public static void searchQuery(Context actContext, String searchKey, SearchQuery queryType) throws SQLException {
		// The extras "searchKey" and "queryType" are the names the search screen must read back.
		Intent intent = new Intent(actContext, SearchListActivity.class);
		intent.putExtra("searchKey", searchKey);
		intent.putExtra("queryType", queryType);
		actContext.startActivity(intent);
	}
	
	@Deprecated
	public static String cleanUpString(String input) {
		//Removes leftovers of mis-encoded characters, for example: â€™ 
		input = input.replace("â", "");
		// Removes every occurrence of these characters anywhere in the text, not just inside
		// broken sequences; a null input throws NullPointerException.
		input = input.replace("Ã", "");
		return input;
	}
	
	/**
	 * Sets the list's height to the sum of its rows so it can sit fully expanded, e.g. with a 4px
	 * mini_margin, three 100px rows and a 2px divider: 4 + 300 + 2*2 = 308. With no rows the
	 * divider term is negative, giving margin minus one divider.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }

	    Resources r = listView.getResources();
	    int height = r.getDimensionPixelSize(R.dimen.mini_margin);
	    // Rows may be at most as wide as the list is now; before the list has been laid out its
	    // width is 0.
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        // Each row is built fresh with no recycled view, then measured with an unspecified
	        // height so it reports its full natural height.
	        View listItem = listAdapter.getView(i, null, listView);
	        listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        height += listItem.getMeasuredHeight();
	    }

	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = height + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    // The new height has no effect until a layout pass runs.
	    listView.requestLayout();
	}

	public static boolean checkIfUserIsLoggedIn(Context appContext) {
		boolean isUserLoggedIn = false;
		SharedPreferences cookie = appContext.getSharedPreferences(Constants.LOGINCOOKIE, Context.MODE_PRIVATE);
		if(cookie.contains(Constants.LOGINTOKEN)) {
			String loginToken = cookie.getString(Constants.LOGINTOKEN, "");
			// A missing expiry reads as 0, the epoch, which is never after now, so the user counts
			// as logged out.
			Date expireDate = new Date(cookie.getLong(Constants.EXPIREDATE, 0));
			
			if("".equals(loginToken)) {
				isUserLoggedIn = false;
			} else {
				// Example: a token with an expiry one hour ahead gives true; an expiry that has
				// already passed leaves the result false.
				if(expireDate.after(new Date())) {
					isUserLoggedIn = true;
				}
			}
		}
		return isUserLoggedIn;
	}

	public static DatabaseHelper getHelper(Context context,
			DatabaseHelper databaseHelper) {
		// Reuses a helper the caller already holds and only falls back to the shared instance when
		// none was given.
		if (databaseHelper == null) {
			return DatabaseHelper.getInstance(context);
		} else {
			return databaseHelper;
		}
	}

	public static Typeface getTypeFace(Context context) {
		// Loads the font from the assets by its file name on every call.
		return Typeface.createFromAsset(context.getAssets(), Constants.FONTTYPE);
	}

	/** INTERNAL UPDATER Status **/
	public static boolean isBackgroundServiceActive() {
		// Reflects whatever was last passed to setBackgroundServiceActive; false until then.
		return backgroundServiceActive;
	}

	public static void setBackgroundServiceActive(boolean active) {
		ContentHelper.backgroundServiceActive = active;
	}
	
	public static List<JsonFeed> getUpdatedFeeds() {
		// Hands out the shared list itself, so changes made through it are seen by all callers.
		return updatedFeeds;
	}
	
	public static void setUpdatedFeeds(List<JsonFeed> updatedFeeds) {
		// Replaces the list reference; later addUpdatedFeed calls append to the new list, and
		// passing null makes them throw NullPointerException.
		ContentHelper.updatedFeeds = updatedFeeds;
	}

	public static void addUpdatedFeed(JsonFeed feed) {
		// Appends without checking, so the same feed can appear more than once.
		updatedFeeds.add(feed);
	}
}
