package nl.welvator.nva.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class HttpProcessor$2 implements Response.ErrorListener {
    final HttpProcessor processor;

    HttpProcessor$2(HttpProcessor paramHttpProcessor) {
        processor = paramHttpProcessor;
    }

    /**
     * A failed feed request is only printed. Nothing is stored, retried or reported.
     */
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
    }
}
