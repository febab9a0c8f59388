package nl.welvator.nva.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class HttpProcessor$6 implements Response.ErrorListener {
    final HttpProcessor processor;

    HttpProcessor$6(HttpProcessor paramHttpProcessor) {
        processor = paramHttpProcessor;
    }

    /**
     * Updater failures are ignored, and no start or complete callback fires.
     */
    public void onErrorResponse(VolleyError error) {
    }
}
