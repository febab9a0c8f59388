package nl.welvator.nva.network;

import android.util.Log;

import com.android.volley.Response;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.service.listeners.OnStartListener;
import nl.welvator.nva.service.listeners.OnStatusListener;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updater response handler. It asks DatabaseService for each listed feed's stored modification
 * date and collects the feeds to refresh.
 */
class HttpProcessor$5 implements Response.Listener {
    final HttpProcessor processor;
    final boolean loggedIn;
    final List feedsToUpdate;
    final OnStartListener startListener;
    final boolean showDialog;
    final OnStatusListener statusListener;
    final OnCompleteListener completeListener;

    HttpProcessor$5(HttpProcessor processor, boolean loggedIn, List feedsToUpdate, OnStartListener startListener, boolean showDialog, OnStatusListener statusListener, OnCompleteListener completeListener) {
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

    public void checkFeedUpdates(JSONObject objectResponse) {
        try {
            JSONArray jsonArray = objectResponse.getJSONArray("data");

            Log.i(HttpProcessor.TAG, "updateFeeds response = " + objectResponse);

            // An array so the HttpProcessor$5$1 replies can share one mutable count.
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
                    // Every query shares feedsToUpdate and the whole array, so the final reply
                    // sees the collected result.
                    DatabaseService.get(processor.context, "nl.welvator.nva.db.ACTION_GET_MODIFICATION_DATE", checkFeed, new HttpProcessor$5$1(this, url, lastModification, counter, checkFeed, jsonArray));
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
