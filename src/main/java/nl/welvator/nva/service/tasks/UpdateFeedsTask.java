/*
 * Asks the server which feeds have changed, then caches those feeds either in a FeedCacherTask or
 * in FeedcacherBackgroundService. doInBackground posts to the updater feed URL and reads a JSON
 * object whose data array holds a url and a last_modification per feed. It compares each server
 * date with the local modification date fetched through DatabaseService. The result list doubles
 * as a signal: the JsonFeedNoConnection marker means the check failed, an empty list means nothing
 * changed, and anything else starts caching from onPostExecute. setUpdateInBackgroundService must
 * be called before execute, because onPostExecute and startCaching read the flag.
 */
package nl.welvator.nva.service.tasks;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.db.DatabaseService;
import nl.welvator.nva.service.FeedcacherBackgroundService;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFeedsTask extends AbstractTask<Void, Void, List<Constants.JsonFeed>> {
    final Context context;
    private final DatabaseHelper databaseHelper;
    private static final String tag = UpdateFeedsTask.class.getSimpleName();
    /**
     * Defaults to false, which caches in a FeedCacherTask in this process.
     */
    private boolean updateInBackgroundService;
    /**
     * Set only on the in-task path, so onCancelled has something to cancel only then.
     */
    private FeedCacherTask feedCacherTask;

    public UpdateFeedsTask(Context context) {
        this.context = context;
        databaseHelper = ContentHelper.getHelper(context, null);
        userLoggedIn = ContentHelper.checkIfUserIsLoggedIn(context);
    }

    /**
     * Field initializers run before the constructor body whatever their place in the source, so
     * this false is overwritten by the login check in the constructor.
     */
    private boolean userLoggedIn = false;

    @Override
    protected List<Constants.JsonFeed> doInBackground(Void... params) {
        Log.i(tag, "doInBackground");
        final List<Constants.JsonFeed> feedsToUpdate = new ArrayList<Constants.JsonFeed>();
        if (ContentHelper.isInternetConnection(context)) {

            // Check the modification dates of the feeds on the server
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost updateCheckRequest = new HttpPost(ContentHelper.getUrlForFeed(context, Constants.JsonFeed.JsonFeedUpdater));
                HttpResponse response = httpClient.execute(updateCheckRequest);
                HttpEntity entity = response.getEntity();
                InputStream input = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        input, "UTF-8"), 8);
                StringBuilder linesBuilder = new StringBuilder();
                String line;
                // Lines are joined without newlines, which the JSON parser does not need.
                while ((line = reader.readLine()) != null) {
                    linesBuilder.append(line);
                }
                input.close();
                String json = linesBuilder.toString();

                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("data");

                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject feedObject = jsonArray.getJSONObject(i);

                    // The mapping also receives the login state; a null result means this URL is
                    // skipped.
                    final Constants.JsonFeed feed = ContentHelper.getFeedForUrl(feedObject.getString("url"), userLoggedIn);

                    if (feed != null) {
                        // Add the feed if the local copy is older than the server's
                        DatabaseService.get(context, "nl.welvator.nva.db.ACTION_GET_MODIFICATION_DATE", feed, new DatabaseResultReceiver() {
                            @Override
                            public void resultReceived(Object result) {
                                // The feed is added from this receiver, not directly, so the list
                                // holds it only once the callback has run.
                                addIfModified((Date)result);
                            }

                            public void addIfModified(Date feedModificationDate) {
                                try {
                                    Date serverModificationDate = Constants.DATETIMEZONEFORMAT.parse(feedObject.getString("last_modification"));
                                    // A feed never stored locally has a null date and is always
                                    // added; equal dates do not count as modified.
                                    if (feedModificationDate == null || feedModificationDate.before(serverModificationDate)) {
                                        feedsToUpdate.add(feed);
                                    }
                                } catch (ParseException e) {
                                    // An unparsable server date or a missing last_modification
                                    // leaves the feed out, with no marker in the list.
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

            } catch (Exception e) {
                // Any exception from the request through JSON parsing, such as a missing data
                // array, ends here.
                Log.e("buffer Error", "Error converting result " + e.getMessage() + "\n" + e.getCause() + "\n" + e.getStackTrace());
                // A failed check is told as a failed connection, not as no update.
                feedsToUpdate.add(Constants.JsonFeed.JsonFeedNoConnection);
            } finally {
                // Closes the response stream and its connection on every path.
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            feedsToUpdate.add(Constants.JsonFeed.JsonFeedNoConnection);
        }

        return feedsToUpdate;
    }

    @Override
    protected void onPostExecute(List<Constants.JsonFeed> feedsToUpdate) {
        // The marker wins over any feeds already found; in this branch neither start nor complete
        // is called.
        if (!feedsToUpdate.isEmpty() && feedsToUpdate.contains(Constants.JsonFeed.JsonFeedNoConnection)) {
            Toast toast = Toast.makeText(context, R.string.no_connection, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        } else if (!feedsToUpdate.isEmpty()) {

            // Complete is not called here; on the in-task path FeedCacherTask calls it when it
            // finishes.
            start();

            if (updateInBackgroundService) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("De laatste gegevens worden binnen gehaald. Dit kan enkele minuten duren.");
                builder.setTitle("");
                builder.setPositiveButton(R.string.String_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }

            startCaching(feedsToUpdate);
        } else {
            // An empty list means every feed is current, so the task completes at once without
            // calling start.
            Toast toast = Toast.makeText(context, R.string.no_update, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            complete();
        }
    }

    private void startCaching(final List<Constants.JsonFeed> feedsToUpdate) {
        if (updateInBackgroundService) {
            final Intent intent = new Intent(context,
                    FeedcacherBackgroundService.class);
            context.startService(intent);
            context.bindService(new Intent(context,
                            FeedcacherBackgroundService.class),
                    new ServiceConnection() {

                        public void onServiceDisconnected(
                                ComponentName name) {
                        }

                        // This task's status and complete listeners are not handed to the service.
                        public void onServiceConnected(ComponentName name, IBinder service) {
                            FeedcacherBackgroundService backgroundService = ((FeedcacherBackgroundService.LocalBinder) service)
                                    .getService();
                            backgroundService.startFeedCacher(context, feedsToUpdate);
                            // The service was started as well, so it goes on caching unbound.
                            context.unbindService(this);

                        }
                    }, Context.BIND_AUTO_CREATE);
        } else {
            feedCacherTask = new FeedCacherTask(context);
            feedCacherTask.setFeeds(feedsToUpdate);
            // The cacher reuses this task's status and complete listeners, so callers see its
            // progress and its completion as this task's.
            feedCacherTask.setOnStatusListener(getOnStatusListener());
            feedCacherTask.setOnCompleteListener(getOnCompleteListener());
            feedCacherTask.execute();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (feedCacherTask != null) {
            // Passing true lets the cacher's background thread be interrupted while it waits on
            // its loaders.
            feedCacherTask.cancel(true);
        }
    }

    public void setUpdateInBackgroundService(boolean updateInBackgroundService) {
        this.updateInBackgroundService = updateInBackgroundService;
    }
}
