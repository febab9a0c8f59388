package nl.welvator.nva.network;

import android.util.Log;

import com.android.volley.Response;

import nl.welvator.nva.utilities.Constants;

import org.json.JSONObject;

/**
 * Volley success listener for loadUrl. It passes the JSON to parseAndStoreFeed with the feed type
 * and parent id captured when the request was made.
 */
class HttpProcessor$1 implements Response.Listener {
    final HttpProcessor processor;
    final String url;
    final Constants.JsonFeed feed;
    final Integer itemId;

    HttpProcessor$1(HttpProcessor paramHttpProcessor, String paramString, Constants.JsonFeed paramJsonFeed, Integer paramInteger) {
        processor = paramHttpProcessor;
        url = paramString;
        feed = paramJsonFeed;
        itemId = paramInteger;
    }

    /**
     * The cast relies on the request being a JsonObjectRequest.
     */
    public void onResponse(Object response) {
        processResponse((JSONObject) response);
    }

    public void processResponse(JSONObject paramJSONObject) {
		Log.i("RemoveMe", "loadUrl " + this.url +  " JSONObject " + paramJSONObject);

		this.processor.parseAndStoreFeed(paramJSONObject, this.feed, this.itemId);
    }
}
