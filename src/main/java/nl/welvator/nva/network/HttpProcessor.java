/*
 * Fetches JSON feeds with Volley, turns each response into FeedStorage rows and Image rows handed
 * to DatabaseService, and pre-downloads the images they refer to through the shared ImageLoader.
 * updateFeeds starts the flow by requesting the updater feed. UpdaterResponseListener then asks
 * the database for each listed feed's stored modification date, and ModificationDateReceiver
 * counts the replies in a shared counter until every entry is answered, then passes the stale
 * feeds to startFeedCacher. cacheFeeds queues one POST per feed, and FeedResponseListener hands
 * each reply to parseAndStoreFeed, which picks a parsing branch by feed type and may queue further
 * item requests. A single instance is shared through getInstance, and the nested listeners and
 * PdfDownload reach its context, queue and preferences through the processor they hold.
 */
package nl.welvator.nva.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.model.FeedStorage;
import nl.welvator.nva.model.FeedStorageList;
import nl.welvator.nva.model.Image;
import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.service.listeners.OnStartListener;
import nl.welvator.nva.service.listeners.OnStatusListener;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpProcessor {
    static final String TAG = HttpProcessor.class.getSimpleName();
    /**
     * Parses the date-time strings in feed responses (date, time, then a numeric zone). It is one
     * static instance shared by parseAndStoreFeed and parseAndStoreCongressFeed, whatever thread
     * runs them.
     */
    public static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
    /**
     * Created by the first getInstance call; every later call returns this same object.
     */
    private static HttpProcessor instance;
    /**
     * The Context given on first creation. It is used for the request queue, preferences, database
     * calls, toasts, dialogs and PdfDownload's file output.
     */
    Context context;
    /**
     * Every feed and updater request goes through this one queue, so their responses are delivered
     * by Volley rather than in the order of the calls.
     */
    private RequestQueue requestQueue;
    private ServiceConnection serviceConnection;
    /**
     * Holds the session token under loginToken; read for every SessionCookieRequest.
     */
    final SharedPreferences preferences;
    /**
     * The process-wide ImageLoader singleton; its disc cache decides whether cacheImage downloads
     * at all.
     */
    private ImageLoader imageLoader;
    /**
     * Shared by every image load queued from this class.
     */
    private final DisplayImageOptions displayOptions;



    /**
     * Lazily creates the singleton. The context passed on later calls is ignored, so the first
     * caller's context stays in use for the life of the instance.
     */
    public static HttpProcessor getInstance(Context context)
    {
        if (instance == null) {
            instance = new HttpProcessor(context);
        }
        return instance;
    }

    private HttpProcessor(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = ImageLoader.getInstance();
        // The placeholder drawable is used both for an empty URI and for a failed load, images are
        // cached on disc so the exists check in cacheImage can find them, and RGB_565 decodes with
        // two bytes per pixel.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image_small)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.no_image_small).build();

        // SessionCookieRequest reads loginToken from here for the session cookie.
        preferences = context.getSharedPreferences("loginCookie", Context.MODE_PRIVATE);
    }

    /**
     * The updateInBackgroundService flag only appears in the log line; the work is done by
     * cacheFeeds with the same feeds and callbacks.
     */
    final void startFeedCacher(List<Constants.JsonFeed> feeds, boolean updateInBackgroundService, OnStatusListener statusCallback, OnCompleteListener completeCallback) {

        Log.i(TAG, "startFeedCacher updateInBackgroundService = " + updateInBackgroundService);

        cacheFeeds(feeds, statusCallback, completeCallback);
    }

    public void unbind() {

        // Clearing the field after unbinding makes a second call a no-op, since unbinding the same
        // connection twice would throw.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Queues one request per feed and returns without waiting. Parsing happens later in
     * FeedResponseListener, so complete is called once all requests are queued, not once their
     * data is stored.
     */
    public void cacheFeeds(List<Constants.JsonFeed> feeds, OnStatusListener statusCallback, OnCompleteListener completeCallback) {
        Log.i(TAG, "startFeedCacher feeds = " + feeds);
        int counter = 0;

        for (Constants.JsonFeed feed : feeds) {
            // The URL depends on the feed and on what ContentHelper derives from the context, for
            // example login state.
            String url = ContentHelper.getUrlForFeed(context, feed);

            if (statusCallback != null) {
                // Reports the total and the index before increment, so three feeds report 0, 1 and
                // 2 out of 3.
                statusCallback.onNewStatus(feeds.size(), counter++, feed);
            }

            // A null contentId stores the resulting top-level rows without a parent id.
            loadUrl(url, feed, null);
        }

        if (completeCallback != null) {
            completeCallback.complete();
        }
    }

    /**
     * Sends a POST with no body. SessionCookieRequest adds the session cookie. On success, contentId
     * becomes the parent id of the stored rows. Errors are only printed.
     */
    public void loadUrl(final String url, final Constants.JsonFeed feedType, final Integer contentId) {

        Log.i("RemoveMe", "loadUrl " + url);

        // The body is null, so the POST carries only the URL and the session cookie header. The
        // listener carries url, feed type and contentId through to parseAndStoreFeed.
        SessionCookieRequest request = new SessionCookieRequest(this, Request.Method.POST, url, null,
                new FeedResponseListener(this, url, feedType, contentId), new FeedErrorListener(this));

        requestQueue.add(request);
    }

    /**
     * Downloads only when the disc cache has no file for this path. On success, ImageCacheListener
     * stores an Image row.
     */
    private void cacheImage(String imagePath, Constants.JsonFeed feedType, Integer parentContentId) {
        // Asks the disc cache for the file this URI would map to and downloads only if it does not
        // exist yet; an image already on disc therefore triggers no new Image row.
        if (!imageLoader.getDiscCache().get(imagePath).exists()) {
            imageLoader.loadImage(imagePath, displayOptions, new ImageCacheListener(this, feedType, parentContentId));
        }
    }

    /**
     * Walks the top-level keys once, pulling out last_modification, id, title and image and
     * copying every other key as a string into keyValueMap, then stores rows through the branch
     * chosen by feedType. A response whose only keys are those four stores nothing, though an
     * image may already have been queued.
     */
    void parseAndStoreFeed(JSONObject objectResponse, Constants.JsonFeed feedType, Integer parentContentId) {

        long time = System.currentTimeMillis();

        Iterator<String> keys;
        String key;
        Map<String, String> keyValueMap = new HashMap<String, String>();
        Date date_added = null;
        Date last_modification = null;
        String imagePathSmall = null;
        String title = null;
        // Stays -1 when the response has no id key, and that value is then stored with the row.
        int id = -1;

        keys = objectResponse.keys();
        while (keys.hasNext()) {
            key = keys.next();

            // The try covers one key, so a bad value is logged and the loop carries on with the
            // next key.
            try {
                if (key.equalsIgnoreCase("last_modification")) {
                    // Throws ParseException when the string does not match format; the catch below
                    // logs it and last_modification stays null.
                    last_modification = format.parse(objectResponse.getString(key));
                } else if (key.equalsIgnoreCase("id")) {
                    id = objectResponse.getInt(key);
                } else if (key.equalsIgnoreCase("title")) {
                    title = objectResponse.getString(key);
                } else if (key.equalsIgnoreCase("image")) {
                    imagePathSmall = objectResponse.getString(key);

                    // An empty or missing image path queues no download.
                    if (!TextUtils.isEmpty(imagePathSmall)) {
                        cacheImage(imagePathSmall, feedType, id);
                    }
                } else {
                    // Just store the data in the keyValueMap.
                    keyValueMap.put(key, objectResponse.getString(key));

                    // date and date_added are both copied into the map and parsed into date_added;
                    // if both appear, the one read last wins.
                    if (key.equalsIgnoreCase("date") || key.equalsIgnoreCase("date_added")) {
                        String dateString =  objectResponse.getString(key);

                        try {
                            // A numeric string is taken as epoch milliseconds, so "1000" gives one
                            // second after the epoch. Anything non-numeric falls through to the
                            // catch.
                            long timestamp = Long.parseLong(dateString);
                            date_added = new Date(timestamp);

                        } catch (NumberFormatException e) {
                            // An empty string clears the date instead of failing; any other text
                            // must match format, or the ParseException is logged by the outer
                            // catch.
                            if (dateString.length() == 0) {
                                date_added = null;
                            } else {
                                date_added = format.parse(dateString);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Log.e(TAG, "parseAndStoreFeed - " + feedType + ": " + e.getMessage(), e);
            }
        }

        if (!keyValueMap.isEmpty()) {

            // The contact feed keeps its data value as an object holding an employees array. Each
            // employee's image is cached under that employee's id, and the whole data text is
            // stored as one row.
            if (feedType == Constants.JsonFeed.JsonFeedContact) {
                String dataString = keyValueMap.get("data");

                try {
                    JSONObject dataObject = new JSONObject(dataString);
                    JSONArray jsonArray = dataObject.getJSONArray("employees");

                    if (jsonArray != null) {

                        for (int x = 0; x < jsonArray.length(); x++) {
                            JSONObject employeeObject = jsonArray.getJSONObject(x);

                            String imagePath = employeeObject.getString("image");

                            if (!TextUtils.isEmpty(imagePath)) {
                                cacheImage(imagePath, feedType, employeeObject.getInt("id"));
                            }
                        }
                    }

                    FeedStorage feedStorage = new FeedStorage(feedType, dataString, title, id, parentContentId, last_modification, date_added);
                    // The row is stored only after every employee is read without a JSONException;
                    // a failure logs and stores nothing for this response.
                    DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);
                } catch (JSONException e) {
                    Log.e(TAG, "JsonFeedContact - something went wrong: " + e.getMessage(), e);
                }
            } else if (feedType == Constants.JsonFeed.JsonFeedRegistratie
                    || feedType == Constants.JsonFeed.JsonFeedVacatures
                    || feedType == Constants.JsonFeed.JsonFeedNieuws
                    || feedType == Constants.JsonFeed.JsonFeedSecties
                    || feedType == Constants.JsonFeed.JsonFeedKwaliteit
                    || feedType == Constants.JsonFeed.JsonFeedAios
                    || feedType == Constants.JsonFeed.JsonFeedSprekers) {

                // Every copied value is tried as a JSON array. A value that is not an array throws
                // JSONException and only that entry is skipped, so each array becomes one
                // FeedStorageList stored in one call.
                for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(entry.getValue());
                        FeedStorageList feedStorages = new FeedStorageList();

                        for (int x = 0; x < jsonArray.length(); x++) {
                            // A fresh object per item collects every key not pulled out into the
                            // row's own columns.
                            JSONObject feedStorageContentJson = new JSONObject();
                            JSONObject jsonObject = jsonArray.getJSONObject(x);
                            // An item lacking a title, image or date_added has none.
                            title = null;
                            imagePathSmall = null;
                            date_added = null;

                            keys = jsonObject.keys();
                            while (keys.hasNext()) {
                                key = keys.next();

                                // id, title, image and date_added are declared outside this loop.
                                if (key.equalsIgnoreCase("id")) {
                                    // Read as a string and parsed, so both 12 and "12" give 12. An
                                    // item lacking id keeps the id of the item before it.
                                    id = Integer.parseInt(jsonObject.getString(key));
                                } else if (key.equalsIgnoreCase("title")) {
                                    title = jsonObject.getString(key);
                                } else if (key.equalsIgnoreCase("image")) {
                                    imagePathSmall = jsonObject.getString(key);
                                } else if (key.equalsIgnoreCase("date_added")) {

                                    String date;

                                    // A JSON null would otherwise come back as the text null and
                                    // fail to parse; mapping it to an empty string gives a null
                                    // date instead.
                                    if (jsonObject.isNull(key)) {
                                        date = "";
                                    } else {
                                        date = jsonObject.getString(key);
                                    }

                                    if (date.length() == 0) {
                                        date_added = null;
                                    } else {
                                        // A date that does not match format throws ParseException,
                                        // which ends this array's loop, and the rows of this array
                                        // are not stored.
                                        date_added = format.parse(date);
                                    }

                                } else if (key.equalsIgnoreCase("menuitems")) {

                                    // The raw menuitems text is kept in the content, and each menu
                                    // item also queues its own request, so item data arrives later
                                    // through separate calls to parseAndStoreFeed.
                                    feedStorageContentJson.put(key, jsonObject.getString(key));
                                    JSONArray menuitemsJsonArray = jsonObject.getJSONArray(key);

                                    for (int y = 0; y < menuitemsJsonArray.length(); y++) {
                                        JSONObject menuitemsJsonObject = menuitemsJsonArray.getJSONObject(y);

                                        if (feedType == Constants.JsonFeed.JsonFeedAios) {
                                            // For the Aios feed the menu item's own nested
                                            // menuitems are requested; every other feed of this
                                            // group requests a KwaliteitItem per menu item.
                                            loadAiosItems(menuitemsJsonObject);
                                        } else {
                                            // The KwaliteitItem URL is used as a format string
                                            // receiving the menu item id. The request has a null
                                            // parent, so those rows are not linked to this item.
                                            loadUrl(String.format(ContentHelper.getUrlForFeed(context, Constants.JsonFeed.JsonFeedKwaliteitItem), menuitemsJsonObject.getInt("id")), Constants.JsonFeed.JsonFeedKwaliteitItem, null);
                                        }
                                    }

                                } else {
                                    feedStorageContentJson.put(key, jsonObject.getString(key));
                                }
                            }

                            if (!TextUtils.isEmpty(imagePathSmall)) {
                                // The image is cached under the id read for this item.
                                cacheImage(imagePathSmall, feedType, id);
                            }

                            // last_modification comes from the top-level response and is shared by
                            // every item of the feed.
                            FeedStorage feedStorage = new FeedStorage(feedType, feedStorageContentJson.toString(), title, id, parentContentId, last_modification, date_added);
                            feedStorages.add(feedStorage);
                        }

                        Log.e(TAG, "store feedtype = " + feedType + " feedStorages.size =  " + feedStorages.size());
                        DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorages);

                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException: " + e.getMessage(), e);
                    } catch (ParseException e) {
                        Log.e(TAG, "ParseException: " + e.getMessage(), e);
                    }
                }
            } else if (feedType == Constants.JsonFeed.JsonFeedCongres) {
                // The congress branch reads the data array itself and stores one row per congress.
                parseAndStoreCongressFeed(keyValueMap, last_modification);
            } else if (feedType == Constants.JsonFeed.JsonFeedPublicaties) {
                try {
                    // A missing data key or a value that is not an array throws JSONException,
                    // which is logged, and no publication is stored.
                    JSONArray jsonArray = new JSONArray(keyValueMap.get("data"));

                    for (int x = 0; x < jsonArray.length(); x++) {
                        // Each publication is parsed on its own, so one failing publication does
                        // not stop the rest of the array.
                        parseAndStorePublicationFeed(jsonArray.getJSONObject(x), last_modification);
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "parseAndStoreFeed - JSONException: " + feedType, e);
                }

            } else if (feedType == Constants.JsonFeed.JsonFeedKwaliteitItem || feedType == Constants.JsonFeed.JsonFeedPijnwijzer) {

                // The map holds only strings, so nested JSON appears in the stored text as escaped
                // strings rather than as objects.
                FeedStorage feedStorage = new FeedStorage(feedType, new JSONObject(keyValueMap).toString(), title, id, parentContentId, last_modification, date_added);
                DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);

            } else if (feedType == Constants.JsonFeed.JsonFeedAios) {

                parseAndStoreAiosFeed(keyValueMap, last_modification);

            } else {
                // This fallback covers every feed type not named above and stores the whole map as
                // one row, with the top-level id, title and dates.
                if (!TextUtils.isEmpty(imagePathSmall)) {
                    cacheImage(imagePathSmall, feedType, id);
                }

                FeedStorage feedStorage = new FeedStorage(feedType, new JSONObject(keyValueMap).toString(), title, id, parentContentId, last_modification, date_added);
                DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);
            }
        }

        long elapsedTime = System.currentTimeMillis() - time;
        Log.wtf("RemoveMe", "parseAndStoreFeed feedType " + feedType + " time " + elapsedTime);
    }

    /**
     * Stores one row per publication with no parent and no date_added. Each entry of its issues
     * array is also stored as its own VirtualIssues row before the publication row.
     */
    private void parseAndStorePublicationFeed(JSONObject jsonObject, Date last_modification) {
        Iterator<String> keys;
        String key;
        String title = "";
        String imagePathLarge = "";
        Map<String, String> keyValueMap = new HashMap<String, String>();

        JSONObject issueJSONObject;

        try {
            // The id is required; without it getInt throws, the catch logs, and nothing of this
            // publication is stored.
            int id = jsonObject.getInt("id");
            keys = jsonObject.keys();
            while (keys.hasNext()) {
                key = keys.next();
                if (key.equalsIgnoreCase("title")) {
                    title = jsonObject.getString("title");
                } else if (key.equalsIgnoreCase("image")) {
                    imagePathLarge = jsonObject.getString("image");
                } else if (key.equalsIgnoreCase("issues")) {
                    // The raw issues text stays in the publication's content as well as being
                    // split into issue rows.
                    keyValueMap.put(key, jsonObject.getString(key));

                    JSONArray jsonArray = jsonObject.getJSONArray(key);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        issueJSONObject = jsonArray.getJSONObject(i);

                        // Each issue needs a title and an id; a missing one throws and ends the
                        // whole publication, including issues not yet stored.
                        FeedStorage feedStorage = new FeedStorage(Constants.JsonFeed.JsonFeedVirtualIssues, issueJSONObject.toString(), issueJSONObject.getString("title"), issueJSONObject.getInt("id"), null, last_modification, null);
                        DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);
                    }
                } else {
                    keyValueMap.put(key, jsonObject.getString(key));
                }
            }

            // imagePathLarge starts empty, so a publication without an image key queues no
            // download.
            if (imagePathLarge != null && imagePathLarge.length() > 0) {
                cacheImage(imagePathLarge, Constants.JsonFeed.JsonFeedPublicaties, id);
            }

            FeedStorage feedStorage = new FeedStorage(Constants.JsonFeed.JsonFeedPublicaties, new JSONObject(keyValueMap).toString(), title, id, null, last_modification, null);
            DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);

        } catch (JSONException e) {
            Log.e(TAG, "parseAndStorePublicationFeed - JSONException: " + e.getMessage(), e);
        }

    }

    /**
     * For each entry of the data array, every object in its menuitems array becomes one
     * VirtualAiosItem row, keyed by that menu item's id and title and sharing the feed's
     * last_modification.
     */
    private void parseAndStoreAiosFeed(Map<String, String> keyValueMap, Date last_modification) {
        Iterator<String> keys;
        String key;

        String dataString = keyValueMap.get("data");


        try {
            // A missing or malformed data value throws here and nothing is stored; a failure on a
            // later entry keeps the rows already stored.
            JSONArray dataJsonArray = new JSONArray(dataString);

            for (int x = 0; x < dataJsonArray.length(); x++) {
                JSONObject jsonObject = dataJsonArray.getJSONObject(x);
                keys = jsonObject.keys();
                while (keys.hasNext()) {
                    key = keys.next();

                    if (key.equalsIgnoreCase("menuitems")) {
                        JSONArray menuitemsJsonArray = jsonObject.getJSONArray(key);

                        for (int y = 0; y < menuitemsJsonArray.length(); y++) {
                            JSONObject menuitemsJsonObject = menuitemsJsonArray.getJSONObject(y);

                            FeedStorage feedStorage = new FeedStorage(Constants.JsonFeed.JsonFeedVirtualAiosItem, menuitemsJsonObject.toString(), menuitemsJsonObject.getString("title"), menuitemsJsonObject.getInt("id"), null, last_modification, null);
                            DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);
                        }

                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "parseAndStoreAiosFeed - JSONException: \n" + e.getMessage(), e);
        }
    }

    /**
     * Queues one AiosItem request for each object nested in this menu item's own menuitems array,
     * using that object's id in the URL. A JSONException propagates to parseAndStoreFeed's
     * per-entry catch, so rows collected for that array are not stored.
     */
    private void loadAiosItems(final JSONObject jsonObject) throws JSONException {
        Iterator<String> keys;
        String key;

        keys = jsonObject.keys();
        while (keys.hasNext()) {
            key = keys.next();

            if (key.equalsIgnoreCase("menuitems")) {
                JSONArray menuitemsJsonArray = jsonObject.getJSONArray(key);

                for (int x = 0; x < menuitemsJsonArray.length(); x++) {
                    JSONObject object = menuitemsJsonArray.getJSONObject(x);
                    // The AiosItem URL is used as a format string that receives the nested item's
                    // id.
                    String url = String.format(ContentHelper.getUrlForFeed(context, Constants.JsonFeed.JsonFeedAiosItem), object.getInt("id"));
                    loadUrl(url, Constants.JsonFeed.JsonFeedAiosItem, null);
                }
            }
        }

    }

    /**
     * title, imagePath, date and contentObject live outside the loop and start anew for each
     * congress, so a congress lacking a key has none.
     */
    private void parseAndStoreCongressFeed(Map<String, String> keyValueMap, Date last_modification) {
        Iterator<String> keys;
        String key;
        int id;
        JSONObject jsonObject;
        String title = "";
        String imagePath = "";
        Date date = null;
        JSONObject contentObject = new JSONObject();
        JSONArray speakersObjectArray;
        JSONArray sectionJsonArray;
        // Collects each distinct speaker id across all congresses of this response, each mapped to
        // the text empty.
        Map<String, String> speakerIds = new HashMap<>();

        String dataString = keyValueMap.get("data");

        try {
            // One try covers the whole loop, so a JSON or parse error at one congress also skips
            // every congress after it.
            JSONArray dataJsonArray = new JSONArray(dataString);

            for (int x = 0; x < dataJsonArray.length(); x++) {
                jsonObject = dataJsonArray.getJSONObject(x);
                // Each congress must have an id; it is used for the image, the session requests
                // and the stored row.
                id =  jsonObject.getInt("id");
                title = "";
                imagePath = "";
                date = null;
                contentObject = new JSONObject();

                keys = jsonObject.keys();
                while (keys.hasNext()) {
                    key = keys.next();

                    if (key.equalsIgnoreCase("title")) {
                        title = jsonObject.getString("title");
                    } else if (key.equalsIgnoreCase("image")) {
                        imagePath = jsonObject.getString("image");
                    } else if (key.equalsIgnoreCase("sprekers")) {
                        // The raw speaker list is kept in the congress content as text.
                        contentObject.put(key, jsonObject.getString(key));
                        speakersObjectArray = jsonObject.getJSONArray(key);

                        for (int i = 0; i < speakersObjectArray.length(); i++) {
                            // JSONObject.NULL equals null, so JSON null entries in the speaker
                            // array are skipped.
                            if (!speakersObjectArray.get(i).equals(null)) {
                                try {
                                    String speakerId = speakersObjectArray.getJSONObject(i).getString("id");
                                    // A speaker already seen is not added again, so a speaker
                                    // appearing in several congresses is kept once.
                                    if (!speakerIds.containsKey(speakerId)) {
                                        speakerIds.put(speakerId,  "empty");
                                    }
                                } catch (JSONException e) {
                                    // A malformed speaker entry is logged and skipped without
                                    // ending the congress.
                                    Log.e(TAG, "Spreker " + i + " - JSONException: " + e.getMessage(), e);
                                }
                            }
                        }
                    } else if (key.equalsIgnoreCase("sessies")) {
                        contentObject.put(key, jsonObject.getString(key));
                        sectionJsonArray = jsonObject.getJSONArray(key);

                        for (int i = 0; i < sectionJsonArray.length(); i++) {
                            try {
                                JSONObject objectSection = sectionJsonArray.getJSONObject(i);

                                // The sessions URL is a format string that receives the congress
                                // id and then the session id.
                                String url = String.format(ContentHelper.getUrlForFeed(context, Constants.JsonFeed.JsonFeedSessies), id, objectSection.getInt("id"));
                                // The congress id is passed as contentId, so the session rows are
                                // stored with this congress as their parent.
                                loadUrl(url, Constants.JsonFeed.JsonFeedSessies, id);

                            } catch (JSONException e) {
                                Log.e(TAG, "Sessie " + i + "JSONException: " + e.getMessage(), e);
                            }
                        }
                    } else {
                        // Every other key is kept in the content object; date is kept there as
                        // text and also parsed for the row.
                        contentObject.put(key, jsonObject.getString(key));

                        if (key.equalsIgnoreCase("date")) {
                             // An empty date string gives a null date; any other text must match
                             // format.
                             date = (jsonObject.getString(key).length() != 0) ? format.parse(jsonObject.getString(key)) : null;
                        }
                    }
                }

                if (imagePath != null && imagePath.length() > 0) {
                    cacheImage(imagePath, Constants.JsonFeed.JsonFeedCongres, id);
                }

                // The row uses the congress's own date but no parent id.
                FeedStorage feedStorage = new FeedStorage(Constants.JsonFeed.JsonFeedCongres, contentObject.toString(), title, id, null, last_modification, date);
                DatabaseService.store(context, "nl.welvator.nva.db.ACTION_STORE_FEED_DATA", feedStorage);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseAndStoreCongressFeed - JSONException: \n" + e.getMessage(), e);
        } catch (ParseException e) {
            Log.e(TAG, "parseAndStoreCongressFeed - ParseException: \n" + e.getMessage(), e);
        }
    }

    /**
     * Requests the updater feed once. Without a connection only a toast is shown and none of the
     * callbacks run.
     */
    public void updateFeeds(OnStartListener startCallback, OnStatusListener statusCallback, OnCompleteListener completeCallback, final boolean showDialog) {
        // Shared with UpdaterResponseListener and its ModificationDateReceivers, which add the
        // feeds found out of date.
        final List<Constants.JsonFeed> feedsToUpdate = new ArrayList<>();

        if (ContentHelper.isInternetConnection(context)) {

            // Login state is taken when the request is made and decides how the listed URLs map to
            // feeds.
            final boolean loggedIn = ContentHelper.checkIfUserIsLoggedIn(context);

            String url = ContentHelper.getUrlForFeed(context, Constants.JsonFeed.JsonFeedUpdater);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new UpdaterResponseListener(this, loggedIn, feedsToUpdate, startCallback, showDialog, statusCallback, completeCallback),
                    new UpdaterErrorListener(this));

            requestQueue.add(request);

        } else {
            Toast toast = Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    public void cachePDF(final String path) {
        // Runs on a new thread, since PdfDownload blocks on the network and on file writes.
        new Thread(new PdfDownload(this, path)).start();
    }

    /**
     * A raw Response.Listener, so the response arrives as Object and is cast; the request is a
     * JsonObjectRequest, so it delivers a JSONObject.
     */
    static class FeedResponseListener implements Response.Listener {
        final HttpProcessor processor;
        final String url;
        final Constants.JsonFeed feed;
        final Integer itemId;

        FeedResponseListener(HttpProcessor processor, String url, Constants.JsonFeed feed, Integer itemId) {
            this.processor = processor;
            this.url = url;
            this.feed = feed;
            this.itemId = itemId;
        }

        public void onResponse(Object response) {
            processResponse((JSONObject) response);
        }

        public void processResponse(JSONObject response) {
            Log.i("RemoveMe", "loadUrl " + this.url +  " JSONObject " + response);

            // itemId reaches parseAndStoreFeed as the parent content id of the rows it stores.
            this.processor.parseAndStoreFeed(response, this.feed, this.itemId);
        }
    }

    static class FeedErrorListener implements Response.ErrorListener {
        final HttpProcessor processor;

        FeedErrorListener(HttpProcessor processor) {
            this.processor = processor;
        }

        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }

    /**
     * A JsonObjectRequest whose headers carry the session cookie from the processor's preferences.
     */
    static class SessionCookieRequest extends JsonObjectRequest
    {
        final HttpProcessor processor;

        SessionCookieRequest(HttpProcessor processor, int httpMethod, String url, JSONObject postObject, Response.Listener listener, Response.ErrorListener errorListener)
        {
            super(httpMethod, url, postObject, listener, errorListener);
            this.processor = processor;
        }

        /**
         * Returns a new map holding only the Cookie header, so no other headers are added here.
         * With no stored token the cookie value is -1; a stored token abc gives exp_sessionid=abc.
         */
        public Map<String, String> getHeaders()
        {
            Map params = new HashMap();
            params.put("Cookie", "exp_sessionid=" + this.processor.preferences.getString("loginToken", "-1"));

            return params;
        }
    }

    /**
     * Stores an Image row for each completed download, linked to the feed type and parent id given
     * when the load was queued; failed loads are only logged.
     */
    static class ImageCacheListener implements ImageLoadingListener
    {

        ImageCacheListener(HttpProcessor processor, Constants.JsonFeed feedType, Integer parentContentId)
        {
            this.processor = processor;
            this.feedType = feedType;
            this.parentContentId = parentContentId;
        }

        public void onLoadingCancelled(String imageUri, View view)
        {
        }

        public void onLoadingComplete(String imageUri, View view, Bitmap bitmap)
        {
            Log.d("onLoadingComplete path = " + imageUri, "loadedImage = " + bitmap + ", width = " + bitmap.getWidth());
            // The row records the source URI; the file itself sits in the ImageLoader disc cache.
            Image image = new Image(feedType, imageUri, parentContentId);
            DatabaseService.store(processor.context, "nl.welvator.nva.db.ACTION_STORE_IMAGE", image);
        }

        public void onLoadingFailed(String imageUri, View view, FailReason failReason)
        {
            Log.e("", "Loading failed imageUri = " + imageUri + ", failReason = " + failReason);
        }

        public void onLoadingStarted(String imageUri, View view)
        {
        }

        final HttpProcessor processor;
        final Constants.JsonFeed feedType;
        final Integer parentContentId;
    }

    /**
     * Handles the updater feed reply. It holds the callbacks and the shared feedsToUpdate list
     * until the last ModificationDateReceiver decides whether to start caching.
     */
    static class UpdaterResponseListener implements Response.Listener {
        final HttpProcessor processor;
        final boolean loggedIn;
        final List feedsToUpdate;
        final OnStartListener startListener;
        final boolean showDialog;
        final OnStatusListener statusListener;
        final OnCompleteListener completeListener;

        UpdaterResponseListener(HttpProcessor processor, boolean loggedIn, List feedsToUpdate, OnStartListener startListener, boolean showDialog, OnStatusListener statusListener, OnCompleteListener completeListener) {
            this.processor = processor;
            this.loggedIn = loggedIn;
            this.feedsToUpdate = feedsToUpdate;
            this.startListener = startListener;
            this.showDialog = showDialog;
            this.statusListener = statusListener;
            this.completeListener = completeListener;
        }

        public void onResponse(Object response) {
            checkFeedUpdates((JSONObject) response);
        }

        /**
         * Each entry of the data array names a URL and its server-side last_modification.
         */
        public void checkFeedUpdates(JSONObject objectResponse) {
            try {
                JSONArray jsonArray = objectResponse.getJSONArray("data");

                Log.i(HttpProcessor.TAG, "updateFeeds response = " + objectResponse);

                // An array so the ModificationDateReceiver replies can share one mutable count.
                int[] counter = {0};

                for (int x = 0; x < jsonArray.length(); ++x) {
                    JSONObject jsonFeedObject = jsonArray.getJSONObject(x);
                    // A parse or JSON error ends this loop, so later entries get no query, although
                    // queries already sent still reply.
                    Date lastModification = Constants.DATETIMEZONEFORMAT.parse(jsonFeedObject.getString("last_modification"));

                    String url = jsonFeedObject.getString("url");
                    // A null result means this URL is not cached for the current login state, so the
                    // entry gets no query and is counted as answered.
                    Constants.JsonFeed checkFeed = ContentHelper.getFeedForUrl(jsonFeedObject.getString("url"), this.loggedIn);

                    Log.e(HttpProcessor.TAG, "updateFeeds jsonFeedObject = " + jsonFeedObject + ", checkFeed = " + checkFeed);
                    if (checkFeed != null) {
                        // Each queried entry gets its own receiver that shares counter and
                        // feedsToUpdate, and keeps the whole array to know how many entries there
                        // are.
                        DatabaseService.get(processor.context, "nl.welvator.nva.db.ACTION_GET_MODIFICATION_DATE", checkFeed, new ModificationDateReceiver(this, url, lastModification, counter, checkFeed, jsonArray));
                    } else {
                        counter[0]++;
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the stored modification date of one feed and counts the reply. The reply that
     * brings the count to the number of entries decides whether caching starts.
     */
    static class ModificationDateReceiver extends DatabaseResultReceiver {
        final UpdaterResponseListener outer;
        final String url;
        final Date modDate;
        final int[] counter;
        final Constants.JsonFeed feed;
        final JSONArray feeds;

        ModificationDateReceiver(UpdaterResponseListener outer, String url, Date modDate, int[] counter, Constants.JsonFeed feed, JSONArray feeds) {
            this.outer = outer;
            this.url = url;
            this.modDate = modDate;
            this.counter = counter;
            this.feed = feed;
            this.feeds = feeds;
        }

        public void resultReceived(Object result) {
            onModificationDateReceived((Date) result);
        }

        public void onModificationDateReceived(Date lastModDate) {
            Log.i("dateModTag", "type = " + url + "currentModDate = " + modDate + ", lastModDate = " + lastModDate);

            // Counted before the completion test, so the last reply sees the full count.
            counter[0] += 1;

            // A feed is stale when nothing is stored yet or the stored date is earlier than the
            // server's; an equal or later stored date leaves it out.
            if (lastModDate == null || lastModDate.before(modDate)) {
                outer.feedsToUpdate.add(feed);
            }

            // The entries that got no query are counted before any reply, so this count is reached
            // when every entry parsed.
            if (counter[0] == feeds.length()) {
                // The final reply either starts caching for the collected feeds or reports that
                // everything is current.
                if (!outer.feedsToUpdate.isEmpty()) {

                    if (outer.startListener != null) {
                        outer.startListener.start();
                    }

                    // Only checked when showDialog is true, which then requires the context given
                    // to getInstance to be an Activity. The finishing check avoids showing a
                    // dialog for an Activity that is closing.
                    if (outer.showDialog && !((Activity)outer.processor.context).isFinishing()) {
                        //show dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(outer.processor.context);
                        builder.setMessage("De laatste gegevens worden binnen gehaald. Dit kan enkele minuten duren.");
                        builder.setTitle("");

                        builder.setPositiveButton(R.string.back, new NoticeCloseListener(this));

                        AlertDialog alert = builder.create();

                        alert.show();

                    }

                    // showDialog is passed on as the updateInBackgroundService flag, and the
                    // collected feeds are requested.
                    outer.processor.startFeedCacher(outer.feedsToUpdate, outer.showDialog, outer.statusListener, outer.completeListener);

                } else {
                    // Nothing stale: a centred toast is shown and complete is called directly,
                    // with no start callback.
                    Toast toast = Toast.makeText(outer.processor.context, R.string.up_to_date_info, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                    if (outer.completeListener != null) {
                        outer.completeListener.complete();
                    }
                }
            }
        }
    }

    /**
     * Closes the update notice when its button is pressed.
     */
    static class NoticeCloseListener implements DialogInterface.OnClickListener  {
        final ModificationDateReceiver parent;

        NoticeCloseListener(ModificationDateReceiver parent) {
            this.parent = parent;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
    }

    /**
     * Error listener for the updater request; its handler has no body, so a failed request runs
     * none of the start, status or complete callbacks.
     */
    static class UpdaterErrorListener implements Response.ErrorListener {
        final HttpProcessor processor;

        UpdaterErrorListener(HttpProcessor processor) {
            this.processor = processor;
        }

        public void onErrorResponse(VolleyError error) {
        }
    }

    /**
     * Generic callback pair for a request: one method for a Volley error, one for a typed
     * response.
     */
    public interface ResponseListener<T>
    {
        void onError(VolleyError error);

        void onResponse(T response);
    }
}
