/*
 * Shows a list of stored feed items for the feed named in the launching intent, rebuilt from the
 * local database each time the screen resumes or a matching store broadcast arrives. onCreate
 * reads the extras and header and registers a local broadcast receiver that onDestroy removes.
 * loadData asks DatabaseService for the feed's item list and, inside its result callback, may
 * replace or extend that list with items named in one parent record's JSON. Those lookups run
 * through nested DatabaseResultReceiver callbacks that all add to the same list, and showList
 * hands the current list to a fresh ListAdapter each time it is called. A one-element counter
 * shared by the callbacks tracks how many lookups of a batch have answered.
 */
package nl.welvator.nva.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.adapter.ListAdapter;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.network.HttpProcessor;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List.
 */
public class ListViewActivity extends AbstractActivity {

    private LinearLayout listBar;
    private ListView listView;
    /**
     * Set to GONE whenever showList runs; the items appear in listView.
     */
    private GridView gridView;
    /**
     * Holds the search button; found in setupHeader and made visible by showList only for the
     * quality feeds.
     */
    private LinearLayout filterBar;
    /**
     * Data bron waar het bericht uit ontstaan is.
     */
    FeedStorage itemSource;
    /**
     * Id of the parent menu item whose children are listed, or -1 when the screen lists a whole
     * feed; loadData uses it to choose between the two modes.
     */
    int itemId;
    /**
     * Congress whose speakers are added when the selected feed is the virtual speakers feed; -1
     * when the extra is absent.
     */
    int congressId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Passed to every ListAdapter built in showList; false when the extra is missing.
     */
    private boolean isCongressMultiDay;
    /**
     * One-element counter that the lookup callbacks in loadData increment; each batch resets it to
     * 0 and shows the list once it equals the batch size. The child item batch and the speaker
     * batch use this same slot.
     */
    int[] pendingCounter = {0};

    /**
     * Reloads the list when a store-feed-data broadcast arrives, so items written by a background
     * update appear without leaving the screen.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The stored feed arrives as a serializable JsonFeed under the message extra.
            Constants.JsonFeed updatedFeed = (Constants.JsonFeed) intent.getSerializableExtra("message");
            Log.wtf("RemoveMe", "updateReceiver message"+updatedFeed);
            // Updates to the news feed or to the feed shown here trigger a reload. Other stored
            // feeds are ignored here.
            if (updatedFeed.equals(Constants.JsonFeed.JsonFeedNieuws) || updatedFeed.equals(getSelectedFeed())) {
                Log.e("ListViewActivity", "**********************************************Got it!: " + updatedFeed);
                loadData();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        applyCustomFont((ViewGroup)findViewById(android.R.id.content), ContentHelper.getTypeFace(this));

        listBar = (LinearLayout) findViewById(R.id.activity_list_bar);
        listView = (ListView) findViewById(R.id.listview_list);
        gridView = (GridView) findViewById(R.id.gridview_list);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The receiver is removed only in onDestroy, so broadcasts also trigger reloads while the
        // activity is stopped but not yet destroyed.
        broadcastManager.registerReceiver(updateReceiver, new IntentFilter("nl.welvator.nva.db.ACTION_STORE_FEED_DATA"));

        // Must run before loadData, which onResume calls after onCreate, because the query needs
        // the selected feed, itemId and congressId.
        readExtras();
        setupHeader();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, including the first, so returning from another screen
        // shows current database contents.
        loadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    /**
     * Copies the launch extras into fields; a missing itemId or congressId becomes -1 and a
     * missing isCongressMultiDay becomes false. Precondition: the launching intent carries extras,
     * as the bundle is used without a null check.
     */
    private void readExtras() {
        final Bundle bundle = getIntent().getExtras();

        setSelectedFeed((Constants.JsonFeed) bundle.get("jsonfeed"));
        itemSource = (FeedStorage) bundle.get("itemsource");
        itemId = bundle.getInt("itemId", -1);
        congressId = bundle.getInt("congressId", -1);
        isCongressMultiDay = bundle.getBoolean("isCongressMultiDay");
    }

