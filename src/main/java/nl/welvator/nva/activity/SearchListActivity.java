/*
 * Lists search results for a key and query type handed in by the launching intent, and lets the
 * user search again or go home. onCreate reads the extras, wires the views and only then starts
 * the query, so queryType and resultList are both set before loadResults runs and before any
 * answer from DatabaseService reaches a receiver. Each receiver casts its answer to
 * FeedStorageList and installs a new SearchListAdapter on the list.
 */
package nl.welvator.nva.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;

import nl.welvator.nva.R;
import nl.welvator.nva.adapter.SearchListAdapter;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

public class SearchListActivity extends AbstractActivity {

	/**
	 * Reads the search field's text at click time and passes it to ContentHelper.searchQuery with
	 * QUALITY_ALL, whatever query type this screen was opened with. An SQLException is only
	 * logged, so the screen stays as it is.
	 */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				String searchKey = ((EditText) findViewById(R.id.search_head_edittext)).getText().toString();
				ContentHelper.searchQuery(v.getContext(), searchKey, Constants.SearchQuery.QUALITY_ALL);
			} catch (SQLException e) {
				Log.e("SearchListActivity", "SQLException: " + e.getMessage());
			}
		}
	};

	/**
	 * Opens MainActivity with update set to false and finishes this screen, so pressing back from
	 * there does not return to these results.
	 */
	private View.OnClickListener homeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			Intent intent = new Intent(SearchListActivity.this, MainActivity.class);
			intent.putExtra("update", false);
			startActivity(intent);
			finish();
		}
	};

	private ListView resultList;

	private Constants.SearchQuery queryType;
	private String searchKey;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		applyCustomFont((ViewGroup) findViewById(android.R.id.content), ContentHelper.getTypeFace(this));
		readExtras();
		initViews();
		loadResults();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The launching intent must carry extras holding queryType as a Constants.SearchQuery value
	 * and searchKey as a string. Both are read only here, once per creation.
	 */
	private void readExtras() {
		Bundle extras = getIntent().getExtras();
		queryType = (Constants.SearchQuery) extras.get("queryType");
		searchKey = extras.getString("searchKey");
	}

	private void initViews() {
		((ImageButton)findViewById(R.id.search_home_button)).setOnClickListener(homeClickListener);
		((ImageButton)findViewById(R.id.search_search_button)).setOnClickListener(searchClickListener);
		((TextView)findViewById(R.id.search_head_title)).setText("Zoekresultaten");
		// Kept in a field because the result receivers in loadResults set its adapter later, when
		// their answer arrives.
		resultList = (ListView) findViewById(R.id.search_list_list);
	}

	private void loadResults() {
		// Only ALL and QUALITY_ALL start a query; each answer fills the list when it arrives.
		switch(queryType) {
			case ALL:
				DatabaseService.get(
						this,
						"nl.welvator.nva.db.ACTION_SEARCH_ALL",
						searchKey,
						new DatabaseResultReceiver() {
							@Override
							public void resultReceived(Object result) {
								storeList((FeedStorageList) result);
							}

							public void storeList(FeedStorageList list) {
								resultList.setAdapter(new SearchListAdapter(SearchListActivity.this, list));
							}}
				);
				break;
			case QUALITY_ALL:
				DatabaseService.get(
						this,
						"nl.welvator.nva.db.ACTION_SEARCH_QUALITY",
						searchKey,
						new DatabaseResultReceiver() {
							@Override
							public void resultReceived(Object result) {
								storeList((FeedStorageList) result);
							}

							public void storeList(FeedStorageList list) {
								resultList.setAdapter(new SearchListAdapter(SearchListActivity.this, list));
							}});
				break;
		}
	}
}
