/*
 * Shows search results as title-only rows in the same listrow layout and row height as the feed
 * lists, with the date hidden. Each row is tagged with its FeedStorage and given its own click
 * listener. The listener parses the entry's JSON and chooses ListViewActivity when "menuitems" or
 * "issues" is present and ListDetailActivity otherwise. It passes the feed type, the id and a
 * category that defaults to the entry's title. Any exception while binding a row is logged, and
 * the row is returned as far as it was filled.
 */
package nl.welvator.nva.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.ListViewActivity;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchListAdapter extends BaseAdapter {

	private Context context;
	private List<FeedStorage> feedStorages = null;

	public SearchListAdapter(Context context, List<FeedStorage> feedStorages) {
		this.context = context;
		this.feedStorages = feedStorages;
	}

	@Override
	public int getCount() {
		return this.feedStorages.size();
	}

	@Override
	public Object getItem(int position) {
		return this.feedStorages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the entry's welvator id, passed through intValue before widening to long.
		return this.feedStorages.get(position).getWelvatorId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources r = this.context.getResources();
		int listRowHeight = r.getDimensionPixelSize(R.dimen.listrowheight);
		AbsListView.LayoutParams linearParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, listRowHeight);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating without a parent drops the root's size params; the AbsListView params set
			// next give the row its width and height.
			convertView = inflater.inflate(R.layout.listrow, null);
		}
		
		convertView.setLayoutParams(linearParams);

		try {

			RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.listRow);
			FeedStorage feedStorage = this.feedStorages.get(position);

			TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);

			titleTextView.setText(feedStorage.getTitle());
			// Search rows never show a date, whatever their feed type.
			dateTextView.setVisibility(View.GONE);

			dateTextView.setTypeface(ContentHelper.getTypeFace(this.context));
			titleTextView.setTypeface(ContentHelper.getTypeFace(this.context));

			row.setTag(feedStorage);
			// A new listener is attached on every bind; it reads the entry back from the row's tag
			// set just above.
			row.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					FeedStorage feedStorage = (FeedStorage) v.getTag();

					try {
						JSONObject jsonObject = new JSONObject(feedStorage.getFeedData());
						Intent intent = new Intent(v.getContext(), ListDetailActivity.class);
						if (jsonObject.isNull("menuitems") == false || jsonObject.isNull("issues") == false) {
							intent = new Intent(v.getContext(), ListViewActivity.class);
						}
						
						final JsonFeed jsonFeed = feedStorage.getFeedType();

						intent.putExtra("jsonfeed", jsonFeed);
						intent.putExtra("itemId", feedStorage.getWelvatorId());
						intent.putExtra("loginValid", true);
						// The title is the default category; the switch overwrites it with a fixed
						// header string for known types. Sections keep the title and also pass
						// their colour.
						intent.putExtra("category", feedStorage.getTitle());
						
						switch (jsonFeed) {
						case JsonFeedRegistratie:
							intent.putExtra("category", v.getResources().getString(R.string.header_registratie));
							break;
						case JsonFeedNieuws:
							intent.putExtra("category", v.getResources().getString(R.string.header_nieuws));
							break;
						case JsonFeedVacatures:
							intent.putExtra("category", v.getResources().getString(R.string.header_vacatures));
							break;
						case JsonFeedPublicaties:
							intent.putExtra("category", v.getResources().getString(R.string.header_publicaties));
							break;
						case JsonFeedCongres:
							intent.putExtra("category", v.getResources().getString(R.string.header_congres));
							break;
						case JsonFeedSessies:
							intent.putExtra("category", v.getResources().getString(R.string.header_sessies));
							break;
						case JsonFeedKwaliteit:
							intent.putExtra("category", v.getResources().getString(R.string.header_kwaliteit));
							break;
						case JsonFeedSecties:
							// A section without a "color" key throws JSONException here, so the
							// tap only logs and opens nothing.
							intent.putExtra("sectionColor", jsonObject.getString("color"));
							break;
						}
			
						v.getContext().startActivity(intent);
					} catch (JSONException exp) {
						Log.e("SearchListAdapter", "JSONException: " + exp.getMessage());
					}

				}

			});
		} catch (Exception e) {
			// The broad catch also covers runtime errors, such as a missing view in the layout, so
			// a bad row is logged instead of crashing the list.
			Log.e("SearchListAdapter", "Exception: " + e.getMessage(), e);
		}

		return convertView;

	}
}
