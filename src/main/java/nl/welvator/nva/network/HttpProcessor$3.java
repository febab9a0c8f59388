package nl.welvator.nva.network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * POST request for loadUrl that sends the login session as a cookie.
 */
class HttpProcessor$3 extends JsonObjectRequest
{
    final HttpProcessor processor;

    HttpProcessor$3(HttpProcessor paramHttpProcessor, int httpMethod, String url, JSONObject postObject, Response.Listener listener, Response.ErrorListener errorListener)
    {
        super(httpMethod, url, postObject, listener, errorListener);
        this.processor = paramHttpProcessor;
    }

    /**
     * Returns only the cookie header. With no stored token, the cookie value is "-1".
     */
    public Map<String, String> getHeaders()
    {
        Map params = new HashMap();
        params.put("Cookie", "exp_sessionid=" + this.processor.preferences.getString("loginToken", "-1"));

        return params;
    }
}
