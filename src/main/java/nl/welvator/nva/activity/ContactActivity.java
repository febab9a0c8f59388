/*
 * Shows the contact page for the feed passed in the intent. onCreate applies the font, sets the
 * header and asks DatabaseService for the stored feed item, which arrives later through a
 * DatabaseResultReceiver. showContact fills the WebView from the item's JSON content and adds one
 * row per employee. Each row makes its own image lookup and fills its ImageView once that lookup
 * answers. The back button starts MainActivity with "update" set to false and finishes this
 * screen.
 */
package nl.welvator.nva.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact page: the contact feed's content and its employees, each with their image.
 */
public class ContactActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		// The font is applied after setContentView, because only then does the content root hold
		// the inflated views that the font is applied to.
		applyCustomFont((ViewGroup) findViewById(android.R.id.content), ContentHelper.getTypeFace(this));

		// This must run before loadData, because the feed lookup and every employee's image lookup
		// read getSelectedFeed.
		setSelectedFeed((Constants.JsonFeed) getIntent().getSerializableExtra(Constants.JSONFEED));
		setupHeader();
		loadData();
	}

	private void setupHeader() {
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back does not return to the screen below. It starts a new MainActivity and
				// finishes this one.
				Intent intent = new Intent(ContactActivity.this, MainActivity.class);
				intent.putExtra("update", false);
				startActivity(intent);
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.textView);
		title.setText(getIntent().getStringExtra(Constants.CATEGORY));
		// The extra defaults to -1 when it is absent, so the icon is set only when the caller
		// passed a drawable id.
		int thumb = getIntent().getIntExtra(Constants.THUMB, -1);
		if (thumb >= 0) {
			title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(thumb), null, null, null);
		}
	}

	private void loadData() {
		FeedStorage storage = new FeedStorage();
		storage.setFeedType(getSelectedFeed());
		storage.setWelvatorId(-1);
		storage.setCongressId(-1);
		// The lookup runs asynchronously. A null result leaves the WebView and the employee list
		// empty.
		DatabaseService.get(this, DatabaseService.ACTION_RETRIEVE_FEED_ITEM, storage, new DatabaseResultReceiver() {
			@Override
			public void resultReceived(Object result) {
				if (result != null) {
					showContact((FeedStorage) result);
				}
			}
		});
	}

	final void showContact(FeedStorage contact) {
		try {
			JSONObject data = new JSONObject(contact.getFeedData());
			// The WebView is loaded before the employees array is read. When "employees" is
			// missing, the content still shows and only the list is skipped. optString gives an
			// empty string when the content key is absent.
			String html = String.format(getResources().getString(R.string.html_doc), data.optString(Constants.CONTENT));
			WebView webView = (WebView) findViewById(R.id.webview);
			webView.loadDataWithBaseURL(getResources().getString(R.string.baseurl), html, "text/html", "utf-8", null);

			LinearLayout employees = (LinearLayout) findViewById(R.id.employees);
			JSONArray list = data.getJSONArray(Constants.EMPLOYEES);
			// Rows are added in the array's order.
			for (int i = 0; i < list.length(); i++) {
				employees.addView(buildEmployee(list.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e("ContactActivity", "JSONException: " + e.getMessage(), e);
		}
	}

	private View buildEmployee(JSONObject employee) throws JSONException {
		// The row is final so that the image callback below can reach its ImageView after this
		// method has returned.
		final View row = getLayoutInflater().inflate(R.layout.item_employee, null);
		TextView name = (TextView) row.findViewById(R.id.employee_name);
		name.setText(employee.getString(Constants.NAME));

		// HttpProcessor stores each employee's image under the employee's id
		Image image = new Image();
		image.setFeedType(getSelectedFeed());
		image.setPixelfarmid(employee.getInt(Constants.ID));
		// Each employee gets a separate lookup, so images appear one by one after the rows are
		// shown. A row whose lookup returns null keeps an empty image.
		DatabaseService.get(this, DatabaseService.ACTION_RETRIEVE_IMAGE, image, new DatabaseResultReceiver() {
			@Override
			public void resultReceived(Object result) {
				if (result != null) {
					ImageLoader.getInstance().displayImage(((Image) result).getImagePath(), (ImageView) row.findViewById(R.id.employee_image));
				}
			}
		});
		return row;
	}
}