    /**
     * The category extra becomes the title text, or an empty string when absent, and a
     * non-negative thumb extra is used as a drawable resource id drawn left of the title.
     */
    private void setupHeader() {
        final ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(backClickListener);

        final Intent intent = getIntent();
        final String stringCategory;
        final int intThumb;

        if (intent.getStringExtra("category") != null) {
            stringCategory = intent.getStringExtra("category");
        } else {
            stringCategory = "";
        }

        intThumb = intent.getIntExtra("thumb", -1);

        final TextView title = (TextView) findViewById(R.id.textView);
        title.setText(stringCategory);

        if (intThumb >= 0) {
            title.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(intThumb), null, null, null);
        }

        // Only looked up here; showList decides whether it becomes visible.
        filterBar = (LinearLayout) findViewById(R.id.filter_bar);
    }

    /**
     * Builds the query from the selected feed and the ids, then does all further work in the
     * result callback. With itemId set, the feed list is replaced by the children of one parent
     * record; with the virtual speakers feed and a congress id, speakers are added. The outer
     * result is shown at the end of the callback either way, and nested batches show the list
     * again as they complete.
     */
    final void loadData() {
        Log.e("ListViewActivity","loadData ");
        FeedStorage storage = new FeedStorage();
        storage.setFeedType(getSelectedFeed());
        storage.setWelvatorId(itemId);
        storage.setCongressId(congressId);

        // Start time for the elapsed-time log in the callback.
        final long currentTimeMillis = System.currentTimeMillis();
        DatabaseService.get(this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM_LIST", storage, new DatabaseResultReceiver() {

            @Override
            public void resultReceived(Object aResult) {
                final FeedStorageList list = (FeedStorageList) aResult;
                Log.wtf("removeMe","resultReceived "+(System.currentTimeMillis() - currentTimeMillis));
                // As long as the database update is not finished we show a message
                if(ContentHelper.isBackgroundServiceActive() && !ContentHelper.getUpdatedFeeds().contains(getSelectedFeed())) {
                    // Example: while the background service is active and the updated feeds do not
                    // yet contain this feed, this placeholder goes to index 0 so it heads the
                    // list; it has the virtual unknown feed type, empty JSON and -1 ids.
                    list.add(0, new FeedStorage(Constants.JsonFeed.JsonFeedVirtualUnknown, "{}", "Gegevens worden geladen", -1, -1, new Date(),new Date()));
                }
                // In case of a menuitem, the individual items will be listed, read from the database and displayed
                if (itemId != -1) {
                    // In menu item mode the feed list is dropped; only the placeholder, if still
                    // needed, and the children fetched below remain.
                    list.clear();
                    if(ContentHelper.isBackgroundServiceActive() && !ContentHelper.getUpdatedFeeds().contains(getSelectedFeed())) {
                        list.add(new FeedStorage(Constants.JsonFeed.JsonFeedVirtualUnknown, "{}", "Gegevens worden geladen", -1, -1, new Date(),new Date()));
                    }

                    // Second query for the parent record alone, by itemId with congress id -1
                    // instead of the screen's congressId.
                    FeedStorage storage = new FeedStorage();
                    storage.setFeedType(getSelectedFeed());
                    storage.setWelvatorId(itemId);
                    storage.setCongressId(-1);
                    DatabaseService.get(ListViewActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", storage, new DatabaseResultReceiver() {

                        @Override
                        public void resultReceived(Object aResult) {
                            // The fetched parent replaces the record passed in the extras; its
                            // feed data holds the JSON that names the children.
                            itemSource = (FeedStorage) aResult;

                            String data;
                            Constants.JsonFeed sectionFeed;
                            try {
                                final JSONObject object = new JSONObject(itemSource.getFeedData());

                                // The selected feed picks the JSON key that lists the children and
                                // the feed type they are fetched as: publications use issues,
                                // congresses use sprekers, and the remaining feeds use menuitems.
                                if (getSelectedFeed() == Constants.JsonFeed.JsonFeedPublicaties) {
                                    data = object.getString("issues");
                                    sectionFeed = Constants.JsonFeed.JsonFeedVirtualIssues;
                                } else if (getSelectedFeed() == Constants.JsonFeed.JsonFeedCongres) {
                                    data = object.getString("sprekers");
                                    sectionFeed = Constants.JsonFeed.JsonFeedVirtualSpeakers;
                                } else if (getSelectedFeed() == Constants.JsonFeed.JsonFeedAios) {
                                    data = object.getString("menuitems");
                                    sectionFeed = Constants.JsonFeed.JsonFeedAiosItem;

                                    // For aios the JSONarray consists of smaller JSONarrays
                                    JSONArray feedDataParentList = new JSONArray(data);

                                    // Ids already requested, so an id under several parents is
                                    // fetched once; for ids 5, 7, 5 only two lookups start.
                                    final List<Integer> lookedUpIds = new ArrayList<Integer>();

                                    for (int i = 0, l = feedDataParentList.length(); i < l; i++) {
                                        JSONObject jParentObject = feedDataParentList.getJSONObject(i);

                                        JSONArray feedDataChildList = jParentObject.getJSONArray("menuitems");

                                        for (int ii = 0; ii < feedDataChildList.length(); ii++) {
                                            final JSONObject jItemObject = feedDataChildList.getJSONObject(ii);

                                            final FeedStorage item = new FeedStorage();
                                            item.setFeedType(sectionFeed);
                                            final int id = jItemObject.getInt("id");
                                            item.setWelvatorId(id);
                                            item.setTitle(jItemObject.getString("title"));
                                            try {
                                                // HttpProcessor.format parses the date; on a
                                                // ParseException the trace is printed and this step
                                                // leaves the sort date unset.
                                                item.setSortDate(HttpProcessor.format.parse(jItemObject.getString("date")));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            item.setCongressId(-1);
                                            if (!lookedUpIds.contains(id)) {
                                                lookedUpIds.add(id);
                                                DatabaseService.get(ListViewActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", item, new DatabaseResultReceiver() {

                                                    @Override
                                                    public void resultReceived(Object aResult) {
                                                        FeedStorage fs = (FeedStorage) aResult;

                                                        // Only results that carry feed data are added, but
                                                        // the list is shown after every answer, so it grows
                                                        // one child at a time rather than waiting for a
                                                        // count as the other batches do.
                                                        if (fs != null && fs.getFeedData() != null) {
                                                            list.add(fs);
                                                        }
                                                        showList(list);
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    // Leaves this callback so the generic menuitems handling below
                                    // is skipped for this feed.
                                    return;
                                } else if (getSelectedFeed() == Constants.JsonFeed.JsonFeedVirtualAiosItem) {
                                    data = object.getString("menuitems");
                                    sectionFeed = Constants.JsonFeed.JsonFeedAiosItem;
                                } else {
                                    data = object.getString("menuitems");
                                    sectionFeed = Constants.JsonFeed.JsonFeedKwaliteitItem;
                                }

                                JSONArray feedDataList = new JSONArray(data);
                                // Reset before the batch starts; example: with three children the
                                // counter goes to 1, 2, then 3 as answers arrive, and only the
                                // third answer reaches showList.
                                pendingCounter[0] = 0;
                                // Each callback compares the counter with this size; an empty
                                // array starts no lookups, so this path does not call showList.
                                final int numberOfPendingItems = feedDataList.length();
                                for (int i = 0, l = feedDataList.length(); i < l; i++) {
                                    final JSONObject jItemObject = feedDataList.getJSONObject(i);

                                    final FeedStorage item = new FeedStorage();
                                    item.setFeedType(sectionFeed);
                                    item.setWelvatorId(jItemObject.getInt("id"));
                                    item.setCongressId(-1);

                                    DatabaseService.get(ListViewActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", item, new DatabaseResultReceiver() {

                                        @Override
                                        public void resultReceived(Object aResult) {
                                            FeedStorage fs = (FeedStorage) aResult;
                                            // A null result is still counted, so a missing child
                                            // does not keep the list from being shown.
                                            if (fs != null) {
                                                list.add(fs);
                                            }

                                            pendingCounter[0]++;
                                            if(pendingCounter[0] == numberOfPendingItems) {
                                                // Show completed list.
                                                showList(list);
                                            }
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A missing key or malformed JSON stops the loop at that point;
                                // lookups already started still answer and may show the list.
                                e.printStackTrace();
                            }

                        }

                    });
                }

                // Speaker lists of a congress are filled with the individual speaker items
                if (getSelectedFeed() == Constants.JsonFeed.JsonFeedVirtualSpeakers && congressId != -1) {
                    // Looks up the congress record by congressId under the congress feed; its
                    // sprekers array lists the speaker ids.
                    FeedStorage storage = new FeedStorage();
                    storage.setFeedType(Constants.JsonFeed.JsonFeedCongres);
                    storage.setWelvatorId(congressId);
                    storage.setCongressId(-1);

                    DatabaseService.get(ListViewActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", storage, new DatabaseResultReceiver() {


                        @Override
                        public void resultReceived(Object aResult) {
                            // As in menu item mode, the fetched record replaces itemSource.
                            itemSource = (FeedStorage) aResult;

                            try {
                                JSONObject object = new JSONObject(itemSource.getFeedData());

                                JSONArray feedDataList = new JSONArray(object.getString("sprekers"));
                                // Reset for this batch; example: for [A, null, B] the null entry
                                // raises the counter to 1 at once and the answers for A and B
                                // bring it to 2 and 3, where the list is shown.
                                pendingCounter[0] = 0;
                                final int numberOfPendingItems = feedDataList.length();
                                for (int i = 0, l = feedDataList.length(); i < l; i++) {

                                    Object o = feedDataList.get(i);
                                    // JSON null entries in the speaker array are skipped, so no
                                    // lookup is made for them, and they count as answered.
                                    if (o.equals(null)) {
                                        pendingCounter[0]++;
                                    } else {

                                        // Each non-null entry is fetched as a speaker item by its
                                        // id.
                                        final JSONObject jItemObject = feedDataList.getJSONObject(i);
                                        final FeedStorage item = new FeedStorage();
                                        item.setFeedType(Constants.JsonFeed.JsonFeedSprekers);
                                        item.setWelvatorId(jItemObject.getInt("id"));
                                        item.setCongressId(-1);

                                        DatabaseService.get(ListViewActivity.this, "nl.welvator.nva.db.ACTION_RETRIEVE_FEED_ITEM", item, new DatabaseResultReceiver() {

                                            @Override
                                            public void resultReceived(Object aResult) {
                                                FeedStorage fs = (FeedStorage) aResult;
                                                if (fs != null) {
                                                    list.add(fs);
                                                }
                                                pendingCounter[0]++;

                                                if(pendingCounter[0] == numberOfPendingItems) {
                                                    // Show completed list.
                                                    showList(list);
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }

                // Show completed list.
                showList(list);
            }
        });

    }
    /**
     * Can run several times per load, once from the outer callback and again as batches complete;
     * each call builds a new ListAdapter over the list passed in rather than updating the previous
     * adapter.
     */
    final void showList(List<FeedStorage> aList) {
        // Only the quality feeds get the filter bar and its search button; for other feeds the bar
        // keeps the visibility the layout gives it.
        if (getSelectedFeed() == Constants.JsonFeed.JsonFeedKwaliteit || getSelectedFeed() == Constants.JsonFeed.JsonFeedKwaliteitItem) {
            filterBar.setVisibility(View.VISIBLE);
            final ImageButton searchButton = (ImageButton) filterBar.findViewById(R.id.search_button);
            searchButton.setOnClickListener(searchClickListener);
        }

        Log.e("ListViewActivity", "setAdapter size = "+aList.size());
        final ListAdapter adapter = new ListAdapter(ListViewActivity.this, aList, isCongressMultiDay);

        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        // Hiding the grid leaves the list as the only visible item view.
        gridView.setVisibility(View.GONE);
    }

    /**
     * Searches all quality content for the text in the query field; an SQLException is only logged
     * and the screen stays as it is.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {

                EditText queryInput = (EditText) findViewById(R.id.query_input);
                String query = queryInput.getText().toString();

                ContentHelper.searchQuery(v.getContext(), query, Constants.SearchQuery.QUALITY_ALL);
            } catch (SQLException e) {
                Log.e("ListViewActivity", "SQLException: " + e.getMessage());
            }
        }

    };

    /**
     * Opens MainActivity with update set to false and finishes this screen, so it is removed from
     * the back stack.
     */
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ListViewActivity.this, MainActivity.class);
            intent.putExtra("update", false);
            startActivity(intent);
            finish();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_listview, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
}
