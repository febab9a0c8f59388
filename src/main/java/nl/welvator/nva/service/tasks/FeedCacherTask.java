/*
 * Downloads a list of feeds in parallel and reports progress through the listeners inherited from
 * AbstractTask. setFeeds must be called before execute, because doInBackground reads the list for
 * its total and for its loop. Each feed becomes a FutureTask on a three-thread pool that loads the
 * feed's URL through HttpProcessor and then reports the shared counter. The background thread
 * waits for every future before returning, so the complete listener fires from onPostExecute only
 * after all loads have ended.
 */
package nl.welvator.nva.service.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import nl.welvator.nva.db.DatabaseHelper;
import nl.welvator.nva.network.HttpProcessor;
import nl.welvator.nva.utilities.Constants;
import nl.welvator.nva.utilities.ContentHelper;

public class FeedCacherTask extends AbstractTask<Void, Void, Void> {

    List<Constants.JsonFeed> feeds;
    private final Context context;
    private final SharedPreferences preferences;
    private final DatabaseHelper databaseHelper;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZ");
    HttpProcessor httpProcessor;

    /**
     * Shared by the pool threads, so increments are atomic. It counts only loads whose loadUrl
     * call returned, so a failed feed leaves current below total.
     */
    final AtomicInteger completedCount = new AtomicInteger(0);

    public FeedCacherTask(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("loginCookie", Context.MODE_PRIVATE);
        databaseHelper = ContentHelper.getHelper(this.context, null);
        httpProcessor = HttpProcessor.getInstance(this.context);
    }

    @Override
    protected void onPreExecute() {
        start();
    }


    @Override

    protected Void doInBackground(Void... params) {
		// The first report has current 0 and a null feed. With 5 feeds the listener then sees
		// (5,1,feed) up to (5,5,feed), in finish order, called from pool threads.
		updateStatus(feeds.size(), completedCount.get(), null);
        ExecutorService executor = Executors.newFixedThreadPool(3);

        ArrayList<FutureTask<Integer>> jsonLoaders = new ArrayList<>();

        for (final Constants.JsonFeed feed : feeds) {
            final String urlForFeed = ContentHelper.getUrlForFeed(context, feed);
            Callable<Integer> task = new Callable<Integer>() {
                @Override
                public Integer call() {
                    return loadFeed();
                }

                public Integer loadFeed() {
                    httpProcessor.loadUrl(urlForFeed, feed, null);
                    updateStatus(feeds.size(), completedCount.incrementAndGet(), feed);
                    return 0;
                }
            };
            FutureTask<Integer> futureTask = new FutureTask<Integer>(task);

            jsonLoaders.add(futureTask);
            executor.execute(futureTask);
        }

        for (FutureTask<Integer> loader : jsonLoaders) {
            try {
                // An interrupt only ends the wait for this loader; the loop still waits on the
                // rest before shutting down the pool.
                loader.get();
            } catch (InterruptedException e) {
                Log.e("FeedCacherTask", "doInBackground: InterruptedException: " + e.getMessage(), e);
            } catch (ExecutionException e) {
                Log.e("FeedCacherTask", "doInBackground: ExecutionException: " + e.getMessage(), e);
            }

        }
        executor.shutdown();

        return null;
    }

    @Override
    protected void onPostExecute(Void t) {
        try {
            complete();
        } catch (IllegalArgumentException e) {
            Log.w("FeedCacherTask", "Activity has been closed, so calling it results in an IllegalArgumentException", e);
        }
    }

    public void setFeeds(List<Constants.JsonFeed> feeds) {
        this.feeds = feeds;
    }

}
