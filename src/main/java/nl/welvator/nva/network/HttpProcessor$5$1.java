package nl.welvator.nva.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Date;

import nl.welvator.nva.R;
import nl.welvator.nva.db.DatabaseResultReceiver;
import nl.welvator.nva.utilities.Constants;

import org.json.JSONArray;

/**
 * Handles the stored modification date of one updater entry. The reply that brings the count to
 * the full array length decides whether caching starts.
 */
class HttpProcessor$5$1 extends DatabaseResultReceiver {
    final HttpProcessor$5 outer;
    final String url;
    final Date modDate;
    final int[] counter;
    final Constants.JsonFeed feed;
    final JSONArray feeds;

    HttpProcessor$5$1(HttpProcessor$5 paramHttpProcessor$5, String paramString, Date paramDate, int[] paramArrayOfInt, Constants.JsonFeed paramJsonFeed, JSONArray paramJSONArray) {
        outer = paramHttpProcessor$5;
        url = paramString;
        modDate = paramDate;
        counter = paramArrayOfInt;
        feed = paramJsonFeed;
        feeds = paramJSONArray;
    }

    public void resultReceived(Object result) {
        onModificationDateReceived((Date) result);
    }

    public void onModificationDateReceived(Date lastModDate) {
        Log.i("dateModTag", "type = " + url + "currentModDate = " + modDate + ", lastModDate = " + lastModDate);

        // One int array is shared by every reply for the same updater response, so this counts
        // across all of them.
        counter[0] += 1;

        // Refreshes when nothing is stored or the stored date is older. Equal dates are skipped.
        if (lastModDate == null || lastModDate.before(modDate)) {
            outer.feedsToUpdate.add(feed);
        }

        // The entries that got no query are counted before any reply, so this count is reached
        // when every entry parsed.
        if (counter[0] == feeds.length()) {
            if (!outer.feedsToUpdate.isEmpty()) {

                if (outer.startListener != null) {
                    outer.startListener.start();
                }

                // When showDialog is true, the context is cast to Activity. A finishing activity
                // gets no dialog, but caching still starts.
                if (outer.showDialog && !((Activity)outer.processor.context).isFinishing()) {
                    //show dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(outer.processor.context);
                    builder.setMessage("De laatste gegevens worden binnen gehaald. Dit kan enkele minuten duren.");
                    builder.setTitle("");

                    builder.setPositiveButton(R.string.back, new HttpProcessor$5$1$1(this));

                    AlertDialog alert = builder.create();

                    alert.show();

                }

                outer.processor.startFeedCacher(outer.feedsToUpdate, outer.showDialog, outer.statusListener, outer.completeListener);

            } else {
                // Nothing is newer, so it only informs the user and completes without any
                // requests.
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
