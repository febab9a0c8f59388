/*
 * Posts the user's credentials as a form to the login URL on a background thread, with a progress
 * dialog shown from onPreExecute to onPostExecute. The server's verdict is read from the Login
 * response header. On success the session id and expiry are cut out of the Set-Cookie headers and
 * stored, with the username and a masked password, in the loginCookie preferences. Failures are
 * reported through one reused toast, and the complete listener is called only when the returned
 * string equals success, ignoring case.
 */
package nl.welvator.nva.service.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.welvator.nva.R;
import nl.welvator.nva.utilities.ContentHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LoginTask extends AbstractTask<String, Void, String> {
	
	public static final String LOGIN_URL = "http://login.example";

	private final Context context;
	private final ProgressDialog progressDialog;
	private final String username, password;
	/**
	 * Created once in the constructor and reused; each failure path swaps its text before showing
	 * it.
	 */
	private final Toast toast;
	
	public LoginTask(Context context, String username, String password) {
		this.context = context;
		this.username = username;
		this.password = password;
		
		progressDialog = new ProgressDialog(this.context);
		progressDialog.setMessage("Bezig met inloggen");

        toast = Toast.makeText(this.context, R.string.not_authorized, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

    @Override
    protected String doInBackground(String... args) {
        // Check for internet connection
        if (ContentHelper.isInternetConnection(context)) {


            DefaultHttpClient client = new DefaultHttpClient();
            try {

                // Prepare a request object
                HttpPost httpPost = new HttpPost(LOGIN_URL);

                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("ACT", "17"));
                nvps.add(new BasicNameValuePair("RET", "-2"));
                nvps.add(new BasicNameValuePair("site_id", "1"));
                nvps.add(new BasicNameValuePair("username", username));
                nvps.add(new BasicNameValuePair("password", password));
                nvps.add(new BasicNameValuePair("auto_login", "1"));
                // UrlEncodedFormEntity percent-encodes each pair, so a password containing & or =
                // is sent intact.
                httpPost.setEntity(new UrlEncodedFormEntity(nvps));

                // Execute the request
                HttpResponse response;
                response = client.execute(httpPost);

                // Read the login result header
                Header loginResponse = response.getFirstHeader("Login");
                // A response without a Login header makes getFirstHeader return null, which fails
                // here and ends in the catch below with the Failed result.
                String httpResponse = loginResponse.getValue();
                String setCookies = "";

                String cookie = "";
                Date expireDate = null;

                for (Header header : response.getHeaders("Set-Cookie")) {
                    // Each value is prefixed with a comma and a space, so headers "sid=1; path=/"
                    // and "x=2" give ", sid=1; path=/, x=2". The patterns below need a trailing
                    // semicolon, so a cookie at the very end without one is not found.
                    setCookies = setCookies.concat(", ").concat(header.getValue());
                }

                if (httpResponse.equalsIgnoreCase("success")) {
                    // obtain the session id from the cookie string
                    Pattern p = Pattern.compile("exp_sessionid=(.*?);");
                    Matcher m = p.matcher(setCookies);
                    if (m.find()) {
                        // The offset 14 is the length of the literal exp_sessionid=, and the end
                        // drops the semicolon, so "exp_sessionid=abc;" yields abc.
                        cookie = setCookies.substring(m.start() + 14, m.end() - 1);

                        p = Pattern.compile("exp_expiration=(.*?);");
                        m.reset();

                        m = p.matcher(setCookies);
                        if (m.find()) {
                            // Same cut with 15, the length of exp_expiration=. A non-numeric value
                            // makes parseLong throw, and the task returns the Failed result.
                            String expDate = setCookies.substring(m.start() + 15, m.end() - 1);
                            long expTime = Long.parseLong(expDate);
                            // Is number of seconds, so multiply by 1000 to use with
                            // a date object
                            expTime *= 1000;
                            expireDate = new Date(expTime);
                        }
                    }

                    // Both parts must have been found; a success header without them returns No
                    // session cookie, which onPostExecute treats as a failure.
                    if (cookie.length() > 0 && expireDate != null) {
                        SharedPreferences cookies = context.getSharedPreferences("loginCookie", Context.MODE_PRIVATE);
                        cookies.edit().putString("loginToken", cookie).commit();
                        cookies.edit().putLong("expireDate", expireDate.getTime()).commit();
                        cookies.edit().putString("username", username).commit();
                        // Only a mask of the password is kept, for the profile to show.
                        cookies.edit().putString("password", password.replaceAll(".", "*")).commit();
                        httpResponse = "Success";
                    } else {
                        toast.setText(R.string.cookie_problem);
                        toast.show();
                        httpResponse = "No session cookie";
                    }
                } else if (httpResponse.equalsIgnoreCase("not_authorized")) {
                    // The not_authorized header value itself is returned unchanged, so
                    // onPostExecute does not complete.
                    toast.setText(R.string.not_authorized);
                    toast.show();
                } else {
                    toast.setText(R.string.cookie_problem);
                    toast.show();
                }

                return httpResponse;

            } catch (Exception e) {
                Log.e("LoginTask", "Authentication exception: " + e.getMessage(), e);
                toast.setText(R.string.cookie_problem);
                toast.show();
                return "Failed :(";
            } finally {
                // Runs on every path after the return value is computed, releasing the client's
                // connections.
                client.getConnectionManager().shutdown();
            }
        } else {
            toast.setText("Er is geen verbinding met internet");
            toast.show();
            return "No Network Connection";
        }
    }
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		progressDialog.dismiss();
		
		// Every other result, from a rejected login to no network, only dismisses the dialog.
		if (result.equalsIgnoreCase("success")) {
			complete();
		}
	}

}
