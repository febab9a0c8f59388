/*
 * Binds a list of FeedStorage entries to rows of the listrow layout and opens a screen when a row
 * is tapped. Each row gets a title, date text, accent colour and right-hand indicator that depend
 * on the entry's feed type. getView reuses a recycled row when one is given and resets the parts
 * that feed types change. It then switches on the JsonFeed type to build the date text from the
 * stored JSON or from the entry's sort date; JSON and parse errors are logged, and the row is
 * returned as far as it was filled. Every row is tagged with its FeedStorage, and the shared
 * itemClickListener reads that tag to choose the target activity and its extras.
 */
package nl.welvator.nva.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.activity.ListDetailActivity;
import nl.welvator.nva.activity.ListViewActivity;
import nl.welvator.nva.activity.WebViewActivity;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.Constants.JsonFeed;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ListAdapter extends BaseAdapter {

	Context context;
	private List<FeedStorage> feedStorages = null;
	
	/**
	 * Only session rows read this flag: when start and end share month and day, false drops the
	 * date and keeps just the time range.
	 */
	private boolean showDate = true;

	public ListAdapter(Context context, List<FeedStorage> feedStorages, boolean showDate) {
		this.context = context;
		this.feedStorages = feedStorages;
		this.showDate = showDate;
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
		// Every position reports id 0, so ids cannot tell rows apart; callers that need the entry
		// use getItem.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Resources r = this.context.getResources();
		int listRowHeight = r.getDimensionPixelSize(R.dimen.listrowheight);
		// Row height comes from the listrowheight dimension and is applied to new and recycled
		// rows alike, so every row has the same height whatever the inflated layout declares.
		AbsListView.LayoutParams linearParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, listRowHeight);
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating without a parent drops the layout root's own size params; the AbsListView
			// params set just below supply width and height instead.
			convertView = inflater.inflate(R.layout.listrow, null);	
		}
		
		convertView.setLayoutParams(linearParams);

		try {

			RelativeLayout row = (RelativeLayout) convertView.findViewById(R.id.listRow);
			FeedStorage feedStorage = this.feedStorages.get(position);
			JsonFeed jsonFeed = feedStorage.getFeedType();
			JSONObject feedJSON = null;
			// feedJSON stays null when the entry has no feed data; the sections branch checks for
			// this before reading the colour.
			if (feedStorage.getFeedData() != null) {
				feedJSON = new JSONObject(feedStorage.getFeedData());
			}

			TextView accentColor = (TextView) convertView.findViewById(R.id.titleAccentColor);
			TextView dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
			TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
			ImageView selectIndicator = (ImageView) convertView.findViewById(R.id.selectIndicator);

			dateTextView.setTypeface(ContentHelper.getTypeFace(this.context));
			titleTextView.setTypeface(ContentHelper.getTypeFace(this.context));

			boolean clickable = true;
			titleTextView.setText(feedStorage.getTitle());
			// White is the default accent; only section rows replace it.
			accentColor.setBackgroundColor(Color.WHITE);
			// A recycled row may come from another type, so the date and the indicator are set
			// back to the layout's before the feed type changes them.
			dateTextView.setVisibility(View.VISIBLE);
			selectIndicator.setVisibility(View.VISIBLE);
			selectIndicator.setImageResource(R.drawable.list_icon);
			selectIndicator.setOnClickListener(null);
			selectIndicator.setClickable(false);
			switch (jsonFeed) {
			case JsonFeedRegistratie:
			case JsonFeedKwaliteitItem:
			case JsonFeedKwaliteit:
			case JsonFeedAios:
			case JsonFeedAiosItem:
			case JsonFeedPublicaties:
			case JsonFeedVirtualIssues:
				// These types show no date at all, only the title.
				dateTextView.setVisibility(View.GONE);
				break;
			case JsonFeedCongres:
				JSONObject jsonData = new JSONObject(feedStorage.getFeedData());
				String startTime = "";
				String endTime = "";
				// A missing key leaves the string empty, which the format cannot parse, so the row
				// shows that the date is unknown.
				if (jsonData.has("startTime") == true) {
					startTime = jsonData.getString("startTime");
				}
				if (jsonData.has("endTime") == true) {
					endTime = jsonData.getString("endTime");
				}
				if (startTime.length() == 0 || endTime.length() == 0) {
					dateTextView.setText("Datum onbekend");
					break;
				}
				// A value the format rejects throws ParseException, which ends the binding at the
				// outer catch and leaves the date text as it was.
				Date fromDate = Constants.DATETIMEZONEFORMAT.parse(startTime);
				Date toDate = Constants.DATETIMEZONEFORMAT.parse(endTime);
				
				// Only month and day of the month are compared; the year is not.
				if (fromDate.getMonth() == toDate.getMonth()) {
					//Month is the same
					if (fromDate.getDate() == toDate.getDate()) {
						//Day is the same too
						String sortDate = "";
						// With start and end on the same month and day, the entry's sort date is
						// shown rather than the parsed start, formatted as a date only.
						if (feedStorage.getSortDate() != null) {
							sortDate = Constants.DATEFORMAT.format(feedStorage.getSortDate());
						} else {
							sortDate = "Datum onbekend";
						}
						dateTextView.setText(sortDate);
					} else {
						//Day is not the same, adding the dates
						String date = "";
						if (feedStorage.getFeedData() != null) {
							// Different days or months give both dates joined by " - ", each in
							// DATEFORMAT.
							date = Constants.DATEFORMAT.format(fromDate) + " - " + Constants.DATEFORMAT.format(toDate);
						} else {
							date = "Datum onbekend";
						}

						dateTextView.setText(date);
					}
				} else {
					//Month is different, adding the dates. 
					String date = "";
					if (feedStorage.getFeedData() != null) {
						date = Constants.DATEFORMAT.format(fromDate) + " - " + Constants.DATEFORMAT.format(toDate);
					} else {
						date = "Datum onbekend";
					}

					dateTextView.setText(date);
				}
				
				break;
			case JsonFeedNieuws:
				String sortDate = "";
				if (feedStorage.getSortDate() != null) {
					// News rows show date and time; vacancy rows below show the date only, and
					// both fall back to "Datum onbekend" when there is no sort date.
					sortDate = Constants.DATETIMEFORMAT.format(feedStorage.getSortDate());
				} else {
					sortDate = "Datum onbekend";
				}
				dateTextView.setText(sortDate);
				break;
			case JsonFeedVacatures:
				String sortDate2 = "";
				if (feedStorage.getSortDate() != null) {
					sortDate2 = Constants.DATEFORMAT.format(feedStorage.getSortDate());
				} else {
					sortDate2 = "Datum onbekend";
				}
				dateTextView.setText(sortDate2);
				break;
			case JsonFeedSecties:
				dateTextView.setVisibility(View.GONE);
				// A section without feed data or with a colour that Color.parseColor cannot parse
				// keeps the white accent.
				try {
					if (feedJSON != null) {
						accentColor.setBackgroundColor(Color.parseColor(feedJSON.getString("color")));
					}
				} catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
					Log.e("ListAdapter", "Color: " + e.getMessage(), e);
				}
				break;
			case JsonFeedSessies:
				Date startDate = null;
				Date endDate = null;
				
				// getString throws JSONException when a key is missing, which aborts the row; an
				// empty string leaves the date null, and that side is shown as "--:--".
				if (feedJSON.getString("startTime").length() > 0) {
					startDate = Constants.DATETIMEZONEFORMAT.parse(feedJSON.getString("startTime"));
				}
				if (feedJSON.getString("endTime").length() > 0) {
					endDate = Constants.DATETIMEZONEFORMAT.parse(feedJSON.getString("endTime"));
				}

				Log.d("wise", "START: " + (startDate != null ? Constants.DATETIMEFORMAT.format(startDate) : "--:--") + "\nEND: " + (endDate != null ? Constants.DATETIMEFORMAT.format(endDate) : "--:--"));
				String formattedStart = startDate != null ? Constants.TIMEFORMAT.format(startDate) : "--:--";
				String formattedEnd = endDate != null ? Constants.TIMEFORMAT.format(endDate) : "--:--";
				
				
				// The day is written once only when both times are present and fall on the same
				// month and day, as the date plus "start - end uur", or just "start - end uur"
				// when showDate is false. Otherwise each side is shown as full date and time
				// followed by "uur", or as "--:--" when missing.
				if (startDate != null && endDate != null && startDate.getMonth() == endDate.getMonth()) {
					//Months are the same, check if days are the same too
					if (startDate.getDate() == endDate.getDate()) {
						if (showDate == true) {
							//Days and months are the same
							dateTextView.setText(Constants.DATEFORMAT.format(startDate) + ", " + formattedStart +" - " + formattedEnd + " uur");
						} else {
							dateTextView.setText(formattedStart +" - " + formattedEnd + " uur");
						}
						
					} else {
						//Months are the same, days are not. 
						String from = formattedStart.equals("--:--") == false ? Constants.DATETIMEFORMAT.format(startDate) + " uur" : formattedStart;
						String to = formattedEnd.equals("--:--") == false ? Constants.DATETIMEFORMAT.format(endDate) + " uur" : formattedEnd;
						String fullDate = from + " - " + to;
						dateTextView.setText(fullDate);
					}
				} else {
					//months are not the same, or a date is missing
					String from = formattedStart.equals("--:--") == false ? Constants.DATETIMEFORMAT.format(startDate) + " uur" : formattedStart;
					String to = formattedEnd.equals("--:--") == false ? Constants.DATETIMEFORMAT.format(endDate) + " uur" : formattedEnd;
					String fullDate = from + " - " + to;
					dateTextView.setText(fullDate);
				}
				
				// Session rows turn the indicator into a favourite icon that adds the session to a
				// calendar instead of serving as a plain arrow.
				selectIndicator.setImageResource(R.drawable.icon_favoritelist);
				// The indicator is pinned to the right edge and centred vertically, using params
				// built fresh on every bind.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				selectIndicator.setLayoutParams(layoutParams);
				// The listener gets the entry from the view's tag and parses its JSON again when
				// tapped.
				selectIndicator.setTag(feedStorage);
				selectIndicator.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						try {
							JSONObject jsonData = new JSONObject(((FeedStorage)v.getTag()).getFeedData());
							// ACTION_EDIT with the calendar event item type opens a new event
							// prefilled with the session; beginTime and endTime are epoch
							// milliseconds. Any failure, such as an unparseable time or no app to
							// handle the intent, is only logged.
							Intent intent = new Intent(Intent.ACTION_EDIT);
							intent.setType("vnd.android.cursor.item/event");
							intent.putExtra("beginTime", Constants.DATETIMEZONEFORMAT.parse(jsonData.getString("startTime")).getTime());
							intent.putExtra("allDay", false);
							intent.putExtra("endTime", Constants.DATETIMEZONEFORMAT.parse(jsonData.getString("endTime")).getTime());
							intent.putExtra("title", ((FeedStorage)v.getTag()).getTitle());
							// optString gives an empty location when the JSON has no room.
							intent.putExtra("eventLocation", jsonData.optString("room"));
							context.startActivity(intent);
						} catch (Exception e) {
							Log.e("ListAdapter", "Exception: " + e.getMessage(), e);
						}
						
					}
				});
				break;
			case JsonFeedSprekers:
				dateTextView.setVisibility(View.GONE);
				JSONObject sprekersObject = new JSONObject(feedStorage.getFeedData());
				// Speaker rows replace the stored title with the name from the JSON.
				titleTextView.setText(sprekersObject.getString("name"));
				break;
			case JsonFeedVirtualUnknown:
				// Unknown virtual entries get no indicator and no row click.
				clickable = false;
				selectIndicator.setVisibility(View.GONE);
				break;
			}

			// itemClickListener reads the entry back from this tag.
			row.setTag(feedStorage);
			if (clickable == true) {
				row.setOnClickListener(this.itemClickListener);
			} else {
				// Clearing the listener matters because a recycled row may still carry the one set
				// for a clickable entry.
				row.setOnClickListener(null);
			}
			
			
			
		} catch (JSONException e) {
			Log.e("ListAdapter", "JSONException: " + e.getMessage(), e);
		} catch (ParseException e) {
			Log.e("ListAdapter", "ParseException: " + e.getMessage(), e);
		}

		return convertView;

	}

	/**
	 * One listener instance serves all rows; it gets the entry from the tapped row's tag rather
	 * than from the position.
	 */
	private OnClickListener itemClickListener = new OnClickListener() {

		public void onClick(View v) {
			FeedStorage feedStorage = (FeedStorage) v.getTag();

			final JsonFeed jsonFeed = feedStorage.getFeedType();

			try {
				JSONObject jsonObject = new JSONObject(feedStorage.getFeedData());
				Intent intent = new Intent(v.getContext(), ListDetailActivity.class);
				// Entries whose JSON has a non-null "menuitems" or "issues" open a further list;
				// all others open the detail screen.
				if (jsonObject.isNull("menuitems") == false || jsonObject.isNull("issues") == false) {
					intent = new Intent(v.getContext(), ListViewActivity.class);
				}
				
				

				// Every target gets the feed type, the entry id and loginValid true; the switch
				// below adds a category and, for some types, a thumbnail resource.
				intent.putExtra("jsonfeed", jsonFeed);
				intent.putExtra("itemId", feedStorage.getWelvatorId());
				intent.putExtra("loginValid", true);

				switch (jsonFeed) {
				case JsonFeedRegistratie:
					intent.putExtra("category", v.getResources().getString(R.string.header_registratie));
					intent.putExtra("thumb", R.drawable.thumb_registratie);
					break;
				case JsonFeedKwaliteit:
				case JsonFeedKwaliteitItem:
					intent.putExtra("category", feedStorage.getTitle());
					break;
				case JsonFeedNieuws:
					intent.putExtra("category", v.getResources().getString(R.string.header_nieuws));
					intent.putExtra("thumb", R.drawable.thumb_nieuws);
					break;
				case JsonFeedPublicaties:
					intent.putExtra("category", v.getResources().getString(R.string.header_publicaties));
					intent.putExtra("thumb", R.drawable.thumb_publicaties);
					break;
				case JsonFeedCongres:
					intent.putExtra("category", v.getResources().getString(R.string.header_congres));
					intent.putExtra("thumb", R.drawable.thumb_congres);
					break;
				case JsonFeedSessies:
					intent.putExtra("category", v.getResources().getString(R.string.header_sessies));
					intent.putExtra("congressId", feedStorage.getCongressId());
					break;
				case JsonFeedProfiel:
					intent.putExtra("category", v.getResources().getString(R.string.header_profiel));
					intent.putExtra("thumb", R.drawable.thumb_profiel);
					break;
				case JsonFeedSprekers:
				case JsonFeedVirtualSpeakers:
					intent.putExtra("category", v.getResources().getString(R.string.header_sprekers));
					break;
				case JsonFeedVacatures:
					intent.putExtra("category", v.getResources().getString(R.string.header_vacatures));
					intent.putExtra("thumb", R.drawable.thumb_vacatures);
					break;
				case JsonFeedVirtualIssues:
					String source = "";
					// A null or absent "pdf" leaves the source empty.
					if (jsonObject.isNull("pdf") == false) {
						source = jsonObject.getString("pdf");
					}
					if (source.length() > 0) {
						// Issues with a PDF open it in WebViewActivity and return without starting
						// the list or detail intent; an issue without a PDF falls through to that
						// intent.
						WebViewActivity.start(context, source, true);
						return;
					}
					break;
				case JsonFeedAios:
				case JsonFeedAiosItem:
				case JsonFeedVirtualAiosItem:
					intent.putExtra("category", feedStorage.getTitle());
					break;
				case JsonFeedSecties:
					intent.putExtra("category", feedStorage.getTitle());
					// getString throws when a section has no colour, so no screen opens and the
					// error is logged.
					intent.putExtra("sectionColor", jsonObject.getString("color"));
					break;
				}
	
				v.getContext().startActivity(intent);
			} catch (JSONException exp) {
				Log.e("ListAdapter", "JSONException: " + exp.getMessage());
			}

		}

	};
}
