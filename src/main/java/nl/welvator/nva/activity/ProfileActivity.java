/*
 * Profile screen: a header with the category title and icon, the stored login name and password,
 * and one feed item shown as HTML in a WebView. onCreate reads the intent extras before building
 * the views and loading the feed, because both read the fields those extras fill. The feed item
 * arrives asynchronously from DatabaseService and is shown only if it is found. A button opens
 * DragDropActivity.
 */
package nl.welvator.nva.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AbstractActivity {

	private String username;
	private String password;

	private String category;

	private int thumb;

	private Constants.JsonFeed feedType = null;
	/**
	 * Obtained through ContentHelper.getHelper, which receives the current value, here null.
	 */
	private DatabaseHelper databaseHelper = null;
	private int itemId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		applyCustomFont((ViewGroup) findViewById(android.R.id.content), ContentHelper.getTypeFace(this));
		this.databaseHelper = ContentHelper.getHelper(this, this.databaseHelper);

		SharedPreferences pref = getSharedPreferences("loginCookie", MODE_PRIVATE);
		// Reads the saved login values; "Onbekend" is shown when a value is absent.
		this.username = pref.getString("username", "Onbekend");
		this.password = pref.getString("password", "Onbekend");

		loadExtras();
		// Setup UI
		setupViews();
		// Object selected, retrieve feed
		loadFeed();

		// Setup button listener
		setupDragDropButton();
	}

	private void loadExtras() {
		// The extras must be present: MainActivity's profile entry passes category, thumb and
		// jsonfeed.
		Bundle extras = getIntent().getExtras();
		// Retrieve screen data
		this.category = extras.getString("category");
		this.thumb = extras.getInt("thumb");
		// Json source is mandatory
		this.feedType = (Constants.JsonFeed) extras.get("jsonfeed");
		// MainActivity passes no itemId, so in that case it stays -1.
		this.itemId = extras.getInt("itemId", -1);
	}

	private void setupViews() {
		// Set onclick for back icon
		ImageButton btnBack = (ImageButton) findViewById(R.id.button_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfileActivity.this.onBackPressed();
			}
		});

		// Show category
		TextView textCategory = (TextView) findViewById(R.id.text_category);
		textCategory.setText(this.category);
		// Show thumb
		if (this.thumb >= 0) {
			// The category icon sits to the left of the title text.
			textCategory.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(this.thumb), null, null, null);
		}

		TextView textViewUsername = (TextView) findViewById(R.id.username);
		TextView textViewPassword = (TextView) findViewById(R.id.password);

		textViewUsername.setText(this.username);
		textViewPassword.setText(this.password);
	}

	private void loadFeed() {
		// Actual feed in local storage
		FeedStorage storage = new FeedStorage();
		storage.setFeedType(this.feedType);
		storage.setWelvatorId(this.itemId);
		storage.setCongressId(-1);

		DatabaseService.get(this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", storage, new DatabaseResultReceiver() {
			@Override
			public void resultReceived(Object result) {
				showFeedContent((FeedStorage) result);
			}

			public void showFeedContent(FeedStorage result) {
				// A null result leaves the WebView empty.
				if (result != null) {
					try {
						// Inject webview
						WebView webview = (WebView) findViewById(R.id.webview);
						// html_doc is a format template that receives the trimmed "content" value
						// of the stored JSON.
						String webContent = getResources().getString(R.string.html_doc);
						JSONObject feedObject = new JSONObject(result.getFeedData());
						String text = feedObject.getString("content").trim();
						String mimeType = "text/html";
						String encoding = "utf-8";
						String html = String.format(webContent, text);
						// The base URL lets relative links and images in the content resolve
						// against the remote site.
						String url = getResources().getString(R.string.baseurl);
						webview.loadDataWithBaseURL(url, html, mimeType, encoding, null);
					}
					catch (JSONException e) {
						// Feed data that does not parse, or has no "content" key, is only logged,
						// and the WebView keeps what it had.
						Log.e("ProfileActivity", "JSONException: " + e.getMessage(), e);
					}
				}
			}
		});
	}

	private void setupDragDropButton() {
		LinearLayout button = (LinearLayout) findViewById(R.id.drag_and_drop_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(v.getContext(), DragDropActivity.class);
				startActivity(intent);
			}
		});
	}
}
