package nl.welvator.nva.network;

import com.android.volley.VolleyError;

/**
 * Callback pair for a request with a result of type T. Failures arrive as a VolleyError.
 */
public abstract interface HttpProcessor$ResponseListener<T>
{
  public abstract void onError(VolleyError error);

  public abstract void onResponse(T response);
}
