package nl.welvator.nva.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import nl.welvator.nva.R;
import nl.welvator.nva.activity.MainActivity;
import nl.welvator.nva.network.HttpProcessor;
import nl.welvator.nva.service.listeners.OnCompleteListener;
import nl.welvator.nva.service.listeners.OnStatusListener;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

/**
 * FeedcacherBackgroundService.java
 * <br><br>
 *  Background service that caches json feeds and shows the
 *  download progress in a notification.
 *
 */
public class FeedcacherBackgroundService extends Service {

    private static final String TAG = FeedcacherBackgroundService.class.getSimpleName();

    HttpProcessor httpProcessor;
    /**
     * Interface for clients to get this
     * service instance
     */
    private final IBinder binder = new LocalBinder(this);
    NotificationManager notificationManager;
    NotificationCompat.Builder notificationBuilder;
    private Context context;
    private Intent intent;

    /**
     * Return binder for this service
     *
     * @param intent :Intent
     * @return IBinder  binder
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // The binding client's intent is kept. It stays null if no client has bound.
        this.intent = intent;
        return binder;
    }

    /**
     * Start the service as sticky
     *
     * @param intent  Start intent
     * @param flags   Service flags
     * @param startId startId
     * @return int START_STICKY
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service after killing it, and on that restart
        // intent may be null.
        return START_STICKY;
    }

    /**
     * Kill background service
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (notificationManager != null) {
            // Id 0 is the only notification id this service uses. This removes the progress
            // notification if the service ends before completion.
            notificationManager.cancel(0);
        }
    }

    /**
     * Start fetching a set of json feed items in the background
     *
     * @param c     Context of the call
     * @param feeds feeds to retrieve
     */
    public void startFeedCacher(Context c, List<Constants.JsonFeed> feeds) {
        Log.i(TAG, "startFeedCacher updateInBackgroundService  feeds.size() = " + feeds.size());
        context = c;
        httpProcessor = HttpProcessor.getInstance(c);
        // Cleared only in complete(), so if caching never completes the flag stays true.
        ContentHelper.setBackgroundServiceActive(true);
        // This must run before cacheFeeds, because the status callbacks use notificationBuilder
        // and notificationManager, which are created here.
        showNotification();
        httpProcessor.cacheFeeds(feeds, new OnStatusListener() {
            @Override
            public void onNewStatus(int total, int updated, Constants.JsonFeed feedType) {
                //update notification
                notificationBuilder.setProgress(total, updated, false);
                // For example, 3 of 10 feeds done shows 3/10.
                notificationBuilder.setContentText("Downloaden is in voortgang " + updated + "/" + total);
                notificationManager.notify(0, notificationBuilder.build());
                Intent broadCastIntent = new Intent();
                broadCastIntent.setAction("nl.welvator.nva.UPDATE");
                // Receivers always get a Feed extra, with null mapped to JsonFeedVirtualUnknown.
                // addUpdatedFeed below still receives the raw value, which may be null.
                if (feedType != null) {
                    broadCastIntent.putExtra("Feed", feedType);
                } else {
                    broadCastIntent.putExtra("Feed", Constants.JsonFeed.JsonFeedVirtualUnknown);
                }
                sendBroadcast(broadCastIntent);
                ContentHelper.addUpdatedFeed(feedType);
            }
        }, new OnCompleteListener() {
            @Override
            public void complete() {
                // If a client is still bound, stopSelf does not destroy the service until it
                // unbinds.
                notificationManager.cancel(0);
                ContentHelper.setBackgroundServiceActive(false);
                stopSelf();
            }
        });
    }

    /**
     * show the notification
     */
    private void showNotification() {
        // A tap on the notification opens the main screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setContentTitle("Updaten van feeds");
        notificationBuilder.setContentText("Downloaden is in voortgang");
        notificationBuilder.setSmallIcon(R.drawable.list_icon);
        // A max and progress of 0 in determinate mode shows no bar until the first status update.
        notificationBuilder.setProgress(0, 0, false);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Binder that gives clients access to the service
     */
    public static class LocalBinder extends Binder {
        final FeedcacherBackgroundService service;

        public LocalBinder(FeedcacherBackgroundService service) {
            this.service = service;
        }

        /**
         * Returns the service object itself, so a client in the same process calls its methods
         * directly.
         */
        public FeedcacherBackgroundService getService() {
            return service;
        }
    }
}
